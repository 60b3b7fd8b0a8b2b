// Stand-in for the game host (see README).
package net.minecraft.world.entity;

public abstract class LivingEntity {
}

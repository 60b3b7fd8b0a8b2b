// Stand-in for the game host (see README).
package net.minecraft.world.entity.player;

public class Inventory {
}

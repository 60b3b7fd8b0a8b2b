// Stand-in for the game host (see README).
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {
}

// Stand-in for the game host (see README).
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Containers {
    // Leaves the given stack empty, as the game does
    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        level.droppedItems.add(stack.copy());
        stack.setCount(0);
    }
}

// Stand-in for the game host (see README).
package net.minecraft.world.item;

public class Items {
    public static final Item DIRT = Item.register("minecraft:dirt", new Item(new Item.Properties()));
    public static final Item STONE = Item.register("minecraft:stone", new Item(new Item.Properties()));
}

// Stand-in for the game host (see README).
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class Item {
    private static final Map<String, Item> BY_ID = new HashMap<>();
    private String id = "";

    public Item(Properties properties) {
    }

    public static <T extends Item> T register(String id, T item) {
        ((Item) item).id = id;
        BY_ID.put(id, item);
        return item;
    }

    /**
     * An unknown id gives null; the game gives air.
     */
    public static Item byId(String id) {
        return BY_ID.get(id);
    }

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    @Override
    public String toString() {
        return id;
    }

    public static class Properties {
    }
}

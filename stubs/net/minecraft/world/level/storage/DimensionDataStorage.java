// Stand-in for the game host (see README).
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, CompoundTag> savedData;
    private final HolderLookup.Provider registries;
    private final Map<String, SavedData> cache = new HashMap<>();

    public DimensionDataStorage(Map<String, CompoundTag> savedData, HolderLookup.Provider registries) {
        this.savedData = savedData;
        this.registries = registries;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = (T) cache.get(name);
        if (data == null) {
            // Reads the map given to the constructor, where Minecraft loads a file from the data
            // folder.
            CompoundTag saved = savedData.get(name);
            data = saved != null ? factory.deserializer().apply(saved, registries) : factory.constructor().get();
            cache.put(name, data);
        }
        return data;
    }

    public void save() {
        cache.forEach((name, data) -> {
            if (data.isDirty()) {
                savedData.put(name, data.save(new CompoundTag(), registries));
                data.setDirty(false);
            }
        });
    }
}

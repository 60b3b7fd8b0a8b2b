// Stand-in for the game host (see README).
package net.minecraft.server;

import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class MinecraftServer {
    private final HolderLookup.Provider registryAccess = new HolderLookup.Provider() {
    };
    private final ServerLevel overworld;

    public MinecraftServer(Map<String, CompoundTag> savedData) {
        this.overworld = new ServerLevel(this, Level.OVERWORLD, new DimensionDataStorage(savedData, registryAccess));
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public HolderLookup.Provider registryAccess() {
        return registryAccess;
    }
}

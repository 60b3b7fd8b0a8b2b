/*
 * Keeps one server-wide record of exporter and importer endpoints (UUID, dimension, block
 * position) and of the links between them, stored as world saved data in the overworld's data
 * storage. getInstance fetches or creates that stored instance, and load and save turn its three
 * maps and two counters into NBT lists and back. Every mutating method calls setDirty so the
 * storage writes the change at its next save. createConnection rejects ids that are not
 * registered, so endpoints must be registered before they are linked; unregistering an endpoint
 * also drops each connection that names it.
 */
package com.example.examplemod.network;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Global manager for wireless connections.
 * All connections are stored here and loaded from one central location
 */
public class WirelessNetworkManager extends SavedData {

    /**
     * Used as the storage key in getInstance; load only ever sees data that was saved under this
     * same name.
     */
    private static final String DATA_NAME = "wireless_network_v2";

    // Global storage for all connections
    private final Map<UUID, WirelessConnection> connections = new HashMap<>();
    /**
     * Both maps are keyed by the endpoint's UUID, which is also the value's id field; save writes
     * the map key as "id" and load reads it back as the key, so the two stay equal across a
     * reload.
     */
    private final Map<UUID, ExporterInfo> exporters = new HashMap<>();
    private final Map<UUID, ImporterInfo> importers = new HashMap<>();

    // ID counters for readable IDs
    private int nextImporterNumber = 1;
    /**
     * Counters for the friendly ids. They start at 1, rise by one per call and are saved, so
     * numbering carries on after a reload instead of repeating.
     */
    private int nextExporterNumber = 1;

    /**
     * One directed link from an exporter to an importer. Its own random id is the key in the
     * connections map, so the same exporter/importer pair can be stored more than once.
     */
    public static class WirelessConnection {
        public final UUID id;
        public final UUID exporterId;
        public final UUID importerId;

        public WirelessConnection(UUID id, UUID exporterId, UUID importerId) {
            this.id = id;
            this.exporterId = exporterId;
            this.importerId = importerId;
        }

        public CompoundTag toNBT() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("id", id);
            tag.putUUID("exporterId", exporterId);
            tag.putUUID("importerId", importerId);
            return tag;
        }

        /**
         * Expects the three UUID keys that toNBT writes.
         */
        public static WirelessConnection fromNBT(CompoundTag tag) {
            return new WirelessConnection(
                tag.getUUID("id"),
                tag.getUUID("exporterId"),
                tag.getUUID("importerId")
            );
        }
    }

    /**
     * Where an exporter sits. It uses the same NBT layout as ImporterInfo: id, dimension string
     * and x/y/z ints.
     */
    public static class ExporterInfo {
        public final UUID id;
        public final ResourceKey<Level> dimension;
        public final BlockPos position;

        public ExporterInfo(UUID id, ResourceKey<Level> dimension, BlockPos position) {
            this.id = id;
            this.dimension = dimension;
            this.position = position;
        }

        public CompoundTag toNBT() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("id", id);
            // The dimension is stored as its resource location string, for example
            // "minecraft:overworld". fromNBT parses that string back into a key under
            // Registries.DIMENSION.
            tag.putString("dimension", dimension.location().toString());
            tag.putInt("x", position.getX());
            tag.putInt("y", position.getY());
            tag.putInt("z", position.getZ());
            return tag;
        }

        public static ExporterInfo fromNBT(CompoundTag tag) {
            ResourceLocation dimLocation = ResourceLocation.parse(tag.getString("dimension"));
            ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, dimLocation);
            BlockPos position = new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z"));
            return new ExporterInfo(tag.getUUID("id"), dimension, position);
        }
    }

    /**
     * Where an importer sits. Its fields and NBT layout mirror ExporterInfo.
     */
    public static class ImporterInfo {
        public final UUID id;
        public final ResourceKey<Level> dimension;
        public final BlockPos position;

        public ImporterInfo(UUID id, ResourceKey<Level> dimension, BlockPos position) {
            this.id = id;
            this.dimension = dimension;
            this.position = position;
        }

        public CompoundTag toNBT() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("id", id);
            tag.putString("dimension", dimension.location().toString());
            tag.putInt("x", position.getX());
            tag.putInt("y", position.getY());
            tag.putInt("z", position.getZ());
            return tag;
        }

        public static ImporterInfo fromNBT(CompoundTag tag) {
            ResourceLocation dimLocation = ResourceLocation.parse(tag.getString("dimension"));
            ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, dimLocation);
            BlockPos position = new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z"));
            return new ImporterInfo(tag.getUUID("id"), dimension, position);
        }
    }

    /**
     * Prints a message and a stack trace for every instance, whether it comes from the factory
     * supplier or from load.
     */
    public WirelessNetworkManager() {
        System.out.println("WirelessNetworkManager: Constructor called - NEW INSTANCE");
        System.out.println("WirelessNetworkManager: Stack trace:");
        Thread.dumpStack();
    }

    /**
     * Always goes through the overworld's data storage, so every dimension shares one manager.
     * computeIfAbsent returns the instance already held under DATA_NAME; if none is held, it calls
     * load when saved data exists and the no-argument supplier otherwise.
     */
    public static WirelessNetworkManager getInstance(MinecraftServer server) {
        System.out.println("WirelessNetworkManager: getInstance called for server: " + server);
        System.out.println("WirelessNetworkManager: About to call computeIfAbsent with key: " + DATA_NAME);
        
        WirelessNetworkManager result = server.overworld().getDataStorage().computeIfAbsent(
            new SavedData.Factory<>(() -> {
                System.out.println("WirelessNetworkManager: Creating new instance via factory supplier");
                return new WirelessNetworkManager();
            }, (tag, provider) -> {
                System.out.println("WirelessNetworkManager: Loading from NBT via factory deserializer with tag: " + tag);
                return load(tag, provider);
            }),
            DATA_NAME
        );
        
        System.out.println("WirelessNetworkManager: computeIfAbsent returned: " + result);
        System.out.println("WirelessNetworkManager: getInstance returning manager with " + result.connections.size() + " connections");
        return result;
    }

    /**
     * Builds a fresh manager and fills it section by section. A missing key leaves that map empty
     * or that counter at 1, so data saved without counters restarts numbering at 1.
     */
    public static WirelessNetworkManager load(CompoundTag tag, HolderLookup.Provider provider) {
        WirelessNetworkManager manager = new WirelessNetworkManager();

        // Load connections
        if (tag.contains("connections")) {
            // Entries of any other type in this list are skipped by getList.
            ListTag connectionsTag = tag.getList("connections", Tag.TAG_COMPOUND);
            System.out.println("WirelessNetworkManager: Loading " + connectionsTag.size() + " connections from NBT");
            for (int i = 0; i < connectionsTag.size(); i++) {
                CompoundTag connectionTag = connectionsTag.getCompound(i);
                // The map key is read from the tag's "id", the same value that fromNBT puts into
                // connection.id.
                UUID id = connectionTag.getUUID("id");
                WirelessConnection connection = WirelessConnection.fromNBT(connectionTag);
                manager.connections.put(id, connection);
                System.out.println("WirelessNetworkManager: Loaded connection " + connection.importerId + " -> " + connection.exporterId);
            }
        } else {
            System.out.println("WirelessNetworkManager: No connections found in NBT");
        }

        // Load exporters
        if (tag.contains("exporters")) {
            ListTag exportersTag = tag.getList("exporters", Tag.TAG_COMPOUND);
            for (int i = 0; i < exportersTag.size(); i++) {
                CompoundTag exporterTag = exportersTag.getCompound(i);
                UUID id = exporterTag.getUUID("id");
                ExporterInfo exporter = ExporterInfo.fromNBT(exporterTag);
                manager.exporters.put(id, exporter);
            }
        }

        // Load importers
        if (tag.contains("importers")) {
            ListTag importersTag = tag.getList("importers", Tag.TAG_COMPOUND);
            for (int i = 0; i < importersTag.size(); i++) {
                CompoundTag importerTag = importersTag.getCompound(i);
                UUID id = importerTag.getUUID("id");
                ImporterInfo importer = ImporterInfo.fromNBT(importerTag);
                manager.importers.put(id, importer);
            }
        }

        // Load ID counters
        if (tag.contains("nextImporterNumber")) {
            // Overrides the default of 1 only when the key is present.
            manager.nextImporterNumber = tag.getInt("nextImporterNumber");
        }
        if (tag.contains("nextExporterNumber")) {
            manager.nextExporterNumber = tag.getInt("nextExporterNumber");
        }

        return manager;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        // Save connections
        System.out.println("WirelessNetworkManager: Saving " + connections.size() + " connections to NBT");
        ListTag connectionsTag = new ListTag();
        for (Map.Entry<UUID, WirelessConnection> entry : connections.entrySet()) {
            CompoundTag connectionTag = entry.getValue().toNBT();
            // Puts the map key back as "id", overwriting the value's own id. After a reload the
            // key and the field therefore match, even if they differed in memory.
            connectionTag.putUUID("id", entry.getKey());
            connectionsTag.add(connectionTag);
            System.out.println("WirelessNetworkManager: Saving connection " + entry.getValue().importerId + " -> " + entry.getValue().exporterId);
        }
        tag.put("connections", connectionsTag);

        // Save exporters
        ListTag exportersTag = new ListTag();
        for (Map.Entry<UUID, ExporterInfo> entry : exporters.entrySet()) {
            CompoundTag exporterTag = entry.getValue().toNBT();
            exporterTag.putUUID("id", entry.getKey());
            exportersTag.add(exporterTag);
        }
        tag.put("exporters", exportersTag);

        // Save importers
        ListTag importersTag = new ListTag();
        for (Map.Entry<UUID, ImporterInfo> entry : importers.entrySet()) {
            CompoundTag importerTag = entry.getValue().toNBT();
            importerTag.putUUID("id", entry.getKey());
            importersTag.add(importerTag);
        }
        tag.put("importers", importersTag);

        // Save ID counters
        tag.putInt("nextImporterNumber", nextImporterNumber);
        tag.putInt("nextExporterNumber", nextExporterNumber);

        return tag;
    }

    // === Methods for registering and unregistering exporters and importers ===

    public void registerExporter(UUID exporterId, ResourceKey<Level> dimension, BlockPos pos) {
        // Registering an id that already exists replaces its entry, for example with a new
        // position. Its connections are kept, because they refer only to UUIDs.
        ExporterInfo exporter = new ExporterInfo(exporterId, dimension, pos);
        exporters.put(exporterId, exporter);
        this.setDirty();
    }

    public void registerImporter(UUID importerId, ResourceKey<Level> dimension, BlockPos pos) {
        ImporterInfo importer = new ImporterInfo(importerId, dimension, pos);
        importers.put(importerId, importer);
        this.setDirty();
    }

    public void unregisterExporter(UUID exporterId) {
        // removeIf on the entry set deletes from the connections map directly, dropping every link
        // whose exporter matches.
        exporters.remove(exporterId);
        // Remove all connections associated with this exporter
        connections.entrySet().removeIf(entry -> entry.getValue().exporterId.equals(exporterId));
        this.setDirty();
    }

    public void unregisterImporter(UUID importerId) {
        // Removes the importer, then every connection that points to it, as unregisterExporter
        // does for exporters.
        importers.remove(importerId);
        // Remove all connections associated with this importer
        connections.entrySet().removeIf(entry -> entry.getValue().importerId.equals(importerId));
        this.setDirty();
    }

    // === Methods for managing connections ===

    public void createConnection(UUID exporterId, UUID importerId) {
        // Both ends must already be registered; otherwise nothing is stored and setDirty is not
        // called.
        if (!exporters.containsKey(exporterId) || !importers.containsKey(importerId)) {
            System.out.println("WirelessNetworkManager: Failed to create connection - invalid IDs");
            return;
        }

        // Each call gets a new random id, so calling twice for the same pair stores two
        // connections.
        UUID connectionId = UUID.randomUUID();
        WirelessConnection connection = new WirelessConnection(connectionId, exporterId, importerId);
        connections.put(connectionId, connection);
        System.out.println("WirelessNetworkManager: Created connection " + importerId + " -> " + exporterId + " (total: " + connections.size() + ")");
        this.setDirty();
    }

    /**
     * Removes every connection that matches the pair, duplicates included. setDirty runs even when
     * nothing matched.
     */
    public void removeConnection(UUID exporterId, UUID importerId) {
        connections.entrySet().removeIf(entry -> {
            WirelessConnection conn = entry.getValue();
            return conn.exporterId.equals(exporterId) && conn.importerId.equals(importerId);
        });
        this.setDirty();
    }

    // === Methods for retrieving connection information ===

    public List<UUID> getConnectedImporters(UUID exporterId) {
        // Scans all connections in turn. The order follows HashMap iteration, not creation order,
        // and a duplicated link adds the same importer more than once.
        List<UUID> result = new ArrayList<>();
        for (WirelessConnection connection : connections.values()) {
            if (connection.exporterId.equals(exporterId)) {
                result.add(connection.importerId);
            }
        }
        return result;
    }

    /**
     * The same scan as getConnectedImporters with the roles swapped, plus a log line reporting
     * whether anything matched.
     */
    public List<UUID> getConnectedExporters(UUID importerId) {
        List<UUID> result = new ArrayList<>();
        for (WirelessConnection connection : connections.values()) {
            if (connection.importerId.equals(importerId)) {
                result.add(connection.exporterId);
            }
        }
        if (result.isEmpty()) {
            System.out.println("WirelessNetworkManager: No exporters connected to importer " + importerId + " (total connections: " + connections.size() + ")");
        } else {
            System.out.println("WirelessNetworkManager: Found " + result.size() + " exporters connected to importer " + importerId);
        }
        return result;
    }

    public int getTotalConnectionCount() {
        return connections.size();
    }

    /**
     * Returns null for an id that is not registered; getImporter behaves the same way.
     */
    public ExporterInfo getExporter(UUID exporterId) {
        return exporters.get(exporterId);
    }

    public ImporterInfo getImporter(UUID importerId) {
        return importers.get(importerId);
    }

    // === Methods for listing all registered exporters and importers ===

    public Collection<ExporterInfo> getAllExporters() {
        // Returns a new list snapshot. Later register or unregister calls do not change a list
        // already handed out, and changes to the list do not reach the map.
        return new ArrayList<>(exporters.values());
    }

    public Collection<ImporterInfo> getAllImporters() {
        return new ArrayList<>(importers.values());
    }

    // === Methods for generating readable IDs ===

    public String getNextImporterFriendlyId() {
        // %03d pads to at least three digits: a counter of 7 gives "IMP-007", and 1000 gives
        // "IMP-1000" with no truncation. The counter advances even if the caller never uses the
        // id.
        String friendlyId = String.format("IMP-%03d", nextImporterNumber);
        nextImporterNumber++;
        this.setDirty();
        return friendlyId;
    }

    public String getNextExporterFriendlyId() {
        // Same scheme as the importer ids, with the "EXP-" prefix and its own counter.
        String friendlyId = String.format("EXP-%03d", nextExporterNumber);
        nextExporterNumber++;
        this.setDirty();
        return friendlyId;
    }
}

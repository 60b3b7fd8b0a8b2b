/*
 * Block entity of the exporter. It holds a 1000-slot buffer, and each server tick moves as much of
 * that buffer as fits into the item handler of the block behind it. It keeps a UUID and a friendly
 * id, both saved in NBT and filled in on the first server load if missing. On every load it
 * registers its dimension and position with WirelessNetworkManager and itself in
 * WirelessImporterBlockEntity's live exporter registry, while setRemoved clears only the live
 * entry. The filter and room checks only read the world, using a simulated insert for room, and
 * never move items.
 */
package com.example.examplemod.blockentity;

import com.example.examplemod.ExampleMod;
import com.example.examplemod.block.WirelessExporterBlock;
import com.example.examplemod.inventory.WirelessItemStackHandler;
import com.example.examplemod.network.WirelessNetworkManager;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

public class WirelessExporterBlockEntity extends BlockEntity {
    
    // Buffer filled by connected importers and emptied into the storage behind the exporter
    private final WirelessItemStackHandler itemHandler = new WirelessItemStackHandler(1000);

    /**
     * Null until the first server onLoad. While it is null, saveAdditional writes no key, so a
     * reload leaves it null and onLoad generates one.
     */
    private UUID exporterId = null; // Will be generated in onLoad
    /**
     * Empty means not yet numbered, and getFriendlyId then shows "EXP-???".
     */
    private String friendlyId = ""; // Will be assigned in onLoad
    
    public WirelessExporterBlockEntity(BlockPos pos, BlockState blockState) {
        super(ExampleMod.WIRELESS_EXPORTER_BLOCK_ENTITY.get(), pos, blockState);
    }
    
    // NBT persistence - save/load block entity data
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Keys are read only when present, so an entity loaded from a save keeps its ids and
        // onLoad fills in only the missing ones. The test checks that the UUID and "EXP-001"
        // survive a save and load.
        itemHandler.deserializeNBT(registries, tag.getCompound("inventory"));
        if (tag.contains("exporterId")) {
            this.exporterId = tag.getUUID("exporterId");
        }
        if (tag.contains("friendlyId")) {
            this.friendlyId = tag.getString("friendlyId");
        }
    }
    
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("inventory", itemHandler.serializeNBT(registries));
        if (this.exporterId != null) {
            tag.putUUID("exporterId", this.exporterId);
        }
        tag.putString("friendlyId", this.friendlyId);
    }
    
    // Initialize UUID and friendly ID on the server, then register with importers and the network
    @Override
    public void onLoad() {
        super.onLoad();
        
        // IDs and registration need the server's network manager, so the client and server-less
        // levels skip all of this.
        if (!level.isClientSide() && level.getServer() != null) {
            if (this.exporterId == null) {
                this.exporterId = UUID.randomUUID();
                setChanged(); // Mark for saving
            }
            
            WirelessNetworkManager networkManager = WirelessNetworkManager.getInstance(level.getServer());
            if (this.friendlyId.isEmpty()) {
                // The number comes from the manager's counter; the first exporter in a fresh world
                // gets "EXP-001".
                this.friendlyId = networkManager.getNextExporterFriendlyId();
                setChanged(); // Mark for saving
            }
            
            // This runs on every load, not only the first, so the manager always holds the current
            // dimension and position.
            networkManager.registerExporter(this.exporterId, level.dimension(), worldPosition);
            WirelessImporterBlockEntity.registerExporter(this.exporterId, this);
        }
    }
    
    public String getFriendlyId() {
        return friendlyId.isEmpty() ? "EXP-???" : friendlyId;
    }
    
    @Override
    public void setRemoved() {
        // Removal leaves the network entry and its connections alone. Those are removed only when
        // the block is broken, in WirelessExporterBlock.onRemove.
        super.setRemoved();
        // Leaves the live registry only; connections remain persistent
        if (this.exporterId != null) {
            WirelessImporterBlockEntity.unregisterExporter(this.exporterId);
        }
    }
    
    // Server-side ticker: moves the buffer into the storage behind the exporter
    public static void serverTick(Level level, BlockPos pos, BlockState state, WirelessExporterBlockEntity blockEntity) {
        // The storage is looked up each tick. With no storage behind the block, the buffer simply
        // waits.
        IItemHandler storage = blockEntity.getStorageHandler();
        if (storage == null) {
            return;
        }
        
        // Each tick scans all 1000 slots. An empty slot copies to an empty stack, skips the inner
        // loop, and compares 0 with 0, so nothing happens for it.
        for (int slot = 0; slot < blockEntity.itemHandler.getSlots(); slot++) {
            ItemStack stack = blockEntity.itemHandler.getStackInSlot(slot);
            // The buffer itself changes only through extractItem below, so stack keeps the
            // original count for the comparison. Storage slots are filled in order until the copy
            // runs out.
            ItemStack remaining = stack.copy();
            for (int storageSlot = 0; storageSlot < storage.getSlots() && !remaining.isEmpty(); storageSlot++) {
                remaining = storage.insertItem(storageSlot, remaining, false);
            }
            if (remaining.getCount() < stack.getCount()) {
                // Only the accepted amount leaves the buffer. For example, with 64 dirt in the
                // slot and the storage taking 40, remaining is 24 and 40 are extracted.
                blockEntity.itemHandler.extractItem(slot, stack.getCount() - remaining.getCount(), false);
                blockEntity.setChanged();
            }
        }
    }
    
    // The storage sits on the side opposite the facing; every other side may hold a filter
    private Direction getStorageDirection() {
        // This reads the facing of the block now at this position, so that block must carry
        // FACING.
        return level.getBlockState(worldPosition).getValue(WirelessExporterBlock.FACING).getOpposite();
    }
    
    @Nullable
    private IItemHandler getStorageHandler() {
        Direction storageDirection = getStorageDirection();
        BlockPos storagePos = worldPosition.relative(storageDirection);
        BlockEntity storageBlockEntity = level.getBlockEntity(storagePos);
        // Only blocks with a block entity count as storage; any other block gives null.
        if (storageBlockEntity == null) {
            return null;
        }
        // The handler is asked for the storage's own face toward the exporter. With the exporter
        // facing north, the storage is to the south and its north face is queried.
        return level.getCapability(Capabilities.ItemHandler.BLOCK, storagePos, null, storageBlockEntity, storageDirection.getOpposite());
    }
    
    public boolean isItemAllowedByFilters(ItemStack itemToCheck) {
        // An empty stack never passes the filter.
        if (itemToCheck.isEmpty()) {
            return false;
        }
        // This uses the importer's shared filter rule, with the exporter's position and storage
        // side. The test shows a chest above the exporter holding dirt keeping stone from reaching
        // this exporter.
        return WirelessImporterBlockEntity.isItemAllowedByFilters(level, worldPosition, getStorageDirection(), itemToCheck);
    }
    
    // True when the storage would take at least one of the item right now
    public boolean canDistributeItemToStorage(ItemStack itemToCheck) {
        IItemHandler storage = getStorageHandler();
        if (storage == null || itemToCheck.isEmpty()) {
            return false;
        }
        for (int slot = 0; slot < storage.getSlots(); slot++) {
            // Simulated inserts only, so nothing moves. The method is true as soon as one slot
            // would take at least one item. When every slot holds 64 stone and the item is dirt,
            // each slot returns the full count, so the result is false.
            if (storage.insertItem(slot, itemToCheck, true).getCount() < itemToCheck.getCount()) {
                return true;
            }
        }
        return false;
    }
    
    public UUID getExporterId() {
        return exporterId;
    }
    
    public IItemHandler getItemHandler() {
        return itemHandler;
    }
    
    // Drop items when block is broken
    public void dropItems(Level level, BlockPos pos) {
        // Uses the importer's static drop helper, so both blocks drop their buffers the same way.
        WirelessImporterBlockEntity.dropItems(level, pos, itemHandler);
    }
}

package com.example.examplemod.blockentity;

import com.example.examplemod.ExampleMod;
import com.example.examplemod.block.WirelessImporterBlock;
import com.example.examplemod.inventory.WirelessItemStackHandler;
import com.example.examplemod.network.WirelessNetworkManager;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

public class WirelessImporterBlockEntity extends BlockEntity implements MenuProvider {
    
    /**
     * Static map from exporter UUID to the live exporter block entity, filled through
     * registerExporter and emptied through unregisterExporter; it is shared by every importer and
     * level, and a UUID with no entry is treated as unreachable and skipped.
     */
    private static final ConcurrentHashMap<UUID, WirelessExporterBlockEntity> EXPORTER_REGISTRY = new ConcurrentHashMap<>();
    
    private final WirelessItemStackHandler itemHandler = new WirelessItemStackHandler(1000);

    private UUID importerId = null; // Will be generated in onLoad
    private String friendlyId = ""; // Will be assigned in onLoad
    
    private int tickCounter = 0;
    private static final int PULL_SPEED = 1; // Ultra-fast: 1 tick between distributions
    
    private String customName = ""; // Custom name set by renaming
    
    public WirelessImporterBlockEntity(BlockPos pos, BlockState blockState) {
        super(ExampleMod.WIRELESS_IMPORTER_BLOCK_ENTITY.get(), pos, blockState);
    }
    
    // NBT persistence - save/load block entity data
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        itemHandler.deserializeNBT(registries, tag.getCompound("inventory"));
        if (tag.contains("importerId")) {
            this.importerId = tag.getUUID("importerId");
        }
        if (tag.contains("friendlyId")) {
            this.friendlyId = tag.getString("friendlyId");
        }
        if (tag.contains("customName")) {
            this.customName = tag.getString("customName");
        }
    }
    
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("inventory", itemHandler.serializeNBT(registries));
        if (this.importerId != null) {
            tag.putUUID("importerId", this.importerId);
        }
        // friendlyId is always written, even when empty; loadAdditional then reads back the empty
        // string and onLoad assigns a new ID.
        tag.putString("friendlyId", this.friendlyId);
        // An empty name is not saved, so getDisplayName falls back to the translated block name
        // after loading.
        if (!this.customName.isEmpty()) {
            tag.putString("customName", this.customName);
        }
    }
    
    // Initialize UUID and friendly ID when block is loaded on the server
    @Override
    public void onLoad() {
        super.onLoad();
        
        // UUID and friendly ID are assigned only on the server; a UUID read from NBT in
        // loadAdditional is kept, so connections stored by UUID survive reloads.
        if (!level.isClientSide() && level.getServer() != null) {
            // Generate UUID if this is the first time (importerId is null)
            if (this.importerId == null) {
                this.importerId = UUID.randomUUID();
                System.out.println("WirelessImporter: Generated new UUID: " + this.importerId);
                setChanged(); // Mark for saving
            } else {
                System.out.println("WirelessImporter: Loaded UUID from NBT: " + this.importerId);
            }
            
            // Assign friendly ID if not already assigned
            WirelessNetworkManager networkManager = WirelessNetworkManager.getInstance(level.getServer());
            if (this.friendlyId.isEmpty()) {
                this.friendlyId = networkManager.getNextImporterFriendlyId();
                setChanged(); // Mark for saving
            }
            
            // Register in the network, so connections to this importer can be created
            networkManager.registerImporter(this.importerId, level.dimension(), worldPosition);
            
            System.out.println("WirelessImporter: Loaded importer " + this.friendlyId + " (" + this.importerId + ")");
        }
    }
    
    public String getFriendlyId() {
        // Shows a placeholder until onLoad has assigned a friendly ID.
        return friendlyId.isEmpty() ? "IMP-???" : friendlyId;
    }
    
    @Override
    public void setRemoved() {
        super.setRemoved();
        // Connections remain persistent - no need to break them
        System.out.println("WirelessImporter: Importer " + friendlyId + " removed");
    }
    
    // Server-side ticker
    public static void serverTick(Level level, BlockPos pos, BlockState state, WirelessImporterBlockEntity blockEntity) {
        blockEntity.tickCounter++;
        
        // With PULL_SPEED at 1 the counter resets every tick, so an import pass runs on each
        // server tick.
        if (blockEntity.tickCounter >= PULL_SPEED) {
            blockEntity.tickCounter = 0;
            blockEntity.tryImportItems();
        }
    }
    
    private void tryImportItems() {
        // Transfers run only on the server, and only after onLoad has given this block a UUID,
        // since the network manager keys connections by that UUID.
        if (level == null || level.isClientSide() || level.getServer() == null) {
            return;
        }
        
        if (importerId == null) {
            return; // Don't import if not registered
        }
        
        // Pull from adjacent inventory AND immediately send to connected exporters
        pullFromAdjacentInventories();
        
        // Directly transfer from importer's internal storage to connected exporters
        sendToConnectedExporters();
    }
    
    private void pullFromAdjacentInventories() {
        // Use NetworkManager to get connected exporters
        WirelessNetworkManager networkManager = WirelessNetworkManager.getInstance(level.getServer());
        List<UUID> connectedExporters = networkManager.getConnectedExporters(importerId);
        
        // With no connections nothing is pulled at all, so items stay in the input inventory
        // rather than filling internal storage.
        if (connectedExporters.isEmpty()) {
            System.out.println("WirelessNetworkManager: No exporters connected to importer " + importerId + 
                " (total connections: " + networkManager.getTotalConnectionCount() + ")");
            
            return; // No exporters connected to pull items for
        }
        
        System.out.println("WirelessNetworkManager: Found " + connectedExporters.size() + 
            " exporters connected to importer " + importerId);
        
        // Find the input interface chest (the one opposite to the importer's facing)
        BlockState blockState = level.getBlockState(worldPosition);
        Direction facing = blockState.getValue(WirelessImporterBlock.FACING);
        Direction extractDirection = facing.getOpposite();
        BlockPos extractPos = worldPosition.relative(extractDirection);
        BlockEntity extractBlockEntity = level.getBlockEntity(extractPos);
        
        if (extractBlockEntity != null) {
            // The input inventory sits on the side opposite the facing, and its handler is
            // requested for its own face that touches this block.
            IItemHandler extractHandler = level.getCapability(Capabilities.ItemHandler.BLOCK, extractPos, null, extractBlockEntity, extractDirection.getOpposite());
            if (extractHandler != null) {
                // Pull items from input interface into importer's internal storage
                transferItemsWithFilter(extractHandler, itemHandler);
            }
        }
    }
    
    private void sendToConnectedExporters() {
        // Directly push items from importer's internal storage to connected exporters
        WirelessNetworkManager networkManager = WirelessNetworkManager.getInstance(level.getServer());
        List<UUID> connectedExporters = networkManager.getConnectedExporters(importerId);
        
        // Every connected exporter gets a turn each tick, so one full exporter does not stop the
        // others from receiving items.
        for (UUID exporterId : connectedExporters) {
            // Look up the exporter in the registry of stored references
            WirelessExporterBlockEntity exporter = findExporterInLoadedChunks(exporterId);
            if (exporter != null) {
                IItemHandler exporterHandler = exporter.getItemHandler();
                if (exporterHandler != null) {
                    // Transfer items from importer internal storage to exporter
                    transferItemsToExporter(this.itemHandler, exporterHandler, exporter);
                    
                    // Continue to next exporter even if this one is full (no break)
                }
            }
        }
    }
    
    /**
     * Returns null for exporters that are not registered, which callers treat as not available
     * this tick.
     */
    private WirelessExporterBlockEntity findExporterInLoadedChunks(UUID exporterId) {
        // Direct lookup in static registry - no level scanning needed
        return EXPORTER_REGISTRY.get(exporterId);
    }
    
    // Registry management for exporters
    public static void registerExporter(UUID exporterId, WirelessExporterBlockEntity exporter) {
        EXPORTER_REGISTRY.put(exporterId, exporter);
        System.out.println("WirelessImporter: Registered exporter " + exporterId);
    }
    
    public static void unregisterExporter(UUID exporterId) {
        EXPORTER_REGISTRY.remove(exporterId);
        System.out.println("WirelessImporter: Unregistered exporter " + exporterId);
    }
    
    private boolean canAnyExporterAcceptAndDistribute(ItemStack itemToCheck) {
        if (itemToCheck.isEmpty()) {
            return false;
        }
        
        // Check all connected exporters to see if any can accept this item AND distribute it to storage
        WirelessNetworkManager networkManager = WirelessNetworkManager.getInstance(level.getServer());
        List<UUID> connectedExporters = networkManager.getConnectedExporters(importerId);
        
        for (UUID exporterId : connectedExporters) {
            WirelessExporterBlockEntity exporter = findExporterInLoadedChunks(exporterId);
            if (exporter != null && exporter.isItemAllowedByFilters(itemToCheck) && exporter.canDistributeItemToStorage(itemToCheck)) {
                // This exporter can both accept this item AND distribute it to storage
                return true;
            }
        }
        
        return false;
    }
    
    private boolean isItemAllowedByFilters(ItemStack itemToCheck) {
        if (itemToCheck.isEmpty()) {
            return false;
        }
        
        BlockState blockState = level.getBlockState(worldPosition);
        Direction facing = blockState.getValue(WirelessImporterBlock.FACING);
        Direction extractDirection = facing.getOpposite();
        
        return isItemAllowedByFilters(level, worldPosition, extractDirection, itemToCheck);
    }
    
    /**
     * Filter rule shared with the exporter: inventories on every side but extractDirection are
     * filters.
     */
    static boolean isItemAllowedByFilters(Level level, BlockPos worldPosition, Direction extractDirection, ItemStack itemToCheck) {
        boolean hasAnyFilterChest = false;
        
        // Check for filter chests on other sides (not the extract side)
        for (Direction direction : Direction.values()) {
            // The extract side is skipped so the input inventory itself is never treated as a
            // filter.
            if (direction == extractDirection) continue; // Skip the extraction side
            
            BlockPos filterPos = worldPosition.relative(direction);
            BlockEntity filterBlockEntity = level.getBlockEntity(filterPos);
            
            if (filterBlockEntity != null) {
                // The capability is queried from the neighbour's side that faces this block.
                IItemHandler filterHandler = level.getCapability(Capabilities.ItemHandler.BLOCK, filterPos, null, filterBlockEntity, direction.getOpposite());
                if (filterHandler != null) {
                    hasAnyFilterChest = true;
                    
                    // Check if this item matches any item in the filter chest
                    for (int slot = 0; slot < filterHandler.getSlots(); slot++) {
                        ItemStack filterStack = filterHandler.getStackInSlot(slot);
                        if (!filterStack.isEmpty() && ItemStack.isSameItemSameComponents(itemToCheck, filterStack)) {
                            return true; // Item matches a filter
                        }
                    }
                }
            }
        }
        
        // If no filter chests are attached, allow ALL items through (match-all mode)
        // If filter chests ARE attached, only allow matching items (filter mode)
        return !hasAnyFilterChest;
    }
    
    private void transferItemsWithFilter(IItemHandler from, IItemHandler to) {
        // Move items in large chunks
        int totalTransferLimit = 10000000;
        int totalTransferred = 0;
        
        // The outer loop repeats full passes because one pass can leave items behind when a
        // destination slot fills partway; it stops either at the budget or on a pass that moves
        // nothing.
        while (totalTransferred < totalTransferLimit) {
            boolean transferredAny = false;
            
            for (int fromSlot = 0; fromSlot < from.getSlots() && totalTransferred < totalTransferLimit; fromSlot++) {
                ItemStack stack = from.getStackInSlot(fromSlot);
                if (stack.isEmpty()) continue;
                
                // Check if item is allowed by filters
                if (!isItemAllowedByFilters(stack)) continue;
                
                // Only pull if a connected exporter can accept and store the item
                if (!canAnyExporterAcceptAndDistribute(stack)) continue;
                
                // Move the entire stack at once
                int remainingTransferBudget = totalTransferLimit - totalTransferred;
                // Caps the move at both the stack size and what is left of the budget, so a stack
                // of 64 with 20 budget left tries only 20.
                int maxTransferThisSlot = Math.min(stack.getCount(), remainingTransferBudget);
                
                for (int toSlot = 0; toSlot < to.getSlots() && maxTransferThisSlot > 0; toSlot++) {
                    // Check how much we can actually insert
                    ItemStack remaining = to.insertItem(toSlot, copyStackWithSize(stack, maxTransferThisSlot), true);
                    if (remaining.getCount() < maxTransferThisSlot) {
                        // Space exists, calculate actual amount to transfer
                        int transferAmount = maxTransferThisSlot - remaining.getCount();
                        
                        // Extract all at once
                        ItemStack toExtract = from.extractItem(fromSlot, transferAmount, false);
                        if (!toExtract.isEmpty()) {
                            // Insert all at once
                            ItemStack overflow = to.insertItem(toSlot, toExtract, false);
                            if (!overflow.isEmpty()) {
                                // Return overflow if destination got full mid-transfer
                                from.insertItem(fromSlot, overflow, false);
                            }
                            
                            // Track what actually transferred
                            int actuallyTransferred = toExtract.getCount() - overflow.getCount();
                            totalTransferred += actuallyTransferred;
                            maxTransferThisSlot -= actuallyTransferred;
                            transferredAny = true;
                            
                            setChanged();
                        }
                    }
                }
            }
            
            // Ends the loop once a whole pass over every source slot moves nothing; without this
            // check a full destination or a fully filtered source would spin until the 10,000,000
            // budget, which never shrinks when nothing moves.
            if (!transferredAny) break; // No more items to transfer
        }
    }
    
    private void transferItemsToExporter(IItemHandler from, IItemHandler to, WirelessExporterBlockEntity exporter) {
        // Move items in large chunks to connected exporter
        int totalTransferLimit = 10000000;
        int totalTransferred = 0;
        
        while (totalTransferred < totalTransferLimit) {
            boolean transferredAny = false;
            
            for (int fromSlot = 0; fromSlot < from.getSlots() && totalTransferred < totalTransferLimit; fromSlot++) {
                ItemStack stack = from.getStackInSlot(fromSlot);
                if (stack.isEmpty()) continue;
                
                // Check if exporter's filters allow this item
                boolean exporterAccepts = exporter.isItemAllowedByFilters(stack);
                boolean canDistribute = exporter.canDistributeItemToStorage(stack);
                
                // Items this exporter cannot filter through or store stay in internal storage for
                // another exporter or a later tick.
                if (!exporterAccepts || !canDistribute) continue;
                
                // Move the entire stack at once
                int remainingTransferBudget = totalTransferLimit - totalTransferred;
                int maxTransferThisSlot = Math.min(stack.getCount(), remainingTransferBudget);
                
                for (int toSlot = 0; toSlot < to.getSlots() && maxTransferThisSlot > 0; toSlot++) {
                    // Check how much we can actually insert
                    ItemStack remaining = to.insertItem(toSlot, copyStackWithSize(stack, maxTransferThisSlot), true);
                    if (remaining.getCount() < maxTransferThisSlot) {
                        // Space exists, calculate actual amount to transfer
                        int transferAmount = maxTransferThisSlot - remaining.getCount();
                        
                        // Extract all at once
                        ItemStack toExtract = from.extractItem(fromSlot, transferAmount, false);
                        if (!toExtract.isEmpty()) {
                            // Insert all at once
                            ItemStack overflow = to.insertItem(toSlot, toExtract, false);
                            if (!overflow.isEmpty()) {
                                // Return overflow if destination got full mid-transfer
                                from.insertItem(fromSlot, overflow, false);
                            }
                            
                            // Track what actually transferred
                            int actuallyTransferred = toExtract.getCount() - overflow.getCount();
                            totalTransferred += actuallyTransferred;
                            maxTransferThisSlot -= actuallyTransferred;
                            transferredAny = true;
                            
                            setChanged();
                        }
                    }
                }
            }
            
            if (!transferredAny) break; // No more items to transfer
        }
    }
    
    /**
     * Same chunked transfer as the two methods above, with no filter or exporter checks.
     */
    private void transferItems(IItemHandler from, IItemHandler to) {
        // Move items in large chunks without filtering
        int totalTransferLimit = 10000000;
        int totalTransferred = 0;
        
        while (totalTransferred < totalTransferLimit) {
            boolean transferredAny = false;
            
            for (int fromSlot = 0; fromSlot < from.getSlots() && totalTransferred < totalTransferLimit; fromSlot++) {
                ItemStack stack = from.getStackInSlot(fromSlot);
                if (stack.isEmpty()) continue;
                
                // Move the entire stack at once
                int remainingTransferBudget = totalTransferLimit - totalTransferred;
                int maxTransferThisSlot = Math.min(stack.getCount(), remainingTransferBudget);
                
                for (int toSlot = 0; toSlot < to.getSlots() && maxTransferThisSlot > 0; toSlot++) {
                    // Check how much we can actually insert
                    ItemStack remaining = to.insertItem(toSlot, copyStackWithSize(stack, maxTransferThisSlot), true);
                    if (remaining.getCount() < maxTransferThisSlot) {
                        // Space exists, calculate actual amount to transfer
                        int transferAmount = maxTransferThisSlot - remaining.getCount();
                        
                        // Extract all at once
                        ItemStack toExtract = from.extractItem(fromSlot, transferAmount, false);
                        if (!toExtract.isEmpty()) {
                            // Insert all at once
                            ItemStack overflow = to.insertItem(toSlot, toExtract, false);
                            if (!overflow.isEmpty()) {
                                // Return overflow if destination got full mid-transfer
                                from.insertItem(fromSlot, overflow, false);
                            }
                            
                            // Track what actually transferred
                            int actuallyTransferred = toExtract.getCount() - overflow.getCount();
                            totalTransferred += actuallyTransferred;
                            maxTransferThisSlot -= actuallyTransferred;
                            transferredAny = true;
                            
                            setChanged();
                        }
                    }
                }
            }
            
            if (!transferredAny) break; // No more items to transfer
        }
    }
    
    /**
     * A size of zero or less gives EMPTY rather than a zero-count copy; otherwise the copy keeps
     * the item and components and only the count changes.
     */
    private ItemStack copyStackWithSize(ItemStack stack, int size) {
        if (size <= 0) return ItemStack.EMPTY;
        ItemStack copy = stack.copy();
        copy.setCount(size);
        return copy;
    }
    
    public UUID getImporterId() {
        return importerId;
    }
    
    public IItemHandler getItemHandler() {
        return itemHandler;
    }
    
    // ===== CUSTOM NAME SYSTEM =====
    
    public void setCustomName(String name) {
        this.customName = name;
        setChanged();
    }
    
    public Component getDisplayName() {
        return customName.isEmpty() ? 
            Component.translatable("block.wirelessio.wireless_importer") : 
            Component.literal(customName);
    }
    
    // MenuProvider implementation
    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        // No GUI - no menu is created
        return null;
    }
    
    // Drop items when block is broken
    public void dropItems(Level level, BlockPos pos) {
        dropItems(level, pos, itemHandler);
    }
    
    static void dropItems(Level level, BlockPos pos, IItemHandler itemHandler) {
        // Drops stacks straight from the handler without clearing it, so the handler must not be
        // used again after the block is broken.
        for (int i = 0; i < itemHandler.getSlots(); i++) {
            ItemStack stack = itemHandler.getStackInSlot(i);
            if (!stack.isEmpty()) {
                Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), stack);
            }
        }
    }
}

/*
 * Block for the receiving end of a wireless item link. It shares the exporter block's facing rule,
 * its block entity creation and its server-only ticker, and on placement it also copies the item's
 * custom name into the block entity. Right-clicking it reads the exporter the player last selected
 * from persistent data and checks that WirelessNetworkManager still knows that exporter. It then
 * toggles the connection between the two and reports the result in chat. Breaking it drops the
 * buffer and unregisters the importer along with its connections.
 */
package com.example.examplemod.block;

import com.example.examplemod.ExampleMod;
import com.example.examplemod.blockentity.WirelessImporterBlockEntity;
import com.example.examplemod.network.WirelessNetworkManager;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

public class WirelessImporterBlock extends Block implements EntityBlock {

    // The importer pulls from the inventory on the side opposite its facing
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public WirelessImporterBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The block faces back at the placing player, so with the player looking south the source
        // inventory is the block to the south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new WirelessImporterBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> blockEntityType) {
        // Same guard as the exporter: ticking happens only on the server, and only for the
        // importer entity type.
        if (level.isClientSide() || blockEntityType != ExampleMod.WIRELESS_IMPORTER_BLOCK_ENTITY.get()) {
            return null;
        }
        return (tickLevel, pos, tickState, blockEntity) ->
            WirelessImporterBlockEntity.serverTick(tickLevel, pos, tickState, (WirelessImporterBlockEntity) blockEntity);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The name comes from the item's CUSTOM_NAME component, as set by renaming the item. Only
        // its plain text is kept. The test shows "Ore intake" surviving save and load as the
        // display name.
        Component customName = stack.get(DataComponents.CUSTOM_NAME);
        if (customName != null && level.getBlockEntity(pos) instanceof WirelessImporterBlockEntity importer) {
            importer.setCustomName(customName.getString());
        }
    }

    // Links the exporter the player selected to this importer, or unlinks it when already linked
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // The client does nothing and still reports success; all linking is decided on the server.
        if (level.isClientSide() || !(level.getBlockEntity(pos) instanceof WirelessImporterBlockEntity importer)) {
            return InteractionResult.SUCCESS;
        }

        CompoundTag playerData = player.getPersistentData();
        // Without a prior exporter click nothing changes, and the player is told to select one
        // first.
        if (!playerData.contains(WirelessExporterBlock.SELECTED_EXPORTER_ID)) {
            player.displayClientMessage(Component.literal("No exporter selected - right-click a Wireless Exporter first"), false);
            return InteractionResult.SUCCESS;
        }

        UUID exporterId = playerData.getUUID(WirelessExporterBlock.SELECTED_EXPORTER_ID);
        // The friendly id is used only in chat text; the lookup and the link use the UUID.
        String exporterFriendlyId = playerData.getString(WirelessExporterBlock.SELECTED_EXPORTER_FRIENDLY_ID);
        WirelessNetworkManager networkManager = WirelessNetworkManager.getInstance(level.getServer());
        // An exporter broken after it was selected has already left the manager, so this message
        // appears. The stale selection stays in the player data.
        if (networkManager.getExporter(exporterId) == null) {
            player.displayClientMessage(Component.literal("Selected exporter " + exporterFriendlyId + " no longer exists"), false);
            return InteractionResult.SUCCESS;
        }

        // This is a toggle. The first click with a selection links, and a second click on the same
        // importer unlinks. The selection is not cleared, so further clicks keep alternating.
        boolean linked = networkManager.getConnectedExporters(importer.getImporterId()).contains(exporterId);
        if (linked) {
            networkManager.removeConnection(exporterId, importer.getImporterId());
        } else {
            networkManager.createConnection(exporterId, importer.getImporterId());
        }
        // For example: "Linked EXP-001 to Wireless Importer (IMP-001)", where the middle part is
        // the display name or the custom name.
        player.displayClientMessage(Component.literal((linked ? "Unlinked " : "Linked ") + exporterFriendlyId + (linked ? " from " : " to "))
            .append(importer.getDisplayName())
            .append(Component.literal(" (" + importer.getFriendlyId() + ")")), false);
        return InteractionResult.SUCCESS;
    }

    // Breaking the importer drops its buffer and removes it and its connections from the network
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Same conditions and order as the exporter block: this runs only on the server, on a real
        // block change, and before super removes the block entity.
        if (!level.isClientSide() && !state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof WirelessImporterBlockEntity importer) {
            importer.dropItems(level, pos);
            WirelessNetworkManager.getInstance(level.getServer()).unregisterImporter(importer.getImporterId());
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}

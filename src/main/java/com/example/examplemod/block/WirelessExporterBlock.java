/*
 * Block for the sending end of a wireless item link. It stores a horizontal facing chosen at
 * placement, creates a WirelessExporterBlockEntity, and gives that entity a ticker on the server
 * only. Right-clicking it writes its UUID and friendly id into the player's persistent data, and
 * WirelessImporterBlock reads them on the player's next importer click to link or unlink. Breaking
 * it drops the entity's buffer and unregisters the exporter from WirelessNetworkManager, which
 * also ends its connections.
 */
package com.example.examplemod.block;

import com.example.examplemod.ExampleMod;
import com.example.examplemod.blockentity.WirelessExporterBlockEntity;
import com.example.examplemod.network.WirelessNetworkManager;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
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

public class WirelessExporterBlock extends Block implements EntityBlock {

    // The exporter delivers into the storage on the side opposite its facing
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    // Keys in the player's persistent data for the exporter selected for linking
    public static final String SELECTED_EXPORTER_ID = ExampleMod.MODID + ":selectedExporterId";
    public static final String SELECTED_EXPORTER_FRIENDLY_ID = ExampleMod.MODID + ":selectedExporterFriendlyId";

    public WirelessExporterBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The block faces back at the player. A player looking south places it facing north, so
        // its storage is the block to the south, behind it.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new WirelessExporterBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> blockEntityType) {
        // The type check lets the lambda cast without risk of a wrong entity. The client gets no
        // ticker, so items only move on the server.
        if (level.isClientSide() || blockEntityType != ExampleMod.WIRELESS_EXPORTER_BLOCK_ENTITY.get()) {
            return null;
        }
        return (tickLevel, pos, tickState, blockEntity) ->
            WirelessExporterBlockEntity.serverTick(tickLevel, pos, tickState, (WirelessExporterBlockEntity) blockEntity);
    }

    // Selects this exporter; the next importer the player right-clicks is linked to it
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof WirelessExporterBlockEntity exporter) {
            // Each click overwrites the previous selection, so only the last exporter clicked is
            // remembered. The friendly id is kept alongside the UUID for later chat messages.
            player.getPersistentData().putUUID(SELECTED_EXPORTER_ID, exporter.getExporterId());
            player.getPersistentData().putString(SELECTED_EXPORTER_FRIENDLY_ID, exporter.getFriendlyId());
            player.displayClientMessage(Component.literal("Selected " + exporter.getFriendlyId() + " - right-click an importer to link it"), false);
        }
        // SUCCESS is returned on both sides, even when the block entity is missing, so the click
        // is always consumed.
        return InteractionResult.SUCCESS;
    }

    // Breaking the exporter drops its buffer and removes it and its connections from the network
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // The same-block test skips a change of state only, such as a new facing, so the buffer is
        // not dropped then. This runs before super.onRemove, which removes the block entity that
        // getBlockEntity must still find here.
        if (!level.isClientSide() && !state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof WirelessExporterBlockEntity exporter) {
            exporter.dropItems(level, pos);
            // The manager drops the exporter together with every connection to it, as
            // WirelessNetworkManagerTest checks.
            WirelessNetworkManager.getInstance(level.getServer()).unregisterExporter(exporter.getExporterId());
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}

/*
 * Tests that run importers and exporters through the WirelessExample helpers: placing, linking by
 * clicks, ticking, filtering, breaking, and reloading from saved data. JUnit builds a new instance
 * for each test, so each test gets its own server and level over a saves map. Each also gets a
 * player looking south, an importer at (0,64,0) and an exporter at (100,64,0), each with a chest
 * to the south. The fields run top to bottom, so the chests and both blocks exist before a test
 * body starts, and the first importer and exporter are numbered 001.
 */
package com.example.examplemod.block;

import static example.WirelessExample.chest;
import static example.WirelessExample.click;
import static example.WirelessExample.contents;
import static example.WirelessExample.place;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.example.examplemod.ExampleMod;
import com.example.examplemod.blockentity.WirelessExporterBlockEntity;
import com.example.examplemod.blockentity.WirelessImporterBlockEntity;
import com.example.examplemod.network.WirelessNetworkManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import example.WirelessExample;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WirelessBlocksTest {
    // The player looks south: each block faces north, with its chest behind it to the south
    private final Map<String, CompoundTag> saves = new HashMap<>();
    /**
     * The saves map backs the server's data storage. The restart test builds a second server over
     * the same map to read back what the first one saved.
     */
    private final Level level = new MinecraftServer(saves).overworld();
    private final Player player = new Player(Direction.SOUTH);
    private final BlockPos importerPos = new BlockPos(0, 64, 0);
    private final BlockPos exporterPos = new BlockPos(100, 64, 0);
    private final ItemStackHandler input = chest(level, importerPos.relative(Direction.SOUTH));
    private final ItemStackHandler output = chest(level, exporterPos.relative(Direction.SOUTH));
    /**
     * placed uses level and player, so these fields must come after them.
     */
    private final WirelessImporterBlockEntity importer = placed(ExampleMod.WIRELESS_IMPORTER_BLOCK_ITEM.get().getDefaultInstance(), importerPos);
    private final WirelessExporterBlockEntity exporter = placed(ExampleMod.WIRELESS_EXPORTER_BLOCK_ITEM.get().getDefaultInstance(), exporterPos);
    private final WirelessNetworkManager manager = WirelessNetworkManager.getInstance(level.getServer());

    /**
     * Runs before any instance exists, so the holders used in the field initializers already
     * resolve.
     */
    @BeforeAll
    static void loadMod() {
        WirelessExample.loadMod();
    }

    @SuppressWarnings("unchecked")
    private <T> T placed(ItemStack stack, BlockPos pos) {
        place(level, player, stack, pos);
        return (T) level.getBlockEntity(pos);
    }

    private void link() {
        // Exporter first: this click stores the selection that the importer click then links.
        click(level, player, exporterPos);
        click(level, player, importerPos);
    }

    private void tick() {
        // Three passes over every block entity are enough in these tests for items to get from the
        // input chest to the output chest.
        for (int tick = 0; tick < 3; tick++) {
            level.tickBlockEntities();
        }
    }

    private List<String> messages() {
        return player.messages.stream().map(Component::getString).toList();
    }

    @Test
    void placedImporterIsNumberedFacesThePlayerAndKeepsItsNameAndBuffer() {
        ItemStack renamed = ExampleMod.WIRELESS_IMPORTER_BLOCK_ITEM.get().getDefaultInstance();
        renamed.set(DataComponents.CUSTOM_NAME, Component.literal("Ore intake"));
        BlockPos pos = new BlockPos(0, 64, 5);
        // A second importer with a renamed item gets the next number, IMP-002, while the field
        // importer stays IMP-001.
        WirelessImporterBlockEntity second = placed(renamed, pos);
        second.getItemHandler().insertItem(3, new ItemStack(Items.DIRT, 5), false);
        assertEquals("IMP-001", importer.getFriendlyId());
        // The player looks south, so the placed block faces north.
        assertEquals(Direction.NORTH, level.getBlockState(pos).getValue(WirelessImporterBlock.FACING));
        assertEquals(pos, manager.getImporter(second.getImporterId()).position);

        // This entity is never added to a level, so onLoad does not run. Every value checked below
        // comes from the saved NBT alone.
        WirelessImporterBlockEntity loaded = new WirelessImporterBlockEntity(pos, level.getBlockState(pos));
        loaded.loadWithComponents(second.saveWithoutMetadata(level.registryAccess()), level.registryAccess());
        assertEquals(second.getImporterId(), loaded.getImporterId());
        assertEquals("IMP-002", loaded.getFriendlyId());
        assertEquals("Ore intake", loaded.getDisplayName().getString());
        // Slot 3 is checked to show the buffer is saved slot by slot, not just as a list of
        // stacks.
        assertEquals("5 minecraft:dirt", loaded.getItemHandler().getStackInSlot(3).toString());
    }

    @Test
    void placedExporterIsNumberedAndRegistered() {
        // As with the importer, the copy is built only from NBT, while the manager entry comes
        // from the live exporter's onLoad.
        WirelessExporterBlockEntity loaded = new WirelessExporterBlockEntity(exporterPos, level.getBlockState(exporterPos));
        loaded.loadWithComponents(exporter.saveWithoutMetadata(level.registryAccess()), level.registryAccess());
        assertEquals(exporter.getExporterId(), loaded.getExporterId());
        assertEquals("EXP-001", loaded.getFriendlyId());
        assertEquals(exporterPos, manager.getExporter(exporter.getExporterId()).position);
    }

    @Test
    void clickingExporterThenImporterLinksThemAndClickingAgainUnlinks() {
        link();
        assertEquals(List.of(exporter.getExporterId()), manager.getConnectedExporters(importer.getImporterId()));
        // A second importer click with the same selection removes the link, leaving no
        // connections.
        click(level, player, importerPos);
        assertEquals(0, manager.getTotalConnectionCount());
        assertEquals(List.of("Selected EXP-001 - right-click an importer to link it", "Linked EXP-001 to Wireless Importer (IMP-001)",
            "Unlinked EXP-001 from Wireless Importer (IMP-001)"), messages());
    }

    @Test
    void clickingAnImporterWithoutALiveSelectedExporterLinksNothing() {
        // Nothing is selected yet, so this first click gives message 0. Message 1 is the exporter
        // selection.
        click(level, player, importerPos);
        click(level, player, exporterPos);
        // Removing the exporter unregisters it, so the third click finds the selection stale and
        // reports it as message 2.
        level.removeBlock(exporterPos, false);
        click(level, player, importerPos);
        assertEquals(0, manager.getTotalConnectionCount());
        assertEquals("No exporter selected - right-click a Wireless Exporter first", messages().get(0));
        assertEquals("Selected exporter EXP-001 no longer exists", messages().get(2));
    }

    @Test
    void linkedImporterMovesItsChestIntoTheExportersChest() {
        link();
        input.insertItem(0, new ItemStack(Items.DIRT, 64), false);
        input.insertItem(1, new ItemStack(Items.STONE, 10), false);
        // Both stacks, 64 dirt and 10 stone, end up whole in the exporter's chest, and the input
        // chest is left empty.
        tick();
        assertEquals(List.of(), contents(input));
        assertEquals("[64 minecraft:dirt, 10 minecraft:stone]", contents(output).toString());
    }

    @Test
    void filterChestsBesideImporterOrExporterLetOnlyTheirItemsThrough() {
        link();
        // A chest east of the importer, which is a side other than its source, acts as a filter
        // holding one dirt.
        ItemStackHandler importerFilter = chest(level, importerPos.relative(Direction.EAST));
        importerFilter.insertItem(0, new ItemStack(Items.DIRT), false);
        input.insertItem(0, new ItemStack(Items.STONE, 5), false);
        input.insertItem(1, new ItemStack(Items.DIRT, 5), false);
        tick();
        // Only dirt matches the importer filter, so all 5 stone stay in the input chest.
        assertEquals("[5 minecraft:stone]", contents(input).toString());

        importerFilter.insertItem(1, new ItemStack(Items.STONE), false);
        // Stone now passes the importer filter but not the dirt-only filter above the exporter, so
        // stone still stays. The new 5 dirt pass both filters, for 10 dirt in the output in all.
        chest(level, exporterPos.relative(Direction.UP)).insertItem(0, new ItemStack(Items.DIRT), false);
        input.insertItem(1, new ItemStack(Items.DIRT, 5), false);
        tick();
        assertEquals("[5 minecraft:stone]", contents(input).toString());
        assertEquals("[10 minecraft:dirt]", contents(output).toString());
    }

    @Test
    void nothingIsPulledWithoutALinkOrRoomInTheStorage() {
        input.insertItem(0, new ItemStack(Items.DIRT, 5), false);
        tick();
        // Without a link the importer pulls nothing.
        assertEquals("[5 minecraft:dirt]", contents(input).toString());
        link();
        for (int slot = 0; slot < output.getSlots(); slot++) {
            output.insertItem(slot, new ItemStack(Items.STONE, 64), false);
        }
        tick();
        // With the link but every output slot full of 64 stone, the dirt stays in the input chest
        // instead of being taken into a buffer.
        assertEquals("[5 minecraft:dirt]", contents(input).toString());
    }

    @Test
    void breakingABlockDropsItsBufferAndEndsItsConnections() {
        link();
        importer.getItemHandler().insertItem(0, new ItemStack(Items.DIRT, 3), false);
        exporter.getItemHandler().insertItem(0, new ItemStack(Items.STONE, 4), false);
        level.removeBlock(importerPos, false);
        assertNull(manager.getImporter(importer.getImporterId()));
        assertEquals(0, manager.getTotalConnectionCount());

        // The new importer gets a new UUID. The player's selection still names the exporter, so a
        // single importer click links it again.
        place(level, player, ExampleMod.WIRELESS_IMPORTER_BLOCK_ITEM.get().getDefaultInstance(), importerPos);
        click(level, player, importerPos);
        assertEquals(1, manager.getTotalConnectionCount());
        level.removeBlock(exporterPos, false);
        assertNull(manager.getExporter(exporter.getExporterId()));
        assertEquals(0, manager.getTotalConnectionCount());
        // Drops are recorded in order: the importer's 3 dirt, then the exporter's 4 stone.
        assertEquals("[3 minecraft:dirt, 4 minecraft:stone]", level.droppedItems.toString());
    }

    @Test
    void linksEndpointsAndIdCountersSurviveARestart() {
        link();
        // Saving writes the network manager's data into the shared saves map that the restarted
        // server reads.
        level.getServer().overworld().getDataStorage().save();
        Level restarted = new MinecraftServer(saves).overworld();
        WirelessNetworkManager reloaded = WirelessNetworkManager.getInstance(restarted.getServer());
        assertEquals(List.of(exporter.getExporterId()), reloaded.getConnectedExporters(importer.getImporterId()));
        assertEquals(exporterPos, reloaded.getExporter(exporter.getExporterId()).position);
        assertEquals(Level.OVERWORLD, reloaded.getImporter(importer.getImporterId()).dimension);
        place(restarted, player, ExampleMod.WIRELESS_IMPORTER_BLOCK_ITEM.get().getDefaultInstance(), importerPos);
        // The friendly-id counter was saved too, so the next importer after the restart is IMP-002
        // and not IMP-001 again.
        assertEquals("IMP-002", ((WirelessImporterBlockEntity) restarted.getBlockEntity(importerPos)).getFriendlyId());
    }
}

// The start (see README): does the game's part on the stand-in host, and no more.
package example;

import com.example.examplemod.ExampleMod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.registries.RegisterEvent;

public class WirelessExample {

    // The mod is built with its event bus, then each registry fires registration
    public static void loadMod() {
        IEventBus modEventBus = BusBuilder.builder().build();
        new ExampleMod(modEventBus);
        // Only these three registries get a RegisterEvent here, blocks first, whereas NeoForge
        // fires one for every registry during startup.
        List<ResourceKey<? extends Registry<?>>> registries = List.of(Registries.BLOCK, Registries.ITEM, Registries.BLOCK_ENTITY_TYPE);
        registries.forEach(registry -> modEventBus.post(new RegisterEvent(registry)));
    }

    public static void place(Level level, Player player, ItemStack stack, BlockPos pos) {
        ((BlockItem) stack.getItem()).place(new BlockPlaceContext(level, player, stack, pos));
    }

    public static void click(Level level, Player player, BlockPos pos) {
        level.getBlockState(pos).useWithoutItem(level, player, new BlockHitResult(pos));
    }

    public static ItemStackHandler chest(Level level, BlockPos pos) {
        level.setBlock(pos, Blocks.CHEST.defaultBlockState(), 3);
        return ((ChestBlockEntity) level.getBlockEntity(pos)).items;
    }

    public static List<ItemStack> contents(IItemHandler handler) {
        List<ItemStack> stacks = new ArrayList<>();
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            if (!handler.getStackInSlot(slot).isEmpty()) {
                stacks.add(handler.getStackInSlot(slot));
            }
        }
        return stacks;
    }

    public static void main(String[] args) {
        loadMod();
        Level level = new MinecraftServer(new HashMap<>()).overworld();
        // The player looks south, so each block faces north and the chest south of it is behind it
        Player player = new Player(Direction.SOUTH);
        BlockPos importerPos = new BlockPos(0, 64, 0);
        BlockPos exporterPos = new BlockPos(100, 64, 0);
        ItemStackHandler input = chest(level, importerPos.relative(Direction.SOUTH));
        ItemStackHandler output = chest(level, exporterPos.relative(Direction.SOUTH));
        place(level, player, ExampleMod.WIRELESS_IMPORTER_BLOCK_ITEM.get().getDefaultInstance(), importerPos);
        place(level, player, ExampleMod.WIRELESS_EXPORTER_BLOCK_ITEM.get().getDefaultInstance(), exporterPos);

        click(level, player, exporterPos);
        click(level, player, importerPos);
        input.insertItem(0, new ItemStack(Items.DIRT, 64), false);
        input.insertItem(1, new ItemStack(Items.STONE, 10), false);
        for (int tick = 0; tick < 3; tick++) {
            level.tickBlockEntities();
        }

        player.messages.forEach(message -> System.out.println("[chat] " + message.getString()));
        System.out.println("Importer's chest: " + contents(input));
        System.out.println("Exporter's chest: " + contents(output));
    }
}

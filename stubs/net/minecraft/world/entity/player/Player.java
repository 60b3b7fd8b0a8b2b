// Stand-in for the game host (see README).
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

public class Player extends LivingEntity {
    public final List<Component> messages = new ArrayList<>();
    private final CompoundTag persistentData = new CompoundTag();
    private final Direction direction;

    public Player(Direction direction) {
        this.direction = direction;
    }

    public Direction getDirection() {
        return direction;
    }

    public CompoundTag getPersistentData() {
        return persistentData;
    }

    /**
     * Only records the message, ignoring actionBar; Minecraft shows it to the player.
     */
    public void displayClientMessage(Component message, boolean actionBar) {
        messages.add(message);
    }
}

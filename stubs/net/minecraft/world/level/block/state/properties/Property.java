// Stand-in for the game host (see README).
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public abstract class Property<T extends Comparable<T>> {
    private final List<T> possibleValues;

    protected Property(String name, List<T> possibleValues) {
        // The name is dropped here; Minecraft's Property keeps it.
        this.possibleValues = possibleValues;
    }

    public List<T> getPossibleValues() {
        return possibleValues;
    }
}

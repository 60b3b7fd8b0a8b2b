// Stand-in for the game host (see README).
package net.minecraft.core.component;

public interface DataComponentType<T> {
}

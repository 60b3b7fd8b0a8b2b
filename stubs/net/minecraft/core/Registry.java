// Stand-in for the game host (see README).
package net.minecraft.core;

public interface Registry<T> {
}

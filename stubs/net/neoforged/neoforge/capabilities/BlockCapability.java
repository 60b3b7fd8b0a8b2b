// Stand-in for the game host (see README).
package net.neoforged.neoforge.capabilities;

public final class BlockCapability<T, C> {
}

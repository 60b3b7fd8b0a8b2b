// Stand-in for the game host (see README).
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, PASS, FAIL
}

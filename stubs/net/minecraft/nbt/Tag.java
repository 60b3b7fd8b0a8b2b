// Stand-in for the game host (see README).
package net.minecraft.nbt;

public interface Tag {
    int TAG_COMPOUND = 10;

    byte getId();
}

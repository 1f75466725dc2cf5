// Stand-in for Minecraft's Tag: one NBT value; toString() writes it as the game's text form does.
package net.minecraft.nbt;

public interface Tag {
}

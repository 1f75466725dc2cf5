// Stand-in for Forge's LogicalSide: the logical side an event was fired on.
package net.minecraftforge.fml;

public enum LogicalSide {
    CLIENT,
    SERVER
}

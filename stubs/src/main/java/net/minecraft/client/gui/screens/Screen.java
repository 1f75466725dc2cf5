// Stand-in for Minecraft's Screen: an open menu on the client.
package net.minecraft.client.gui.screens;

public class Screen {
}

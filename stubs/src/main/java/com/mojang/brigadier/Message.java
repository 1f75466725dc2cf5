// Stand-in for Brigadier's Message: any text a command shows, such as a suggestion's tooltip.
package com.mojang.brigadier;

public interface Message {
    String getString();
}

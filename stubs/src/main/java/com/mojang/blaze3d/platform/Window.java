// Stand-in for Minecraft's Window (runtime member names): the client window's scaled size, 427 x 240.
package com.mojang.blaze3d.platform;

public class Window {
    /** getGuiScaledWidth */
    public int m_85445_() {
        // Minecraft derives this from the window size and GUI scale; here it is fixed.
        return 427;
    }

    /** getGuiScaledHeight */
    public int m_85446_() {
        return 240;
    }
}

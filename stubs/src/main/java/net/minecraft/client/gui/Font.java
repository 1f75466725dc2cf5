// Stand-in for Minecraft's Font (runtime member names): 6 pixels per character.
package net.minecraft.client.gui;

public class Font {
    /** width */
    public int m_92895_(String text) {
        // Every code point counts 6 pixels here; the real font measures each glyph.
        return 6 * text.codePointCount(0, text.length());
    }
}

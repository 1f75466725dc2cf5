// Stand-in for Minecraft's GuiGraphics (runtime member names): records each fill, blit and text call instead of drawing.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.resources.ResourceLocation;

import java.util.ArrayList;
import java.util.List;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final List<String> calls = new ArrayList<>();

    public List<String> calls() {
        return calls;
    }

    /** pose */
    public PoseStack m_280168_() {
        return pose;
    }

    /** fill */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        calls.add(String.format("fill %d,%d to %d,%d #%08X", x1, y1, x2, y2, color));
    }

    /** blit; says whether the texture is on the classpath */
    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        String path = "/assets/" + texture.namespace() + "/" + texture.path();
        boolean found = GuiGraphics.class.getResource(path) != null;
        calls.add(String.format("blit %s at %d,%d size %dx%d texture %dx%d %s", texture, x, y, width, height,
                textureWidth, textureHeight, found ? "found" : "missing"));
    }

    /** drawString */
    public int m_280488_(Font font, String text, int x, int y, int color) {
        calls.add(String.format("text \"%s\" at %d,%d #%06X", text, x, y, color));
        return x + font.m_92895_(text);
    }
}

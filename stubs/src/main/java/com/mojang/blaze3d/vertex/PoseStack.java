// Stand-in for Minecraft's PoseStack (runtime member names): the transform stack; the stand-in draws nothing, so it only keeps depth.
package com.mojang.blaze3d.vertex;

public class PoseStack {
    private int depth;

    /** pushPose */
    public void m_85836_() {
        depth++;
    }

    /** popPose */
    public void m_85849_() {
        depth--;
    }

    /** scale */
    public void m_85841_(float x, float y, float z) {
    }
}

// Stand-in for Minecraft's PoseStack (runtime member names): the transform stack; the stand-in draws nothing, so its calls do nothing.
package com.mojang.blaze3d.vertex;

public class PoseStack {
    /** pushPose */
    public void m_85836_() {
    }

    /** popPose */
    public void m_85849_() {
    }

    /** scale */
    public void m_85841_(float x, float y, float z) {
    }
}

// Stand-in for Minecraft's BlockState: in the flat stand-in world a block is solid or air.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class BlockState {
    private final boolean solid;

    public BlockState(boolean solid) {
        this.solid = solid;
    }

    /** true for a solid block */
    public boolean m_60804_(Level level, BlockPos pos) {
        return solid;
    }
}

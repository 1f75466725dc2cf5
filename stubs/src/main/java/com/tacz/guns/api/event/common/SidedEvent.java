// Stand-in for TACZ's SidedEvent: the logical side every gun event carries (a base the stand-in adds so each event need not repeat it).
package com.tacz.guns.api.event.common;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.LogicalSide;

public abstract class SidedEvent extends Event {
    private final LogicalSide side;

    protected SidedEvent(LogicalSide side) {
        this.side = side;
    }

    public LogicalSide getLogicalSide() {
        return side;
    }
}

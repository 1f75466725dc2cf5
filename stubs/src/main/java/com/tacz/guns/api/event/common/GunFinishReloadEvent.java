// Stand-in for TACZ's GunFinishReloadEvent: a reload finished.
package com.tacz.guns.api.event.common;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.LogicalSide;

public class GunFinishReloadEvent extends SidedEvent {
    private final ItemStack gunItemStack;

    public GunFinishReloadEvent(ItemStack gunItemStack, LogicalSide side) {
        super(side);
        this.gunItemStack = gunItemStack;
    }

    public ItemStack getGunItemStack() {
        return gunItemStack;
    }
}

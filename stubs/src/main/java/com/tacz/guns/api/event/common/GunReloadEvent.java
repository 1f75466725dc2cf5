// Stand-in for TACZ's GunReloadEvent: an entity started reloading a gun.
package com.tacz.guns.api.event.common;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.LogicalSide;

public class GunReloadEvent extends SidedEvent {
    private final LivingEntity entity;
    private final ItemStack gunItemStack;

    public GunReloadEvent(LivingEntity entity, ItemStack gunItemStack, LogicalSide side) {
        super(side);
        this.entity = entity;
        this.gunItemStack = gunItemStack;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    public ItemStack getGunItemStack() {
        return gunItemStack;
    }
}

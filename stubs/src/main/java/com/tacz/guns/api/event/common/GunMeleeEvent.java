// Stand-in for TACZ's GunMeleeEvent: a melee strike with a gun, and what it hit (none when it hit nothing).
package com.tacz.guns.api.event.common;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.LogicalSide;

public class GunMeleeEvent extends SidedEvent {
    private final LivingEntity shooter;
    private final ItemStack gunItemStack;
    private final LivingEntity target;

    public GunMeleeEvent(LivingEntity shooter, ItemStack gunItemStack, LivingEntity target, LogicalSide side) {
        super(side);
        this.shooter = shooter;
        this.gunItemStack = gunItemStack;
        this.target = target;
    }

    public LivingEntity getShooter() {
        return shooter;
    }

    public ItemStack getGunItemStack() {
        return gunItemStack;
    }

    public LivingEntity getTarget() {
        return target;
    }
}

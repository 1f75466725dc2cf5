// Stand-in for TACZ's EntityHurtByGunEvent: an entity was hurt by a gun (Post: after the damage).
package com.tacz.guns.api.event.common;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.fml.LogicalSide;

public class EntityHurtByGunEvent extends SidedEvent {
    private final Entity hurtEntity;
    private final LivingEntity attacker;

    protected EntityHurtByGunEvent(Entity hurtEntity, LivingEntity attacker, LogicalSide side) {
        super(side);
        this.hurtEntity = hurtEntity;
        this.attacker = attacker;
    }

    public Entity getHurtEntity() {
        return hurtEntity;
    }

    public LivingEntity getAttacker() {
        return attacker;
    }

    public static class Post extends EntityHurtByGunEvent {
        public Post(Entity hurtEntity, LivingEntity attacker, LogicalSide side) {
            super(hurtEntity, attacker, side);
        }
    }
}

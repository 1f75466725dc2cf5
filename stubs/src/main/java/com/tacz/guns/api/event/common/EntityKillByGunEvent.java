// Stand-in for TACZ's EntityKillByGunEvent: an attacker killed an entity with a gun.
package com.tacz.guns.api.event.common;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.fml.LogicalSide;

public class EntityKillByGunEvent extends SidedEvent {
    private final LivingEntity killedEntity;
    private final LivingEntity attacker;

    public EntityKillByGunEvent(LivingEntity killedEntity, LivingEntity attacker, LogicalSide side) {
        super(side);
        this.killedEntity = killedEntity;
        this.attacker = attacker;
    }

    public LivingEntity getKilledEntity() {
        return killedEntity;
    }

    public LivingEntity getAttacker() {
        return attacker;
    }
}

// Stand-in for Minecraft's DamageSources (runtime member names): the two stock damage sources the mod uses.
package net.minecraft.world.damagesource;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;

public class DamageSources {
    private final DamageSource first;
    private final DamageSource second;

    public DamageSources(RegistryAccess registries) {
        // Keys here are made from the method names, not the game's damage type ids.
        this.first = new DamageSource(registries.m_175515_(Registries.f_268580_).m_246971_(ResourceKey.create("m_269264_")));
        this.second = new DamageSource(registries.m_175515_(Registries.f_268580_).m_246971_(ResourceKey.create("m_269548_")));
    }

    public DamageSource m_269264_() {
        return first;
    }

    public DamageSource m_269548_() {
        return second;
    }
}

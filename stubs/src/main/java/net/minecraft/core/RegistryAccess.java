// Stand-in for Minecraft's RegistryAccess (runtime member names): holds the damage type registry.
package net.minecraft.core;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageType;

public class RegistryAccess {
    private final Registry<DamageType> damageTypes = new Registry<>(key -> new DamageType(key.location().path()));

    /** registryOrThrow */
    @SuppressWarnings("unchecked")
    public <T> Registry<T> m_175515_(ResourceKey<? extends Registry<? extends T>> key) {
        // Only the damage type registry exists here, unlike the game's, which holds many.
        if (key.equals(Registries.f_268580_)) {
            return (Registry<T>) damageTypes;
        }
        throw new IllegalStateException("Missing registry: " + key.location());
    }
}

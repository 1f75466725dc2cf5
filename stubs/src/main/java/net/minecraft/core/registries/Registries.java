// Stand-in for Minecraft's Registries (runtime member names): the key of the damage type registry.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageType;

public class Registries {
    /** the damage type registry */
    public static final ResourceKey<Registry<DamageType>> f_268580_ = ResourceKey.create("damage_type");
}

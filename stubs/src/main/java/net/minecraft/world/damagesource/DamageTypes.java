// Stand-in for Minecraft's DamageTypes (runtime member names): the lightning damage type's key.
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;

public class DamageTypes {
    /** lightning */
    public static final ResourceKey<DamageType> f_268450_ = ResourceKey.create("lightning");
}

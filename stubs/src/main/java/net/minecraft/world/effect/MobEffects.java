// Stand-in for Minecraft's MobEffects (runtime member names): the effects the mod gives. Named after their users;
// the last two keep their runtime names.
package net.minecraft.world.effect;

public class MobEffects {
    /** speed_skill's effect */
    public static final MobEffect f_19596_ = new MobEffect("speed");
    /** regeneration_skill's effect */
    public static final MobEffect f_19605_ = new MobEffect("regeneration");
    /** the mark test_skill and chain_lightning put on an entity */
    public static final MobEffect f_19619_ = new MobEffect("f_19619_");
    /** test_skill's buff on the player */
    public static final MobEffect f_19621_ = new MobEffect("f_19621_");
}

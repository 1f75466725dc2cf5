// Stand-in for Minecraft's LivingEntity (runtime member names): health, damage, effects, held item and line of sight.
package net.minecraft.world.entity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class LivingEntity extends Entity {
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private final float maxHealth;
    private volatile float health;

    public LivingEntity(EntityType<?> type, Level level, String name, float maxHealth) {
        super(type, level, name);
        this.maxHealth = maxHealth;
        this.health = maxHealth;
    }

    public void setHealth(float health) {
        this.health = Math.max(0, Math.min(maxHealth, health));
    }

    /** getMainHandItem: a mob holds nothing */
    public ItemStack m_21205_() {
        // Always empty here; Minecraft returns what the main hand holds.
        return ItemStack.EMPTY;
    }

    /** getHealth */
    public float m_21223_() {
        return health;
    }

    /** getMaxHealth */
    public float m_21233_() {
        return maxHealth;
    }

    /** isDeadOrDying */
    public boolean m_21224_() {
        return health <= 0;
    }

    @Override
    public boolean m_6084_() {
        return super.m_6084_() && health > 0;
    }

    /** hurt: lowers health; an invulnerable or dead entity takes none */
    @Override
    public synchronized boolean m_6469_(DamageSource source, float amount) {
        if (m_20147_() || m_21224_()) {
            return false;
        }
        // Takes the full amount at once; Minecraft also applies armor and a cooldown between hits.
        setHealth(health - amount);
        return true;
    }

    /** addEffect: one instance per effect, the stronger, or on a tie the longer */
    public synchronized boolean m_7292_(MobEffectInstance effect) {
        MobEffectInstance current = effects.get(effect.m_19544_());
        if (current != null && (current.m_19564_() > effect.m_19564_()
                || current.m_19564_() == effect.m_19564_() && current.m_19557_() >= effect.m_19557_())) {
            return false;
        }
        effects.put(effect.m_19544_(), effect);
        return true;
    }

    /** hasEffect */
    public synchronized boolean m_21023_(MobEffect effect) {
        return effects.containsKey(effect);
    }

    /** removeEffect */
    public synchronized boolean m_21195_(MobEffect effect) {
        return effects.remove(effect) != null;
    }

    /** getActiveEffects */
    public synchronized Collection<MobEffectInstance> m_21220_() {
        return new ArrayList<>(effects.values());
    }

    /** hasLineOfSight: no solid block between the two pairs of eyes */
    public boolean m_6779_(Entity other) {
        ClipContext context = new ClipContext(m_146892_(), other.m_146892_(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this);
        return m_9236_().m_45547_(context).m_6662_() == HitResult.Type.MISS;
    }
}

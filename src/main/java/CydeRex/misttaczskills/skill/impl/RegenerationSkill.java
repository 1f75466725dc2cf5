/*
 * Applies a timed mob effect to the caster, shows an action-bar message, plays a sound and, when
 * the level is a ServerLevel, spawns healing particles around the player. execute does the checks
 * and the effect, then hands the particle work to generateHealingParticles, which places a ring, a
 * random cloud, a rising spiral, a random burst and one centre burst. No state is kept between
 * calls.
 */
package CydeRex.misttaczskills.skill.impl;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class RegenerationSkill {
    // 生命恢复效果参数
    private static final int REGENERATION_LEVEL = 1;      // 效果放大等级(1即II级)
    /**
     * At 20 ticks per second, 400 ticks give the 20-second duration.
     */
    private static final int EFFECT_DURATION = 400;       // 效果持续时间(400tick=20秒)

    /**
     * 执行生命恢复技能
     * @param player 施放技能的玩家
     */
    public static void execute(Player player, Object... args) {
        // Any player that is not a ServerPlayer returns here with no effect and no message.
        if (!(player instanceof ServerPlayer serverPlayer)) return;

        Level level = player.m_9236_();

        // A null level ends the call before the effect is applied.
        if (level == null) return;

        // 1. 给予生命恢复效果
        MobEffectInstance regenerationEffect = new MobEffectInstance(
                MobEffects.f_19605_,
                EFFECT_DURATION,
                REGENERATION_LEVEL,      // 效果等级从0开始
                false,                   // 非环境效果
                true,                    // 显示粒子
                true                     // 显示图标
        );
        // The effect is applied first, so the message, sound and particles below all follow an
        // effect that is already in place.
        serverPlayer.m_7292_(regenerationEffect);

        // 2. 发送提示消息
        serverPlayer.m_5661_(
                Component.m_237113_("§c♥ §a§l生命恢复激活！ §c♥"),
                true
        );

        // 3. 播放音效
        level.m_5594_(null, serverPlayer.m_20183_(),
                SoundEvents.f_12275_, SoundSource.PLAYERS,
                0.8F, 1.2F);

        // 4. 生成生命恢复特效
        if (level instanceof ServerLevel serverLevel) {
            // Particles are spawned only on a ServerLevel; the effect, message and sound above do
            // not depend on this check.
            generateHealingParticles(serverLevel, serverPlayer);
        }
    }

    /**
     * 生成生命恢复粒子特效
     */
    private static void generateHealingParticles(ServerLevel serverLevel, ServerPlayer player) {
        // The centre point is the player's position raised by half of m_20206_; every pattern is
        // offset from it.
        Vec3 playerPos = player.m_20182_().m_82520_(0, player.m_20206_() * 0.5, 0);

        // 1. 生命恢复光环 - 环绕玩家的粒子圆环
        for (int i = 0; i < 20; i++) {
            // Twenty points spaced 18 degrees apart on a flat ring of radius 1.5 at centre height.
            double angle = i * Math.PI * 2 / 20;
            double radius = 1.5;
            double offsetX = Math.cos(angle) * radius;
            double offsetZ = Math.sin(angle) * radius;

            serverLevel.m_8767_(
                    ParticleTypes.f_123748_,
                    playerPos.f_82479_ + offsetX,
                    playerPos.f_82480_,
                    playerPos.f_82481_ + offsetZ,
                    2,
                    0.0, 0.3, 0.0,
                    0.1
            );
        }

        // 2. 随机分布的治疗粒子
        for (int i = 0; i < 15; i++) {
            // Offsets fall in a 2-by-2 square around the centre and from 0 to 2.5 above it.
            double offsetX = (ThreadLocalRandom.current().nextDouble() - 0.5) * 2.0;
            double offsetY = ThreadLocalRandom.current().nextDouble() * 2.5;
            double offsetZ = (ThreadLocalRandom.current().nextDouble() - 0.5) * 2.0;

            serverLevel.m_8767_(
                    ParticleTypes.f_123750_,
                    playerPos.f_82479_ + offsetX,
                    playerPos.f_82480_ + offsetY,
                    playerPos.f_82481_ + offsetZ,
                    1,
                    0.0, 0.1, 0.0,
                    0.0
            );
        }

        // 3. 螺旋上升的恢复粒子
        for (int i = 0; i < 25; i++) {
            // Angle steps 0.4 radians plus up to 0.3 of random jitter, so the 25 particles wind
            // about 1.5 turns.
            double angle = i * 0.4 + ThreadLocalRandom.current().nextDouble() * 0.3;
            // Grows from 0.8 at i=0 to 1.52 at i=24.
            double radius = 0.8 + i * 0.03;
            // Rises from the centre to 1.92 above it at i=24.
            double height = i * 0.08;

            double offsetX = Math.cos(angle) * radius;
            double offsetZ = Math.sin(angle) * radius;
            double offsetY = height;

            serverLevel.m_8767_(
                    ParticleTypes.f_123749_,
                    playerPos.f_82479_ + offsetX,
                    playerPos.f_82480_ + offsetY,
                    playerPos.f_82481_ + offsetZ,
                    1,
                    0.0, 0.05, 0.0,
                    0.02
            );
        }

        // 4. 随机爆发的治疗光芒
        for (int i = 0; i < 12; i++) {
            double angle = ThreadLocalRandom.current().nextDouble() * Math.PI * 2;
            // Particles land between 0.5 and 1.5 from the centre, within 1.0 above or below it.
            double radius = 0.5 + ThreadLocalRandom.current().nextDouble() * 1.0;
            double height = (ThreadLocalRandom.current().nextDouble() - 0.5) * 2.0;

            double offsetX = Math.cos(angle) * radius;
            double offsetZ = Math.sin(angle) * radius;
            double offsetY = height;

            serverLevel.m_8767_(
                    ParticleTypes.f_123809_,
                    playerPos.f_82479_ + offsetX,
                    playerPos.f_82480_ + offsetY,
                    playerPos.f_82481_ + offsetZ,
                    1,
                    0.0, 0.1, 0.0,
                    0.05
            );
        }

        // 5. 中心爆发效果
        serverLevel.m_8767_(
                ParticleTypes.f_123767_,
                playerPos.f_82479_,
                playerPos.f_82480_,
                playerPos.f_82481_,
                8,
                0.3, 0.5, 0.3,
                0.1
        );
    }
}

/*
 * Applies a fixed MobEffects.f_19596_ instance to a server player, then sends a short message and
 * plays a sound. On a ServerLevel it also spawns seven particle layers around the player's
 * mid-height. Each call to execute builds a new MobEffectInstance from SPEED_LEVEL and
 * EFFECT_DURATION and hands it to m_7292_. generateSpeedParticles only reads the player's position
 * and random numbers, and nothing is kept between calls.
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

/**
 * 迅捷加速技能
 * 功能：给予玩家速度II效果
 */
public class SpeedSkill {

    private static final int SPEED_LEVEL = 1; // 速度II（等级从0开始，所以是1）
    /**
     * At the standard 20 ticks per second, 400 ticks is 20 seconds.
     */
    private static final int EFFECT_DURATION = 400; // 效果持续时间（刻）

    /**
     * args is ignored. Only a ServerPlayer gets the effect, and any other caller returns with
     * nothing done.
     */
    public static void execute(Player player, Object... args) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }

        Level level = player.m_9236_();
        // A null level stops the call before the effect is applied.
        if (level == null) return;

        // 创建速度效果
        MobEffectInstance speedEffect = new MobEffectInstance(
                MobEffects.f_19596_,
                EFFECT_DURATION,
                SPEED_LEVEL,
                false,
                true,
                true
        );

        // 给予速度效果
        serverPlayer.m_7292_(speedEffect);

        // 反馈消息
        serverPlayer.m_5661_(Component.m_237113_("§b⚡ §e§l迅捷加速激活！ §b⚡"), true);

        // 播放音效
        level.m_5594_(null, serverPlayer.m_20183_(),
                SoundEvents.f_11736_, SoundSource.PLAYERS,
                0.8f, 1.5f);

        // 生成加速特效
        if (level instanceof ServerLevel serverLevel) {
            // On a non-ServerLevel the particles are skipped, but the effect, message and sound
            // have already happened.
            generateSpeedParticles(serverLevel, serverPlayer);
        }
    }

    /**
     * 生成迅捷加速的粒子效果
     */
    private static void generateSpeedParticles(ServerLevel serverLevel, ServerPlayer player) {
        // The centre is raised by half of m_20206_. Layer 5 below subtracts 0.5 from this centre,
        // not from the feet.
        Vec3 playerPos = player.m_20182_().m_82520_(0, player.m_20206_() * 0.5, 0);

        // 1. 围绕玩家的能量环
        for (int i = 0; i < 25; i++) {
            // Steps of 2π/25, about 14.4 degrees, on a fixed radius of 1.8.
            double angle = (2 * Math.PI * i) / 25;
            double radius = 1.8;
            double offsetX = Math.cos(angle) * radius;
            double offsetZ = Math.sin(angle) * radius;

            serverLevel.m_8767_(
                    ParticleTypes.f_123745_,
                    playerPos.f_82479_ + offsetX,
                    playerPos.f_82480_,
                    playerPos.f_82481_ + offsetZ,
                    2,
                    0, 0.4, 0, 0.15
            );
        }

        // 2. 随机散布并沿切线方向飞出的粒子
        for (int i = 0; i < 20; i++) {
            // A random point within radius 2.5 of the centre and within ±1.5 of its height.
            double angle = ThreadLocalRandom.current().nextDouble() * 2 * Math.PI;
            double radius = ThreadLocalRandom.current().nextDouble() * 2.5;
            double height = (ThreadLocalRandom.current().nextDouble() - 0.5) * 3.0;
            double offsetX = Math.cos(angle) * radius;
            double offsetZ = Math.sin(angle) * radius;
            double offsetY = height;

            // The x and z values after the count are cos and sin of angle + π/2 times 0.3, a
            // vector perpendicular to the point's radius. At angle 0 the point sits on +x and the
            // vector is (0, 0.3) along z.
            serverLevel.m_8767_(
                    ParticleTypes.f_175830_,
                    playerPos.f_82479_ + offsetX,
                    playerPos.f_82480_ + offsetY,
                    playerPos.f_82481_ + offsetZ,
                    1,
                    Math.cos(angle + Math.PI / 2) * 0.3, 0.1,
                    Math.sin(angle + Math.PI / 2) * 0.3, 0.2
            );
        }

        // 3. 速度线效果（从玩家向外辐射）
        for (int i = 0; i < 30; i++) {
            // The angle grows 0.5 per step plus up to 0.4 of jitter, with radius 0.6 + 0.04i and
            // height 0.06i. So i = 29 sits about 1.76 out and 1.74 up.
            double angle = (i * 0.5) + (ThreadLocalRandom.current().nextDouble() * 0.4);
            double radius = 0.6 + (i * 0.04);
            double height = i * 0.06;
            double offsetX = Math.cos(angle) * radius;
            double offsetZ = Math.sin(angle) * radius;
            double offsetY = height;

            // Here the x and z values after the count are the radial direction times 0.1, pointing
            // straight away from the centre at that angle.
            serverLevel.m_8767_(
                    ParticleTypes.f_123796_,
                    playerPos.f_82479_ + offsetX,
                    playerPos.f_82480_ + offsetY,
                    playerPos.f_82481_ + offsetZ,
                    1,
                    Math.cos(angle) * 0.1, 0.08,
                    Math.sin(angle) * 0.1, 0.03
            );
        }

        // 4. 随机飞散的粒子
        for (int i = 0; i < 15; i++) {
            // A box spanning ±1.5 horizontally and 0 to 2.5 up, and the x and z values passed
            // below are random within ±0.2.
            double offsetX = (ThreadLocalRandom.current().nextDouble() - 0.5) * 3.0;
            double offsetY = ThreadLocalRandom.current().nextDouble() * 2.5;
            double offsetZ = (ThreadLocalRandom.current().nextDouble() - 0.5) * 3.0;

            serverLevel.m_8767_(
                    ParticleTypes.f_123790_,
                    playerPos.f_82479_ + offsetX,
                    playerPos.f_82480_ + offsetY,
                    playerPos.f_82481_ + offsetZ,
                    1,
                    (ThreadLocalRandom.current().nextDouble() - 0.5) * 0.4, 0.1,
                    (ThreadLocalRandom.current().nextDouble() - 0.5) * 0.4, 0.15
            );
        }

        // 5. 地面速度痕迹
        for (int i = 0; i < 18; i++) {
            // 18 points 20 degrees apart at radius 2.2, half a block below the raised centre.
            double angle = (2 * Math.PI * i) / 18;
            double radius = 2.2;
            double offsetX = Math.cos(angle) * radius;
            double offsetZ = Math.sin(angle) * radius;

            serverLevel.m_8767_(
                    ParticleTypes.f_123766_,
                    playerPos.f_82479_ + offsetX,
                    playerPos.f_82480_ - 0.5,
                    playerPos.f_82481_ + offsetZ,
                    1,
                    0, 0, 0, 0
            );
        }

        // 6. 核心能量爆发
        serverLevel.m_8767_(
                ParticleTypes.f_123747_,
                playerPos.f_82479_, playerPos.f_82480_, playerPos.f_82481_,
                5,
                0.2, 0.3, 0.2, 0.1
        );

        // 7. 疾风效果
        for (int i = 0; i < 10; i++) {
            // Ten points in a box spanning ±0.75 horizontally and 0 to 1.5 up.
            double offsetX = (ThreadLocalRandom.current().nextDouble() - 0.5) * 1.5;
            double offsetY = ThreadLocalRandom.current().nextDouble() * 1.5;
            double offsetZ = (ThreadLocalRandom.current().nextDouble() - 0.5) * 1.5;

            serverLevel.m_8767_(
                    ParticleTypes.f_123799_,
                    playerPos.f_82479_ + offsetX,
                    playerPos.f_82480_ + offsetY,
                    playerPos.f_82481_ + offsetZ,
                    1,
                    0, 0.05, 0, 0.02
            );
        }
    }
}

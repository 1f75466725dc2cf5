/*
 * Rebuilds each effect in the server player's m_21220_ collection with EXTENSION_DURATION added,
 * then reports how many were rebuilt, plays a sound and shows particles. execute is the only entry
 * point. It drops callers that are not a ServerPlayer and copies the effect collection. It then
 * replaces the effects one at a time. Only on a ServerLevel does it call generateBlessingParticles
 * once and then startFootstepAura. The aura uses its own thread only for timing, and each
 * generateFootstepAura pulse is posted through m_7654_().execute. The class keeps no state beyond
 * its two constants.
 */
package CydeRex.misttaczskills.skill.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * 圣罗的祝福技能
 * 功能：延长当前药水效果
 */
public class SaintRoseBlessingSkill {

    /**
     * Added to the m_19557_ value of each rebuilt effect, so an existing value of 200 becomes 300
     * in the new instance.
     */
    private static final int EXTENSION_DURATION = 100; // 延长的时间（刻）
    /**
     * With the 100 ms sleep this lasts about 6 seconds. A pulse fires on every fifth step (0, 5,
     * …, 55), so exactly 12 pulses are posted, 500 ms apart, the first one immediately.
     */
    private static final int FOOTSTEP_DURATION = 60; // 足迹光环循环次数（每次间隔100毫秒）

    /**
     * args is not read here. Callers that are not a ServerPlayer return at once with no message,
     * sound or particles.
     */
    public static void execute(Player player, Object... args) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }

        Level level = player.m_9236_();
        // A null level also ends the call before any effect is touched.
        if (level == null) return;

        Collection<MobEffectInstance> activeEffects = serverPlayer.m_21220_();
        // Counts only effects that were rebuilt and re-added without throwing, and it picks which
        // feedback message is sent.
        int extendedCount = 0;

        if (!activeEffects.isEmpty()) {
            // 遍历所有当前效果并延长持续时间
            List<MobEffectInstance> effectsToProcess = new ArrayList<>(activeEffects);

            // The loop walks a snapshot, so the remove and add calls inside it do not change the
            // sequence being iterated.
            for (MobEffectInstance effect : effectsToProcess) {
                try {
                    // An entry whose m_19544_ fails the m_21023_ check is skipped and not counted.
                    if (!serverPlayer.m_21023_(effect.m_19544_())) continue;

                    // 创建延长后的效果
                    MobEffectInstance extendedEffect = new MobEffectInstance(
                            effect.m_19544_(),
                            effect.m_19557_() + EXTENSION_DURATION,
                            effect.m_19564_(),
                            effect.m_19571_(),
                            effect.m_19572_(),
                            effect.m_19575_()
                    );

                    // 移除原效果并添加延长后的效果
                    serverPlayer.m_21195_(effect.m_19544_());
                    // The old entry for this m_19544_ is removed before the rebuilt one is added.
                    // The rebuilt instance is identical except for its larger second constructor
                    // argument, and it takes the old entry's place.
                    serverPlayer.m_7292_(extendedEffect);

                    // Reached only after both the remove and the add returned without an
                    // exception.
                    extendedCount++;

                } catch (Exception e) {
                    // An exception on one effect skips only that effect, leaving it uncounted, and
                    // the rest of the snapshot is still processed.
                    continue;
                }
            }
        }

        // 反馈消息
        if (extendedCount > 0) {
            // The count goes in through %d, so three rebuilt effects produce a message containing
            // 3.
            serverPlayer.m_5661_(Component.m_237113_(
                    String.format("§d🌸 §e§l圣罗的祝福 §d🌸 §a延长了 %d 个药水效果！", extendedCount)), true);
        } else {
            // Reached both when the collection was empty and when every entry was skipped or
            // threw, so this text can appear even though the player had effects.
            serverPlayer.m_5661_(Component.m_237113_(
                    "§d🌸 §e§l圣罗的祝福 §d🌸 §7(当前没有药水效果)"), true);
        }

        // 播放音效
        level.m_5594_(null, serverPlayer.m_20183_(),
                SoundEvents.f_12275_, SoundSource.PLAYERS,
                0.8f, 1.5f);

        // Particles and the aura need a ServerLevel. On any other Level only the message and the
        // sound happen.
        if (level instanceof ServerLevel serverLevel) {
            generateBlessingParticles(serverLevel, serverPlayer);
            startFootstepAura(serverLevel, serverPlayer);
        }
    }

    /**
     * 开始足迹光环效果
     */
    private static void startFootstepAura(ServerLevel serverLevel, ServerPlayer player) {
        // Runs on a separate thread for its timing; each aura pulse is handed to the server thread.
        new Thread(() -> {
            try {
                // The counter counts 100 ms sleeps, not game ticks.
                for (int tick = 0; tick < FOOTSTEP_DURATION; tick++) {
                    if (tick % 5 == 0) {
                        serverLevel.m_7654_().execute(() -> generateFootstepAura(serverLevel, player));
                    }
                    // An interrupt during a sleep ends the loop early and the exception is
                    // swallowed, so the remaining pulses are simply not posted.
                    Thread.sleep(100);
                }
            } catch (InterruptedException ignored) {
            }
        }).start();
    }

    /**
     * 生成玩家脚下的足迹光环
     */
    private static void generateFootstepAura(ServerLevel serverLevel, ServerPlayer player) {
        // The position is read when the pulse runs, so each pulse is drawn around wherever the
        // player stands at that moment.
        Vec3 playerPos = player.m_20182_();

        // A ring of 16 points 22.5 degrees apart, each at a jittered radius of 0.8 to 1.2. For i =
        // 4 the angle is π/2, so offsetX is about 0 and offsetZ equals the radius.
        for (int i = 0; i < 16; i++) {
            double angle = (2 * Math.PI * i) / 16;
            double radius = 0.8 + (ThreadLocalRandom.current().nextDouble() * 0.4);
            double offsetX = Math.cos(angle) * radius;
            double offsetZ = Math.sin(angle) * radius;

            serverLevel.m_8767_(
                    ParticleTypes.f_276452_,
                    playerPos.f_82479_ + offsetX,
                    playerPos.f_82480_ + 0.1,
                    playerPos.f_82481_ + offsetZ,
                    1, 0, 0, 0, 0
            );
        }

        // Eight points with a uniform angle and a uniform radius from 0 to 1, which clusters them
        // towards the centre instead of spreading them evenly over the disc.
        for (int i = 0; i < 8; i++) {
            double angle = ThreadLocalRandom.current().nextDouble() * 2 * Math.PI;
            double radius = ThreadLocalRandom.current().nextDouble() * 1.0;
            double offsetX = Math.cos(angle) * radius;
            double offsetZ = Math.sin(angle) * radius;

            serverLevel.m_8767_(
                    ParticleTypes.f_123810_,
                    playerPos.f_82479_ + offsetX,
                    playerPos.f_82480_ + 0.05,
                    playerPos.f_82481_ + offsetZ,
                    1, 0, 0, 0, 0
            );
        }

        // A spiral whose angle grows 0.5 rad per step plus up to 0.3 of jitter, while the radius
        // grows 0.05 per step. It runs from 0.6 at i = 0 to 1.15 at i = 11, near 5.5 rad.
        for (int i = 0; i < 12; i++) {
            double angle = (i * 0.5) + (ThreadLocalRandom.current().nextDouble() * 0.3);
            double radius = 0.6 + (i * 0.05);
            double offsetX = Math.cos(angle) * radius;
            double offsetZ = Math.sin(angle) * radius;

            serverLevel.m_8767_(
                    ParticleTypes.f_123809_,
                    playerPos.f_82479_ + offsetX,
                    playerPos.f_82480_ + 0.08,
                    playerPos.f_82481_ + offsetZ,
                    1, 0, 0, 0, 0
            );
        }

        // Four points in a 1.5 by 1.5 square centred on the player, each offset between -0.75 and
        // 0.75.
        for (int i = 0; i < 4; i++) {
            double offsetX = (ThreadLocalRandom.current().nextDouble() - 0.5) * 1.5;
            double offsetZ = (ThreadLocalRandom.current().nextDouble() - 0.5) * 1.5;

            serverLevel.m_8767_(
                    ParticleTypes.f_123750_,
                    playerPos.f_82479_ + offsetX,
                    playerPos.f_82480_ + 0.12,
                    playerPos.f_82481_ + offsetZ,
                    1, 0, 0, 0, 0
            );
        }
    }

    /**
     * 生成祝福特效粒子
     */
    private static void generateBlessingParticles(ServerLevel serverLevel, ServerPlayer player) {
        // Every offset in this method is measured from a centre raised by half of m_20206_ above
        // the m_20182_ position.
        Vec3 playerPos = player.m_20182_().m_82520_(0, player.m_20206_() * 0.5, 0);

        // 24 points 15 degrees apart on a fixed ring of radius 2.0 at the centre's height.
        for (int i = 0; i < 24; i++) {
            double angle = (2 * Math.PI * i) / 24;
            double radius = 2.0;
            double offsetX = Math.cos(angle) * radius;
            double offsetZ = Math.sin(angle) * radius;

            serverLevel.m_8767_(
                    ParticleTypes.f_276452_,
                    playerPos.f_82479_ + offsetX,
                    playerPos.f_82480_,
                    playerPos.f_82481_ + offsetZ,
                    2, 0, 0.3, 0, 0.1
            );
        }

        // 20 points in a box spanning ±1.5 on x and z and from 0 to 3 above the centre.
        for (int i = 0; i < 20; i++) {
            double offsetX = (ThreadLocalRandom.current().nextDouble() - 0.5) * 3.0;
            double offsetY = ThreadLocalRandom.current().nextDouble() * 3.0;
            double offsetZ = (ThreadLocalRandom.current().nextDouble() - 0.5) * 3.0;

            serverLevel.m_8767_(
                    ParticleTypes.f_123810_,
                    playerPos.f_82479_ + offsetX,
                    playerPos.f_82480_ + offsetY,
                    playerPos.f_82481_ + offsetZ,
                    1, 0, 0.1, 0, 0
            );
        }

        // A rising spiral: the angle grows 0.3 rad per step plus up to 0.2 of jitter, the radius
        // is 1.2 + 0.02i and the height is 0.1i. So i = 29 sits about 1.78 out and 2.9 up.
        for (int i = 0; i < 30; i++) {
            double angle = (i * 0.3) + (ThreadLocalRandom.current().nextDouble() * 0.2);
            double radius = 1.2 + (i * 0.02);
            double height = i * 0.1;
            double offsetX = Math.cos(angle) * radius;
            double offsetZ = Math.sin(angle) * radius;
            double offsetY = height;

            serverLevel.m_8767_(
                    ParticleTypes.f_123809_,
                    playerPos.f_82479_ + offsetX,
                    playerPos.f_82480_ + offsetY,
                    playerPos.f_82481_ + offsetZ,
                    1, 0, 0.05, 0, 0.02
            );
        }

        // 16 points at a random angle, a radius of 0.8 to 2.3 and a height within ±1.25 of the
        // centre.
        for (int i = 0; i < 16; i++) {
            double angle = ThreadLocalRandom.current().nextDouble() * 2 * Math.PI;
            double radius = 0.8 + (ThreadLocalRandom.current().nextDouble() * 1.5);
            double height = (ThreadLocalRandom.current().nextDouble() - 0.5) * 2.5;
            double offsetX = Math.cos(angle) * radius;
            double offsetZ = Math.sin(angle) * radius;
            double offsetY = height;

            serverLevel.m_8767_(
                    ParticleTypes.f_123815_,
                    playerPos.f_82479_ + offsetX,
                    playerPos.f_82480_ + offsetY,
                    playerPos.f_82481_ + offsetZ,
                    1, 0, 0.1, 0, 0.05
            );
        }

        // A single call placed exactly at the centre, with no computed offset.
        serverLevel.m_8767_(
                ParticleTypes.f_123767_,
                playerPos.f_82479_, playerPos.f_82480_, playerPos.f_82481_,
                10, 0.4, 0.6, 0.4, 0.15
        );

        // Eight points in a box spanning ±1.0 horizontally and from 0 to 2 above the centre.
        for (int i = 0; i < 8; i++) {
            double offsetX = (ThreadLocalRandom.current().nextDouble() - 0.5) * 2.0;
            double offsetY = ThreadLocalRandom.current().nextDouble() * 2.0;
            double offsetZ = (ThreadLocalRandom.current().nextDouble() - 0.5) * 2.0;

            serverLevel.m_8767_(
                    ParticleTypes.f_123750_,
                    playerPos.f_82479_ + offsetX,
                    playerPos.f_82480_ + offsetY,
                    playerPos.f_82481_ + offsetZ,
                    1, 0, 0.1, 0, 0
            );
        }
    }
}

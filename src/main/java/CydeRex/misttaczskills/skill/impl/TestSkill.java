/*
 * Runs a demonstration skill that branches on whether SkillUtils.getSmartTarget returns a
 * LivingEntity. With a target on a ServerLevel, it applies MobEffects.f_19619_ to the target, and
 * also to enemies within 5.0 of it when SkillUtils.isHitBasedTrigger(args) holds. Without a target
 * it only shows particles around the player. Either way executeCommonEffects then plays a sound
 * and applies MobEffects.f_19621_ to the player. When args is non-empty, debugSkillExecution sends
 * chat lines on the trigger, target, arguments and nearby enemy count. The args array is passed
 * unchanged to every SkillUtils call, and the class keeps no state.
 */
package CydeRex.misttaczskills.skill.impl;

import CydeRex.misttaczskills.skill.SkillUtils;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * 测试技能 - 演示智能目标选择和命中类触发器
 */
public class TestSkill {

    /**
     * Only ServerPlayer callers go on, and args is forwarded as it stands to SkillUtils.
     */
    public static void execute(Player player, Object... args) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }

        Level level = player.m_9236_();
        // A null level returns before any target lookup.
        if (level == null) return;

        // 智能获取目标
        LivingEntity target = SkillUtils.getSmartTarget(serverPlayer, args);

        // The two branches are exclusive, but both send the same success text.
        if (target != null) {
            // 如果有目标，执行针对目标的效果
            executeTargetedEffect(serverPlayer, target, args);
        } else {
            // 如果没有目标，执行通用效果
            executeGeneralEffect(serverPlayer, args);
        }

        // 执行通用效果
        executeCommonEffects(serverPlayer, level);

        // 调试信息
        if (args.length > 0) {
            // Debug output needs at least one argument, so a call with empty args sends none of
            // these chat lines.
            debugSkillExecution(serverPlayer, target, args);
        }
    }

    /**
     * 执行针对目标的特定效果
     */
    private static void executeTargetedEffect(ServerPlayer player, LivingEntity target, Object... args) {
        // The player's level, not the target's, decides whether the particles and effects run.
        Level level = player.m_9236_();

        // 检查是否为命中类触发器
        boolean isHitBased = SkillUtils.isHitBasedTrigger(args);

        // 发送消息
        player.m_5661_(
                Component.m_237113_("§a⭐ §l测试技能触发成功！ §a⭐"),
                true
        );

        // 生成针对目标的特效
        if (level instanceof ServerLevel serverLevel) {
            // 在目标周围生成特效
            generateTargetedParticles(serverLevel, target);

            // 给目标施加效果
            target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 100, 0, false, false));

            // 如果是命中类触发器，连锁影响目标周围的敌人
            if (isHitBased) {
                // 寻找周围的敌人
                List<LivingEntity> nearbyEnemies = SkillUtils.findNearbyEnemies(target, 5.0, player);
                // Each nearby enemy gets 60 ticks of the same effect, against 100 for the main
                // target, plus the same particles around it.
                for (LivingEntity enemy : nearbyEnemies) {
                    enemy.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 60, 0, false, false));
                    generateTargetedParticles(serverLevel, enemy);
                }

                // The count adds 1 for the main target, so three nearby enemies produce 4.
                if (!nearbyEnemies.isEmpty()) {
                    player.m_213846_(
                            Component.m_237113_("§e连锁效果触发！影响了 " + (nearbyEnemies.size() + 1) + " 个目标")
                    );
                }
            }
        }
    }

    /**
     * 执行通用效果（没有目标时）
     */
    private static void executeGeneralEffect(ServerPlayer player, Object... args) {
        // The text matches the targeted branch, so the message alone does not tell the player
        // which branch ran.
        player.m_5661_(
                Component.m_237113_("§a⭐ §l测试技能触发成功！ §a⭐"),
                true
        );

        // 玩家周围生成特效
        Level level = player.m_9236_();
        // Without a ServerLevel this branch does nothing beyond the message.
        if (level instanceof ServerLevel serverLevel) {
            generatePlayerEffects(serverLevel, player);
        }
    }

    /**
     * 执行通用效果（有无目标都执行）
     */
    private static void executeCommonEffects(ServerPlayer player, Level level) {
        // 播放音效
        level.m_5594_(null, player.m_20183_(),
                SoundEvents.f_11871_, SoundSource.PLAYERS,
                1.0f, 1.0f);

        // 给玩家短暂的增益效果
        player.m_7292_(new MobEffectInstance(MobEffects.f_19621_, 200, 0, false, false));
    }

    /**
     * 生成针对目标的粒子效果
     */
    private static void generateTargetedParticles(ServerLevel serverLevel, LivingEntity target) {
        // The centre sits half of m_20206_ above the target's m_20182_ position, and every offset
        // below is measured from it.
        Vec3 targetPos = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);

        // 环形特效
        for (int i = 0; i < 15; i++) {
            // 15 points 24 degrees apart on a ring of radius 1.5.
            double angle = (2 * Math.PI * i) / 15;
            double radius = 1.5;
            double offsetX = Math.cos(angle) * radius;
            double offsetZ = Math.sin(angle) * radius;

            serverLevel.m_8767_(
                    ParticleTypes.f_123809_,
                    targetPos.f_82479_ + offsetX,
                    targetPos.f_82480_,
                    targetPos.f_82481_ + offsetZ,
                    2,
                    0, 0.2, 0, 0.1
            );
        }

        // 目标身上随机分布的特效
        for (int i = 0; i < 10; i++) {
            // (r - 0.5) * w * 2 spans -w to w, so with an m_20205_ of 0.6 the x and z offsets fall
            // between -0.6 and 0.6. The y offset runs from 0 up to m_20206_ above the centre.
            double offsetX = (ThreadLocalRandom.current().nextDouble() - 0.5) * target.m_20205_() * 2;
            double offsetY = ThreadLocalRandom.current().nextDouble() * target.m_20206_();
            double offsetZ = (ThreadLocalRandom.current().nextDouble() - 0.5) * target.m_20205_() * 2;

            serverLevel.m_8767_(
                    ParticleTypes.f_123748_,
                    targetPos.f_82479_ + offsetX,
                    targetPos.f_82480_ + offsetY,
                    targetPos.f_82481_ + offsetZ,
                    1,
                    0, 0, 0, 0
            );
        }

        // 上升的粒子柱
        for (int i = 0; i < 20; i++) {
            // A column of 20 points up to 3 above the centre, within ±0.25 horizontally.
            double height = ThreadLocalRandom.current().nextDouble() * 3.0;
            serverLevel.m_8767_(
                    ParticleTypes.f_123810_,
                    targetPos.f_82479_ + (ThreadLocalRandom.current().nextDouble() - 0.5) * 0.5,
                    targetPos.f_82480_ + height,
                    targetPos.f_82481_ + (ThreadLocalRandom.current().nextDouble() - 0.5) * 0.5,
                    1,
                    0, 0.1, 0, 0.05
            );
        }
    }

    /**
     * 生成玩家周围的特效
     */
    private static void generatePlayerEffects(ServerLevel serverLevel, ServerPlayer player) {
        // The centre is raised by half of m_20206_, as in the targeted version.
        Vec3 playerPos = player.m_20182_().m_82520_(0, player.m_20206_() * 0.5, 0);

        // 随机散布的能量粒子
        for (int i = 0; i < 30; i++) {
            // 30 points in a band 1 to 3 from the centre, within ±1.5 of its height.
            double angle = ThreadLocalRandom.current().nextDouble() * 2 * Math.PI;
            double radius = 1.0 + ThreadLocalRandom.current().nextDouble() * 2.0;
            double height = (ThreadLocalRandom.current().nextDouble() - 0.5) * 3.0;
            double offsetX = Math.cos(angle) * radius;
            double offsetZ = Math.sin(angle) * radius;
            double offsetY = height;

            serverLevel.m_8767_(
                    ParticleTypes.f_123809_,
                    playerPos.f_82479_ + offsetX,
                    playerPos.f_82480_ + offsetY,
                    playerPos.f_82481_ + offsetZ,
                    1,
                    0, 0.1, 0, 0
            );
        }

        // 螺旋升天效果
        for (int i = 0; i < 25; i++) {
            // A spiral with radius 0.5 + 0.05i and height 0.1i, so i = 24 sits 1.7 out and 2.4 up.
            double angle = (i * 0.5) + (ThreadLocalRandom.current().nextDouble() * 0.3);
            double radius = 0.5 + (i * 0.05);
            double height = i * 0.1;
            double offsetX = Math.cos(angle) * radius;
            double offsetZ = Math.sin(angle) * radius;
            double offsetY = height;

            serverLevel.m_8767_(
                    ParticleTypes.f_123748_,
                    playerPos.f_82479_ + offsetX,
                    playerPos.f_82480_ + offsetY,
                    playerPos.f_82481_ + offsetZ,
                    1,
                    0, 0.05, 0, 0.02
            );
        }
    }

    /**
     * 调试信息
     */
    private static void debugSkillExecution(ServerPlayer player, LivingEntity target, Object... args) {
        // getTriggerDescription supplies the text, and this method only prefixes and sends it.
        String triggerInfo = SkillUtils.getTriggerDescription(args);
        player.m_213846_(
                Component.m_237113_("§7触发信息: " + triggerInfo)
        );

        // 显示目标信息
        if (target != null) {
            // The distance is formatted to one decimal with String.format, so 3.46 shows as 3.5,
            // with the decimal separator taken from the default locale.
            player.m_213846_(
                    Component.m_237113_("§7选择目标: " + target.m_7755_().getString() +
                            " (距离: " + String.format("%.1f", player.m_20270_(target)) + "格)")
            );

            // 显示是否为命中类触发
            boolean isHitBased = SkillUtils.isHitBasedTrigger(args);
            // Checked again from args because the caller does not pass on the earlier result.
            player.m_213846_(
                    Component.m_237113_("§7触发器类型: " + (isHitBased ? "命中类触发器" : "非命中类触发器"))
            );
        } else {
            player.m_213846_(
                    Component.m_237113_("§7无可用目标")
            );
        }

        // 显示具体参数
        if (args.length > 0) {
            // Arguments are joined with comma separators. A LivingEntity shows as 实体[name] from
            // m_7755_, and anything else through toString.
            StringBuilder message = new StringBuilder("§7参数详情: ");
            for (int i = 0; i < args.length; i++) {
                if (i > 0) message.append(", ");
                Object arg = args[i];
                if (arg instanceof LivingEntity entity) {
                    message.append("实体[").append(entity.m_7755_().getString()).append("]");
                } else {
                    message.append(arg.toString());
                }
            }
            player.m_213846_(Component.m_237113_(message.toString()));
        }

        // 显示周围实体信息
        List<LivingEntity> nearbyEnemies = SkillUtils.findNearbyEnemies(player, 10.0, player);
        // Counted with the player as both the centre and the third argument at radius 10.0, twice
        // the chain radius used in executeTargetedEffect.
        player.m_213846_(
                Component.m_237113_("§7周围敌人数量: " + nearbyEnemies.size())
        );
    }
}

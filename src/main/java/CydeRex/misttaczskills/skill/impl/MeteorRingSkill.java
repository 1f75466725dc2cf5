/*
 * Runs a timed area skill for a server-side player. Casting shows a message, plays a sound and, on
 * a ServerLevel, stores a ring state under the player's UUID in one shared static map. Each call
 * to updateMeteorRingStates advances every stored state by one tick: it spawns particles on every
 * 2nd tick and damages nearby living entities on every 10th. At tick 200 it plays the closing
 * effects and removes the state. The ring stays anchored where the caster stood when casting, even
 * if the caster then moves.
 */
package CydeRex.misttaczskills.skill.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 陨环降临技能实现
 * 在玩家上空生成一圈陨环，持续对范围内实体造成伤害，离中心越近伤害越高
 */
public class MeteorRingSkill {

    // 技能参数
    private static final int DURATION_TICKS = 200; // 10秒持续时间
    private static final double HALO_HEIGHT = 25.0; // 光环高度
    private static final double HALO_RADIUS = 8.0; // 光环半径
    /**
     * The damage query uses a square box with this half-width, so its corners reach about 21.2
     * blocks out horizontally, while falloff divides the straight-line distance by this value.
     */
    private static final double IMPACT_RADIUS = 15.0; // 伤害区域
    /**
     * Scaled by distance before the int cast: 25 at the center, 12 at 7.5 blocks, and never below
     * 2 because the multiplier is floored at 0.1.
     */
    private static final int DAMAGE_PER_TICK = 25; // 每次伤害的基础值
    private static final int PARTICLE_INTERVAL = 2; // 粒子效果间隔
    
    // 存储所有陨环状态
    private static final Map<UUID, MeteorRingState> meteorRingStates = new HashMap<>();

    /**
     * 陨环状态类
     */
    private static class MeteorRingState {
        /**
         * Kept so the caster is skipped when damage is applied and so the closing sound and
         * message reach the caster wherever they are by then.
         */
        final ServerPlayer player;
        final ServerLevel serverLevel;
        /**
         * Copied once at cast time; every particle and damage position is measured from this
         * point.
         */
        final Vec3 centerPos;
        /**
         * Counts the update calls this state has received and drives the particle, damage and end
         * checks.
         */
        int tickCount;
        boolean isActive;

        MeteorRingState(ServerPlayer player, ServerLevel serverLevel, Vec3 centerPos) {
            this.player = player;
            this.serverLevel = serverLevel;
            this.centerPos = centerPos;
            this.tickCount = 0;
            this.isActive = true;
        }
    }

    /**
     * 执行陨环降临技能
     */
    public static void execute(Player player, Object... args) {
        // Non-server players return here, so client-side calls do nothing.
        if (!(player instanceof ServerPlayer serverPlayer)) return;
        
        Level level = player.m_9236_();
        if (level == null) return;
        
        // 显示技能释放提示
        serverPlayer.m_5661_(
                Component.m_237113_("§6⚡ §l陨环降临！ §6⚡"), 
                true
        );
        
        // 播放技能音效
        level.m_5594_(null, serverPlayer.m_20183_(),
                SoundEvents.f_12090_,
                SoundSource.WEATHER, 1.0F, 0.6F);
        
        // 开始陨环效果
        if (level instanceof ServerLevel serverLevel) {
            // For a level that is not a ServerLevel, the cast only shows the message and plays the
            // sound, and no ring starts.
            startMeteorRing(serverLevel, serverPlayer);
        }
    }

    /**
     * 开始陨环效果
     */
    private static void startMeteorRing(ServerLevel serverLevel, ServerPlayer player) {
        Vec3 centerPos = player.m_20182_();
        
        // 创建陨环状态
        MeteorRingState state = new MeteorRingState(player, serverLevel, centerPos);
        // A second cast by the same player replaces the earlier state in the map, and the old ring
        // never reaches finishMeteorRing.
        meteorRingStates.put(player.m_20148_(), state);
        
        // 播放陨环开始音效
        serverLevel.m_5594_(null, player.m_20183_(), 
                SoundEvents.f_215771_, SoundSource.HOSTILE, 0.8F, 1.2F);
        
        // 生成光环效果
        generateInitialHaloEffect(serverLevel, centerPos);
    }

    /**
     * 生成初始光环效果
     */
    private static void generateInitialHaloEffect(ServerLevel serverLevel, Vec3 centerPos) {
        // 在光环位置生成粒子
        for (int i = 0; i < 360; i += 10) { // 每10度生成一个粒子点
            // 36 points spaced 10 degrees apart form a circle of radius 8 at a height of 25 above
            // the center.
            double angle = Math.toRadians(i);
            double x = centerPos.f_82479_ + Math.cos(angle) * HALO_RADIUS;
            double z = centerPos.f_82481_ + Math.sin(angle) * HALO_RADIUS;
            double y = centerPos.f_82480_ + HALO_HEIGHT;
            
            Vec3 haloPos = new Vec3(x, y, z);
            
            // 生成光环粒子
            serverLevel.m_8767_(ParticleTypes.f_123815_,
                    haloPos.f_82479_, haloPos.f_82480_, haloPos.f_82481_,
                    1, 0.2, 0.2, 0.2, 0.0);
            
            serverLevel.m_8767_(ParticleTypes.f_123810_,
                    haloPos.f_82479_, haloPos.f_82480_, haloPos.f_82481_,
                    1, 0.1, 0.1, 0.1, 0.0);
        }
    }

    /**
     * 更新陨环状态，每tick调用一次
     */
    public static void updateMeteorRingStates() {
        // Keys are gathered here and removed after the loop, because removing from a HashMap while
        // iterating its entry set would throw ConcurrentModificationException.
        List<UUID> toRemove = new ArrayList<>();
        
        for (Map.Entry<UUID, MeteorRingState> entry : meteorRingStates.entrySet()) {
            MeteorRingState state = entry.getValue();
            
            // A state whose isActive is false is dropped without being advanced.
            if (!state.isActive) {
                toRemove.add(entry.getKey());
                continue;
            }
            
            // Incremented before the checks, so the first call counts as tick 1 and the first
            // damage round happens on call 10.
            state.tickCount++;
            
            // 生成陨环效果
            if (state.tickCount % PARTICLE_INTERVAL == 0) {
                generateContinuousEffects(state);
            }
            
            // 持续伤害
            if (state.tickCount % 10 == 0) {
                // On tick 200 this round runs before finishMeteorRing, so the last damage comes in
                // the same tick as the closing effects.
                damageEntitiesInRange(state);
            }
            
            // 检查是否结束
            if (state.tickCount >= DURATION_TICKS) {
                finishMeteorRing(state);
                toRemove.add(entry.getKey());
            }
        }
        
        // 清理已结束的状态
        for (UUID uuid : toRemove) {
            // Clears both finished states and states that were already inactive.
            meteorRingStates.remove(uuid);
        }
    }

    /**
     * 生成连续陨环效果
     */
    private static void generateContinuousEffects(MeteorRingState state) {
        Vec3 centerPos = state.centerPos;
        ThreadLocalRandom random = ThreadLocalRandom.current();
        
        // 生成光环粒子（动态效果）
        for (int i = 0; i < 8; i++) {
            double angle = random.nextDouble() * 2 * Math.PI;
            // Jitters the radius by up to ±1, so these points fall between 7 and 9 blocks from the
            // center; the height gets the same ±1 spread.
            double radius = HALO_RADIUS + (random.nextDouble() - 0.5) * 2;
            double x = centerPos.f_82479_ + Math.cos(angle) * radius;
            double z = centerPos.f_82481_ + Math.sin(angle) * radius;
            double y = centerPos.f_82480_ + HALO_HEIGHT + (random.nextDouble() - 0.5) * 2;
            
            Vec3 haloPos = new Vec3(x, y, z);
            
            // 生成光环粒子
            state.serverLevel.m_8767_(ParticleTypes.f_123815_,
                    haloPos.f_82479_, haloPos.f_82480_, haloPos.f_82481_,
                    1, 0.1, 0.1, 0.1, 0.0);
        }
        
        // 生成陨石雨效果
        for (int i = 0; i < 12; i++) {
            // 随机位置生成陨石
            double angle = random.nextDouble() * 2 * Math.PI;
            // Drawing the radius uniformly from 0 to 15 packs more points near the center than at
            // the rim.
            double radius = random.nextDouble() * IMPACT_RADIUS;
            double x = centerPos.f_82479_ + Math.cos(angle) * radius;
            double z = centerPos.f_82481_ + Math.sin(angle) * radius;
            
            // 从高空落下的陨石轨迹
            double startY = centerPos.f_82480_ + HALO_HEIGHT;
            double endY = centerPos.f_82480_ + 2; // 落到较低位置
            
            // 生成陨石轨迹粒子
            for (int j = 0; j < 5; j++) {
                // j runs from 0 to 4, so progress takes the values 0, 0.25, 0.5, 0.75 and 1, which
                // places five points from y+25 down to y+2, 5.75 blocks apart.
                double progress = j / 4.0;
                double currentY = startY - (progress * (startY - endY));
                
                Vec3 particlePos = new Vec3(x, currentY, z);
                
                state.serverLevel.m_8767_(ParticleTypes.f_123810_,
                        particlePos.f_82479_, particlePos.f_82480_, particlePos.f_82481_,
                        1, 0.05, 0.05, 0.05, 0.0);
                
                // 随机生成附加粒子
                if (random.nextDouble() < 0.3) {
                    state.serverLevel.m_8767_(ParticleTypes.f_123815_,
                            particlePos.f_82479_, particlePos.f_82480_, particlePos.f_82481_,
                            1, 0.02, 0.02, 0.02, 0.0);
                }
            }
        }
        
        // 生成地面冲击效果
        for (int i = 0; i < 8; i++) {
            double angle = random.nextDouble() * 2 * Math.PI;
            double radius = random.nextDouble() * IMPACT_RADIUS;
            double x = centerPos.f_82479_ + Math.cos(angle) * radius;
            double z = centerPos.f_82481_ + Math.sin(angle) * radius;
            // Ground hits sit half a block above the center's height and do not follow the
            // terrain.
            double y = centerPos.f_82480_ + 0.5;
            
            Vec3 groundPos = new Vec3(x, y, z);
            
            // 生成地面冲击粒子
            state.serverLevel.m_8767_(ParticleTypes.f_123815_,
                    groundPos.f_82479_, groundPos.f_82480_, groundPos.f_82481_,
                    1, 0.1, 0.0, 0.1, 0.0);
            
            // 随机生成附加粒子
            if (random.nextDouble() < 0.2) {
                state.serverLevel.m_8767_(ParticleTypes.f_123810_,
                        groundPos.f_82479_, groundPos.f_82480_ + 0.5, groundPos.f_82481_,
                        1, 0.05, 0.05, 0.05, 0.0);
            }
        }
    }

    /**
     * 对范围内的实体造成伤害
     */
    private static void damageEntitiesInRange(MeteorRingState state) {
        // Entities are taken from a box from 2 below the center up to HALO_HEIGHT above it.
        Vec3 centerPos = state.centerPos;
        ServerLevel serverLevel = state.serverLevel;
        ServerPlayer player = state.player;
        
        // 创建伤害范围框
        AABB damageBox = new AABB(
                centerPos.f_82479_ - IMPACT_RADIUS, centerPos.f_82480_ - 2, centerPos.f_82481_ - IMPACT_RADIUS,
                centerPos.f_82479_ + IMPACT_RADIUS, centerPos.f_82480_ + HALO_HEIGHT, centerPos.f_82481_ + IMPACT_RADIUS
        );
        
        // 获取范围内的实体
        List<Entity> entities = serverLevel.m_45933_(null, damageBox);
        
        // Only living entities are damaged, and the caster is excluded by reference.
        for (Entity entity : entities) {
            if (entity instanceof LivingEntity livingEntity && entity != player) {
                // 计算距离衰减
                double distance = entity.m_20182_().m_82554_(centerPos);
                // Distance is measured in 3D, so height counts too. An entity 10 blocks out gets 1
                // - 10/15 ≈ 0.33, or 8 damage. Anything at 13.5 blocks or more, including box
                // corners and entities high up, hits the 0.1 floor and gets 2.
                double damageMultiplier = Math.max(0.1, 1.0 - (distance / IMPACT_RADIUS));
                // The cast truncates toward zero, so 25 × 0.5 = 12.5 becomes 12.
                int finalDamage = (int) (DAMAGE_PER_TICK * damageMultiplier);
                
                if (finalDamage > 0) {
                    // 造成伤害
                    livingEntity.m_6469_(serverLevel.m_269111_().m_269548_(), finalDamage);
                    
                    // 生成伤害粒子效果
                    generateHitEffect(serverLevel, entity.m_20182_());
                }
            }
        }
    }

    /**
     * 生成命中效果
     */
    private static void generateHitEffect(ServerLevel serverLevel, Vec3 hitPos) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        
        // 生成命中粒子
        for (int i = 0; i < 5; i++) {
            // Offsets spread hit particles ±1 horizontally and 0 to 2 upward from the entity's
            // position.
            double offsetX = (random.nextDouble() - 0.5) * 2;
            double offsetY = random.nextDouble() * 2;
            double offsetZ = (random.nextDouble() - 0.5) * 2;
            
            Vec3 particlePos = new Vec3(
                    hitPos.f_82479_ + offsetX,
                    hitPos.f_82480_ + offsetY,
                    hitPos.f_82481_ + offsetZ
            );
            
            serverLevel.m_8767_(ParticleTypes.f_123815_,
                    particlePos.f_82479_, particlePos.f_82480_, particlePos.f_82481_,
                    1, 0.1, 0.1, 0.1, 0.0);
        }
    }

    /**
     * 结束陨环效果
     */
    private static void finishMeteorRing(MeteorRingState state) {
        // Marks the state finished; the caller in updateMeteorRingStates also queues it for
        // removal in the same pass.
        state.isActive = false;
        
        // 播放结束音效
        state.serverLevel.m_5594_(null, state.player.m_20183_(), 
                SoundEvents.f_215771_, SoundSource.HOSTILE, 0.6F, 0.8F);
        
        // 生成最终爆炸效果
        generateFinalExplosion(state.serverLevel, state.centerPos);
        
        // 发送结束消息
        state.player.m_5661_(
                Component.m_237113_("§6⚡ §l陨环消散！ §6⚡"), 
                true
        );
    }

    /**
     * 生成最终爆炸效果
     */
    private static void generateFinalExplosion(ServerLevel serverLevel, Vec3 centerPos) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        
        // 生成最终爆炸粒子
        for (int i = 0; i < 50; i++) {
            // 50 points fill a cylinder of radius 15 and height 25 above the center.
            double angle = random.nextDouble() * 2 * Math.PI;
            double radius = random.nextDouble() * IMPACT_RADIUS;
            double x = centerPos.f_82479_ + Math.cos(angle) * radius;
            double z = centerPos.f_82481_ + Math.sin(angle) * radius;
            double y = centerPos.f_82480_ + random.nextDouble() * HALO_HEIGHT;
            
            Vec3 particlePos = new Vec3(x, y, z);
            
            serverLevel.m_8767_(ParticleTypes.f_123815_,
                    particlePos.f_82479_, particlePos.f_82480_, particlePos.f_82481_,
                    1, 0.2, 0.2, 0.2, 0.0);
        }
        
        // 生成地面爆炸效果
        for (int i = 0; i < 20; i++) {
            // 20 more points lie flat one block above the center's height.
            double angle = random.nextDouble() * 2 * Math.PI;
            double radius = random.nextDouble() * IMPACT_RADIUS;
            double x = centerPos.f_82479_ + Math.cos(angle) * radius;
            double z = centerPos.f_82481_ + Math.sin(angle) * radius;
            double y = centerPos.f_82480_ + 1;
            
            Vec3 particlePos = new Vec3(x, y, z);
            
            serverLevel.m_8767_(ParticleTypes.f_123810_,
                    particlePos.f_82479_, particlePos.f_82480_, particlePos.f_82481_,
                    1, 0.1, 0.1, 0.1, 0.0);
        }
    }

    /**
     * 清理所有陨环状态
     */
    public static void clearAllStates() {
        // Drops every state without running finishMeteorRing, so no closing sound, particles or
        // message are sent.
        meteorRingStates.clear();
    }
}

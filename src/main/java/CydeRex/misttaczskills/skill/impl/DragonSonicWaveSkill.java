/*
 * Runs a timed volley of paired sonic beams for one player at a time. execute announces the skill,
 * then registers per-player state in a static map keyed by UUID and fires the first shot at once.
 * updateSonicWaveStates must be called once per tick from elsewhere: it advances each state and
 * fires again every SHOT_INTERVAL_TICKS until TOTAL_SHOTS is reached, then the entry is removed.
 * Each shot places two halo points from the player's current position and look, draws particles,
 * and hits up to MAX_PENETRATION living entities along each line with decaying damage.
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 狩龙音波技能
 * 从双肩引出光晕，向前进行10发拟似音波攻击
 * 每次攻击造成贯穿伤害
 */
public class DragonSonicWaveSkill {

    /**
     * With the first shot fired immediately and nine more spaced 10 updates apart, the last shot
     * lands on the 90th update after triggering.
     */
    private static final int TOTAL_SHOTS = 10; // 总发射次数
    private static final int SHOT_INTERVAL_TICKS = 10; // 每次发射间隔
    /**
     * The nearest target on a line takes the full value. Later ones take DAMAGE_PER_SHOT times 0.7
     * to the power of their index, truncated to int, giving about 80, 56 and 39.
     */
    private static final int DAMAGE_PER_SHOT = 80; // 每次发射伤害
    /**
     * Each line ends at the halo point plus the look vector scaled by this value, so its real
     * length depends on that vector's length.
     */
    private static final double SONIC_RANGE = 30.0; // 音波射程
    /**
     * Drives both the particle jitter (±0.075 on each axis) and the hit search radius (three times
     * this, 1.5).
     */
    private static final double SONIC_WIDTH = 0.5; // 音波宽度
    private static final double HALO_DISTANCE = 2.0; // 光晕距离玩家的距离
    private static final double HALO_HEIGHT = 1.5; // 光晕高度
    /**
     * Each of the two lines picks its own nearest three, so one entity close to both lines can be
     * hit twice per shot.
     */
    private static final int MAX_PENETRATION = 3; // 最大穿透敌人数量
    private static final double DAMAGE_REDUCTION_PER_TARGET = 0.3; // 每穿透一个敌人伤害递减30%

    // 存储活跃的音波攻击状态
    private static final Map<UUID, SonicWaveState> sonicWaveStates = new HashMap<>();

    /**
     * 音波攻击状态
     */
    private static class SonicWaveState {
        /**
         * The player reference is kept so every update can check it and aim from its current
         * position and look.
         */
        final ServerPlayer player;
        final ServerLevel serverLevel;
        /**
         * shotCount includes the immediate first shot. tickCount counts updates since the last
         * shot.
         */
        int shotCount;
        int tickCount;

        SonicWaveState(ServerPlayer player, ServerLevel serverLevel) {
            this.player = player;
            this.serverLevel = serverLevel;
            this.shotCount = 0;
            this.tickCount = 0;
        }
    }

    /**
     * 执行狩龙音波技能
     * @param player 执行技能的玩家
     * @param args 触发参数
     */
    public static void execute(Player player, Object... args) {
        // 检查执行者是否为ServerPlayer
        if (!(player instanceof ServerPlayer serverPlayer)) {
            // Non-server players return before any message, sound or state is created.
            return;
        }

        // 获取玩家所在的世界
        ServerLevel serverLevel = serverPlayer.m_284548_();
        // Stops before any message or sound is played.
        if (serverLevel == null) {
            return;
        }

        // 播放技能触发消息
        serverPlayer.m_5661_(Component.m_237113_("§b✾ §l狩龙音波！ §b✾"), true);

        // 播放音波音效
        serverLevel.m_5594_(null, serverPlayer.m_20183_(),
                SoundEvents.f_215771_,
                SoundSource.HOSTILE, 0.6F, 1.0F);

        // 开始音波攻击序列
        startSonicWaveAttack(serverLevel, serverPlayer);
    }

    /**
     * 开始音波攻击序列
     */
    private static void startSonicWaveAttack(ServerLevel serverLevel, ServerPlayer player) {
        // The state is registered before the first shot because fireSonicWaveShot removes the map
        // entry once shotCount reaches TOTAL_SHOTS.
        SonicWaveState state = new SonicWaveState(player, serverLevel);
        sonicWaveStates.put(player.m_20148_(), state);

        // 立即开始第一次攻击
        fireSonicWaveShot(state);
    }

    /**
     * 发射音波攻击
     */
    private static void fireSonicWaveShot(SonicWaveState state) {
        // Position and look are read fresh on every shot, so later shots follow where the player
        // is currently aiming.
        ServerPlayer player = state.player;
        ServerLevel serverLevel = state.serverLevel;

        // 获取玩家朝向
        Vec3 playerPos = player.m_20182_();
        Vec3 playerLook = player.m_20154_();

        // 计算左右肩膀位置
        Vec3 rightHaloPos = calculateHaloPosition(playerPos, playerLook, true);
        Vec3 leftHaloPos = calculateHaloPosition(playerPos, playerLook, false);

        // 生成光晕效果
        generateHaloParticles(serverLevel, rightHaloPos, leftHaloPos);

        // 从光晕位置发射音波
        fireSonicWaveFromHalo(serverLevel, player, rightHaloPos, playerLook);
        // Both beams use the same direction, so they travel as two parallel lines.
        fireSonicWaveFromHalo(serverLevel, player, leftHaloPos, playerLook);

        // 更新计数
        state.shotCount++;

        // 检查是否完成所有发射
        if (state.shotCount >= TOTAL_SHOTS) {
            // 播放结束音效
            serverLevel.m_5594_(null, player.m_20183_(),
                    SoundEvents.f_215771_,
                    SoundSource.HOSTILE, 0.4F, 0.8F);

            // 移除状态
            sonicWaveStates.remove(player.m_20148_());
        }
    }

    /**
     * 更新所有音波攻击状态
     */
    public static void updateSonicWaveStates() {
        // Departed players are collected here and removed after the loop rather than during it.
        List<UUID> toRemove = new ArrayList<>();

        // 遍历副本，发射完成时会从映射中移除状态
        for (Map.Entry<UUID, SonicWaveState> entry : new ArrayList<>(sonicWaveStates.entrySet())) {
            // Iterating a copy matters because fireSonicWaveShot can remove entries mid-loop, and
            // iterating the live HashMap would then throw ConcurrentModificationException.
            SonicWaveState state = entry.getValue();

            // 如果玩家不存在或死亡，移除状态
            if (!state.player.m_6084_() || state.player.m_213877_()) {
                // A state dropped here skips its remaining shots and the closing sound.
                toRemove.add(entry.getKey());
                continue;
            }

            // The counter increments before the check, so the next shot fires on the tenth update
            // after the previous one.
            state.tickCount++;

            // 检查是否需要发射下一次
            if (state.tickCount >= SHOT_INTERVAL_TICKS) {
                // The counter resets before firing, so the interval always restarts from the last
                // shot.
                state.tickCount = 0;
                fireSonicWaveShot(state);
            }
        }

        // 移除已完成的状态
        for (UUID uuid : toRemove) {
            sonicWaveStates.remove(uuid);
        }
    }

    /**
     * 计算光晕位置
     */
    private static Vec3 calculateHaloPosition(Vec3 playerPos, Vec3 playerLook, boolean isRight) {
        // 计算右肩方向向量
        Vec3 rightVector = new Vec3(-playerLook.f_82481_, 0, playerLook.f_82479_).m_82541_();

        // 根据左右选择方向
        Vec3 haloDirection = isRight ? rightVector : rightVector.m_82490_(-1);

        // 计算光晕位置（在玩家肩膀后方）
        Vec3 behindPlayer = playerPos.m_82546_(playerLook.m_82490_(1.0));

        // 在肩膀位置生成光晕
        Vec3 haloPos = behindPlayer.m_82549_(haloDirection.m_82490_(HALO_DISTANCE));

        // 调整高度到肩膀位置
        return new Vec3(haloPos.f_82479_, playerPos.f_82480_ + HALO_HEIGHT, haloPos.f_82481_);
    }

    /**
     * 生成光晕粒子效果
     */
    private static void generateHaloParticles(ServerLevel serverLevel, Vec3 rightHaloPos, Vec3 leftHaloPos) {
        // 右侧光晕
        for (int i = 0; i < 8; i++) {
            // Eight points spaced 45 degrees apart on a 0.3-radius circle around the halo, all at
            // the halo's height.
            double angle = i * Math.PI * 2 / 8;
            double radius = 0.3;
            double offsetX = Math.cos(angle) * radius;
            double offsetZ = Math.sin(angle) * radius;

            // Spawns one particle per point with zero spread, so the ring shape stays exact.
            serverLevel.m_8767_(ParticleTypes.f_235902_,
                    rightHaloPos.f_82479_ + offsetX, rightHaloPos.f_82480_, rightHaloPos.f_82481_ + offsetZ,
                    1, 0, 0, 0, 0);
        }

        // 左侧光晕
        for (int i = 0; i < 8; i++) {
            // Repeats the same ring around the left halo.
            double angle = i * Math.PI * 2 / 8;
            double radius = 0.3;
            double offsetX = Math.cos(angle) * radius;
            double offsetZ = Math.sin(angle) * radius;

            serverLevel.m_8767_(ParticleTypes.f_235902_,
                    leftHaloPos.f_82479_ + offsetX, leftHaloPos.f_82480_, leftHaloPos.f_82481_ + offsetZ,
                    1, 0, 0, 0, 0);
        }
    }

    /**
     * 从光晕位置发射音波攻击
     */
    private static void fireSonicWaveFromHalo(ServerLevel serverLevel, ServerPlayer player,
                                              Vec3 haloPos, Vec3 direction) {
        // The end point is fixed when the shot fires. Entities are then checked along the segment
        // from the halo to this point.
        Vec3 endPos = haloPos.m_82549_(direction.m_82490_(SONIC_RANGE));

        // 生成音波轨迹
        generateSonicWaveTrail(serverLevel, haloPos, endPos);

        // 对音波路径上的实体造成伤害
        damageEntitiesInSonicPath(serverLevel, player, haloPos, endPos);

        // 播放音效
        serverLevel.m_6263_(null, haloPos.f_82479_, haloPos.f_82480_, haloPos.f_82481_,
                SoundEvents.f_215771_,
                SoundSource.HOSTILE, 0.3F, 1.2F);
    }

    /**
     * 生成音波轨迹效果
     */
    private static void generateSonicWaveTrail(ServerLevel serverLevel, Vec3 startPos, Vec3 endPos) {
        // Each sample gets random jitter and a random chance to spawn, so the trail looks
        // different on every shot.
        ThreadLocalRandom random = ThreadLocalRandom.current();
        double distance = startPos.m_82554_(endPos);
        // Truncation drops fractions, so a 30-block line gives 15 samples.
        int particleCount = (int)(distance * 0.5); // 每2格一个采样点

        for (int i = 0; i < particleCount; i++) {
            // Progress runs from 0 up to (n-1)/n, so the end point itself gets no sample. When the
            // count is 0 the loop never runs.
            double progress = (double)i / particleCount;
            Vec3 particlePos = startPos.m_165921_(endPos, progress);

            // 添加随机偏移
            double offsetX = (random.nextDouble() - 0.5) * SONIC_WIDTH * 0.3;
            double offsetY = (random.nextDouble() - 0.5) * SONIC_WIDTH * 0.3;
            double offsetZ = (random.nextDouble() - 0.5) * SONIC_WIDTH * 0.3;

            Vec3 finalPos = particlePos.m_82520_(offsetX, offsetY, offsetZ);

            // 生成粒子
            if (random.nextDouble() < 0.3) { // 30%概率生成粒子
                // About 30% of samples spawn a particle, roughly 4 or 5 on a 15-sample line.
                serverLevel.m_8767_(ParticleTypes.f_235902_,
                        finalPos.f_82479_, finalPos.f_82480_, finalPos.f_82481_,
                        1, 0, 0, 0, 0);
            }
        }
    }

    /**
     * 对音波路径上的实体造成伤害（贯穿伤害）
     */
    private static void damageEntitiesInSonicPath(ServerLevel serverLevel, ServerPlayer player,
                                                  Vec3 startPos, Vec3 endPos) {
        // 沿轨迹采样点
        double distance = startPos.m_82554_(endPos);
        // A 30-block line gives 240 steps, and the inclusive loop makes 241 box queries per line,
        // 482 per shot.
        int checkPoints = (int)(distance * 8); // 每0.125格检查一个点

        // A list is used so the later sort can order the targets. The contains check keeps each
        // entity in it only once.
        List<LivingEntity> targetsInPath = new ArrayList<>();

        // 沿音波路径查找所有实体
        for (int i = 0; i <= checkPoints; i++) {
            // Progress reaches exactly 1 on the last step, so unlike the trail, the end point is
            // checked here.
            double progress = (double)i / checkPoints;
            Vec3 checkPos = startPos.m_165921_(endPos, progress);

            // 检查周围区域
            double searchRadius = SONIC_WIDTH * 3.0;
            // Cubes of half-size 1.5 spaced 0.125 apart overlap heavily, so the same entity is
            // found by many checkpoints.
            AABB checkBox = new AABB(
                    checkPos.f_82479_ - searchRadius, checkPos.f_82480_ - searchRadius, checkPos.f_82481_ - searchRadius,
                    checkPos.f_82479_ + searchRadius, checkPos.f_82480_ + searchRadius, checkPos.f_82481_ + searchRadius
            );

            // Passing null excludes no entity, so the caster has to be filtered out by hand below.
            List<Entity> entities = serverLevel.m_45933_(null, checkBox);

            // 过滤实体
            for (Entity entity : entities) {
                // Entities that are not living are ignored.
                if (!(entity instanceof LivingEntity livingEntity)) {
                    continue;
                }

                // 排除施法者
                if (entity == player) {
                    // This filter checks only the caster's identity and m_6084_, not the full
                    // isValidTarget rule from SkillUtils.
                    continue;
                }

                // 检查是否在音波路径附近
                if (livingEntity.m_6084_() && entity.m_20182_().m_82554_(checkPos) <= searchRadius) {
                    // Dedupe keeps only the first time an entity is found, so an entity seen at
                    // many checkpoints is stored once.
                    if (!targetsInPath.contains(livingEntity)) {
                        targetsInPath.add(livingEntity);
                    }
                }
            }
        }

        // 按照距离排序（从近到远）
        targetsInPath.sort((a, b) -> {
            // Ordered by m_82557_ from the halo point, nearest first, so damage decay follows the
            // distance along the beam.
            double distA = startPos.m_82557_(a.m_20182_());
            double distB = startPos.m_82557_(b.m_20182_());
            return Double.compare(distA, distB);
        });

        // 只选择前MAX_PENETRATION个目标（贯穿3个敌人后消失）
        int targetCount = Math.min(targetsInPath.size(), MAX_PENETRATION);

        // 对每个目标造成伤害（伤害递减）
        for (int i = 0; i < targetCount; i++) {
            // Indexes 0 to 2 pick the three nearest. Anything beyond them on this line takes no
            // damage.
            LivingEntity target = targetsInPath.get(i);

            // 计算伤害（80 * 0.7^i）
            double damageMultiplier = Math.pow(1.0 - DAMAGE_REDUCTION_PER_TARGET, i);
            // The int cast truncates toward zero, turning 39.2 into 39.
            int finalDamage = (int)(DAMAGE_PER_SHOT * damageMultiplier);

            // 造成伤害（魔法伤害）
            target.m_6469_(serverLevel.m_269111_().m_269264_(), finalDamage);

            // 在目标位置生成击中效果
            generateHitEffect(serverLevel, target.m_20182_());
        }
    }

    /**
     * 生成击中效果
     */
    private static void generateHitEffect(ServerLevel serverLevel, Vec3 hitPos) {
        // Three particles are scattered around each hit target.
        ThreadLocalRandom random = ThreadLocalRandom.current();

        // 生成击中粒子效果
        for (int i = 0; i < 3; i++) {
            // The horizontal offsets fall within ±0.5 and the vertical offset within [0, 1), so
            // particles rise above the hit position.
            double offsetX = (random.nextDouble() - 0.5) * 1.0;
            double offsetY = random.nextDouble() * 1.0;
            double offsetZ = (random.nextDouble() - 0.5) * 1.0;

            serverLevel.m_8767_(ParticleTypes.f_235902_,
                    hitPos.f_82479_ + offsetX, hitPos.f_82480_ + offsetY, hitPos.f_82481_ + offsetZ,
                    1, 0, 0.1, 0, 0);
        }
    }
}

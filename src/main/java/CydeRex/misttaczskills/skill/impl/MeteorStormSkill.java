/*
 * Runs a skill that, for a server-side player, announces itself and rains meteors around a centre
 * point. Each meteor blows up and damages nearby living entities that are not players. execute
 * checks the caller and the world, then generateMeteorStorm picks the centre from the arguments,
 * drops one meteor at once, and starts a background thread that keeps dropping meteors every 500
 * ms until 8 seconds pass or the count cap is reached. Each meteor gets its own thread, which
 * steps it down over about 2 seconds while handing every world read, particle burst and explosion
 * to the executor obtained from the level. Calls share no state besides the constants.
 */
package CydeRex.misttaczskills.skill.impl;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 天火降临技能
 * <p>
 * 功能说明：
 * - 释放多个陨石进行范围轰炸，对目标区域造成毁灭性打击
 * - 每0.5秒随机在周围范围生成一颗陨石，持续8秒
 * - 陨石落地或撞到生物后触发大规模爆炸，造成范围伤害（不伤害玩家）
 * <p>
 * 使用方式：
 * - 参数中带有 "kill_mobs" 及其后的位置时，以该位置为中心生成陨石
 * - 其他情况以玩家当前位置为中心轰炸
 * <p>
 * 伤害范围：
 * - 陨石生成范围：12格半径，高度25格
 * - 首次陨石立即触发，随机位置生成后已在下落
 * - 继续每0.5秒随机生成1颗陨石，持续8秒
 * - 每颗陨石爆炸范围：15格半径
 *
 * @异常处理 无异常抛出
 */
public class MeteorStormSkill {

    /**
     * Caps how many meteors the storm thread spawns. With 500 ms sleeps, the 8-second limit
     * normally ends the loop first, after roughly 16 meteors.
     */
    private static final int MAX_METEOR_COUNT = 28;  // 最大陨石数量限制

    /**
     * Meteors start at X and Z offsets in [-12, 12) from the centre, so the area is a square, not
     * a circle.
     */
    private static final double METEOR_RANGE = 12.0; // 陨石生成范围
    /**
     * Starting height above the centre's Y. It is larger than the 20.0 used in the max in
     * spawnSingleMeteor, so it always wins there.
     */
    private static final double METEOR_HEIGHT = 25.0; // 陨石下落高度
    /**
     * Half-size of the damage cube and the distance at which damage falls to zero; it also scales
     * how far the explosion particles spread.
     */
    private static final double EXPLOSION_RADIUS = 15.0; // 爆炸半径
    /**
     * MIN_DAMAGE and MAX_DAMAGE are the inclusive bounds of the base damage rolled once per
     * explosion, before distance falloff.
     */
    private static final int MIN_DAMAGE = 150;
    private static final int MAX_DAMAGE = 600;

    /**
     * Turned into 8000 ms in the storm thread; it limits how long meteors keep spawning, not how
     * long the last one falls.
     */
    private static final int DURATION_SECONDS = 8; // 持续时间（秒）
    /**
     * Sleep in milliseconds between meteors in the storm thread, including right after the first
     * meteor it spawns.
     */
    private static final int METEOR_SPAWN_INTERVAL = 500; // 陨石生成间隔（毫秒）

    /**
     * 执行天火降临技能
     *
     * @param player 释放技能的玩家
     */
    public static void execute(Player player, Object... args) {
        // Only a server player continues; any other Player makes the skill do nothing, not even
        // the message.
        if (!(player instanceof ServerPlayer serverPlayer)) return;

        Level level = player.m_9236_();
        if (level == null) return;

        // BOSS预警消息
        serverPlayer.m_5661_(
                Component.m_237113_("\u00a7c\ud83d\udd25 \u00a7l\u5929\u706b\u964d\u4e34\uff01 \u00a7c\ud83d\udd25 \u00a7e\u6301\u7eed8\u79d2"), true
        );

        // 技能释放音效
        level.m_5594_(null, serverPlayer.m_20183_(),
                SoundEvents.f_12090_,
                SoundSource.WEATHER,
                1.0f, 0.8f);

        // 开始持续陨石轰炸
        if (level instanceof ServerLevel serverLevel) {
            // The message and sound above play even when the level is not a ServerLevel; only the
            // storm needs it, for particles, block reads and the executor.
            generateMeteorStorm(serverLevel, serverPlayer, args);
        }
    }

    /**
     * 生成陨石风暴
     */
    private static void generateMeteorStorm(ServerLevel serverLevel, ServerPlayer player, Object... args) {
        // 解析触发类型
        boolean isKillTrigger = false;
        Vec3 killPosition = null;

        // Only the first "kill_mobs" marker counts, because of the break. Example: ("kill_mobs",
        // pos) centres on pos, while ("kill_mobs", "x") or no marker falls back to the caster's
        // position.
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof String && "kill_mobs".equals(args[i])) {
                isKillTrigger = true;
                // 检查下一个参数是否是位置
                if (i + 1 < args.length && args[i + 1] instanceof Vec3 position) {
                    killPosition = position;
                }
                break;
            }
        }

        // 确定轰炸中心位置
        Vec3 centerPos;
        // Both tests are needed because the marker can come without a Vec3. The centre is fixed
        // here, so the storm stays put even if the caster moves.
        if (isKillTrigger && killPosition != null) {
            centerPos = killPosition; // 击杀触发时使用怪物死亡位置
        } else {
            centerPos = player.m_20182_(); // 其他触发使用玩家位置
        }

        // With this meteor and the one the storm thread spawns on start, two meteors begin almost
        // together, each at its own random offset.
        ThreadLocalRandom random = ThreadLocalRandom.current();

        // 第一颗陨石立即生成
        spawnSingleMeteor(serverLevel, centerPos, player, random);

        // 开始持续陨石轰炸（每0.5秒生成一颗）
        startContinuousMeteorStorm(serverLevel, centerPos, player);
    }

    /**
     * 开始持续陨石轰炸系统
     */
    private static void startContinuousMeteorStorm(ServerLevel serverLevel, Vec3 centerPos, ServerPlayer player) {
        // One thread per cast; it only schedules meteors, each on its own thread, and an interrupt
        // ends it silently.
        new Thread(() -> {
            try {
                ThreadLocalRandom random = ThreadLocalRandom.current();
                int totalMeteorsSpawned = 0;
                long startTime = System.currentTimeMillis();
                long durationMillis = DURATION_SECONDS * 1000L; // 8秒

                // 线程启动后立即生成一颗陨石
                spawnSingleMeteor(serverLevel, centerPos, player, random);
                totalMeteorsSpawned++;
                Thread.sleep(METEOR_SPAWN_INTERVAL); // 等待0.5秒后生成下一颗

                // The start stamp is taken before the first meteor, so the first sleep counts
                // toward the 8 seconds; whichever limit, time or count, is hit first stops
                // spawning.
                while (System.currentTimeMillis() - startTime < durationMillis && totalMeteorsSpawned < MAX_METEOR_COUNT) {
                    // 随机生成一颗陨石
                    spawnSingleMeteor(serverLevel, centerPos, player, random);
                    totalMeteorsSpawned++;

                    // 等待0.5秒生成下一颗
                    Thread.sleep(METEOR_SPAWN_INTERVAL);
                }

            } catch (InterruptedException e) {
                // 线程被中断
            }
        }).start();
    }

    /**
     * 生成单颗陨石（在随机位置，已经在下落）
     */
    private static void spawnSingleMeteor(ServerLevel serverLevel, Vec3 centerPos, ServerPlayer player, ThreadLocalRandom random) {
        // 在12格范围内随机位置
        double offsetX = (random.nextDouble() - 0.5) * METEOR_RANGE * 2;
        // Example: nextDouble 0.75 gives (0.75 - 0.5) * 24 = +6 blocks; 0.0 gives -12.
        double offsetZ = (random.nextDouble() - 0.5) * METEOR_RANGE * 2;
        // 陨石已经在下落过程中，从高处开始
        double startY = Math.max(centerPos.f_82480_ + METEOR_HEIGHT,centerPos.f_82480_ + 20.0);
        Vec3 meteorStartPos = new Vec3(
                centerPos.f_82479_ + offsetX,
                startY,
                centerPos.f_82481_ + offsetZ
        );

        // 开始陨石下落（陨石在生成时就已经在下落）
        startMeteorFall(serverLevel, meteorStartPos, player);
    }

    /**
     * 开始陨石下落到爆炸的完整过程
     */
    private static void startMeteorFall(ServerLevel serverLevel, Vec3 startPos, ServerPlayer player) {
        // Each meteor blocks on server tasks through join, so meteors fall in parallel, and a slow
        // server delays every step.
        new Thread(() -> {
            try {
                // 计算目标地面位置
                double targetY = CompletableFuture.supplyAsync(() -> getMeteorTargetY(serverLevel, startPos, player), serverLevel.m_7654_()).join();
                // Example: start Y 89 and target Y 65.5 give 23.5 blocks, or 0.5875 per step over
                // 40 steps.
                double fallDistance = startPos.f_82480_ - targetY;
                // There are 41 steps with a 50 ms sleep between them, so a meteor that hits
                // nothing explodes after about 2 seconds plus any waiting on the server.
                int fallTicks = 40; // 2秒下落时间 (2秒 = 40 ticks)

                // 逐步下落
                for (int tick = 0; tick <= fallTicks; tick++) {
                    // tick runs from 0 to 40, so progress ranges from 0 to 1.0 and the last step
                    // reaches the target even when no ground or entity is hit on the way.
                    double progress = (double) tick / fallTicks;
                    double currentY = startPos.f_82480_ - (progress * fallDistance);

                    // 当前陨石位置
                    Vec3 currentPos = new Vec3(startPos.f_82479_, currentY, startPos.f_82481_);

                    // 发送粒子效果到服务器主线程
                    serverLevel.m_7654_().execute(() -> {
                        generateMeteorParticles(serverLevel, currentPos);
                    });

                    // 检查是否落到地面
                    // Like the particles above, the checks that read the world run on the server
                    // thread, both in one hand-off; this thread waits for the result. The caster is
                    // never counted as a hit, so a meteor passes through the player who cast it.
                    boolean hit = CompletableFuture.supplyAsync(() -> isMeteorHitGround(serverLevel, currentPos)
                            || isMeteorHitEntity(serverLevel, currentPos, player), serverLevel.m_7654_()).join();

                    // The ground check looks up to three blocks below, so a meteor usually stops
                    // above the precomputed target. Example: with ground at block 64 and
                    // 0.5875-block steps from 89, the first position below 68 (about 67.4) already
                    // counts as a hit.
                    if (hit || progress >= 1.0) {
                        // 陨石爆炸
                        serverLevel.m_7654_().execute(() -> {
                            // Posted without waiting, and the loop then breaks, so each meteor
                            // explodes at most once.
                            createMeteorExplosion(serverLevel, currentPos, player);
                        });
                        break;
                    }

                    // 50 ms is one game tick at 20 ticks per second.
                    Thread.sleep(50); // 每tick间隔50ms
                }

            } catch (InterruptedException e) {
                // 线程被中断
            }
        }).start();
    }

    /**
     * 计算陨石撞击的地面高度
     */
    private static double getMeteorTargetY(ServerLevel serverLevel, Vec3 startPos, ServerPlayer player) {
        // Walks down in 0.5-block steps to Y -64, checking entities before blocks at each height.
        // Example: from 89, with a solid block at 64, Y 65.0 finds air, Y 64.5 floors to the solid
        // 64, and 65.5 is returned.
        for (double y = startPos.f_82480_; y >= -64; y -= 0.5) {
            Vec3 checkPos = new Vec3(startPos.f_82479_, y, startPos.f_82481_);

            // 检查实体碰撞
            var entities = serverLevel.m_45933_(null,
                    new AABB(
                            checkPos.f_82479_ - 0.5, checkPos.f_82480_ - 0.5, checkPos.f_82481_ - 0.5,
                            checkPos.f_82479_ + 0.5, checkPos.f_82480_ + 0.5, checkPos.f_82481_ + 0.5)
            );

            for (var entity : entities) {
                // The caster is skipped here, as in isMeteorHitEntity, so a meteor starting above
                // the caster ignores them.
                if (entity instanceof LivingEntity && entity != player) {
                    return y; // 撞到生物时停止
                }
            }

            // 检查方块碰撞
            BlockPos blockPos = new BlockPos((int) Math.floor(checkPos.f_82479_), (int) Math.floor(checkPos.f_82480_), (int) Math.floor(checkPos.f_82481_));
            if (serverLevel.m_8055_(blockPos).m_60804_(serverLevel, blockPos)) {
                return y + 1; // 撞到方块时停在方块上方
            }
        }
        // Used when nothing is found down to Y -64: 20 below the start, which is 5 above the
        // centre given the 25-block start height.
        return startPos.f_82480_ - 20; // 如果没找到地面，返回默认下落距离
    }

    /**
     * 生成陨石下落时的粒子效果
     */
    private static void generateMeteorParticles(ServerLevel serverLevel, Vec3 pos) {
        // 主陨石核心
        serverLevel.m_8767_(
                ParticleTypes.f_123744_,
                pos.f_82479_, pos.f_82480_, pos.f_82481_,
                4, 0.2, 0.2, 0.2, 0.1
        );

        // 陨石包裹粒子
        serverLevel.m_8767_(
                ParticleTypes.f_123810_,
                pos.f_82479_, pos.f_82480_, pos.f_82481_,
                2, 0.1, 0.1, 0.1, 0.0
        );

        // 陨石周围随机粒子
        for (int i = 0; i < 6; i++) {
            // Runs on the server thread via execute. Each step emits 4 + 2 + 6 + 8 + 4 + 2 + 1
            // particles, with this cloud reaching up to 1 block above the meteor.
            double offsetX = (ThreadLocalRandom.current().nextDouble() - 0.5) * 0.6;
            double offsetY = ThreadLocalRandom.current().nextDouble() * 1.0;
            double offsetZ = (ThreadLocalRandom.current().nextDouble() - 0.5) * 0.6;

            serverLevel.m_8767_(
                    ParticleTypes.f_123762_,
                    pos.f_82479_ + offsetX, pos.f_82480_ + offsetY, pos.f_82481_ + offsetZ,
                    1, 0.0, 0.0, 0.0, 0.0
            );
        }

        // 陨石外圈粒子环
        for (int i = 0; i < 8; i++) {
            // 8 points 45 degrees apart on a 0.8-block ring; e.g. i = 2 gives angle pi/2, an
            // offset of (0, 0.8).
            double angle = (i * Math.PI * 2) / 8.0;
            double radius = 0.8;
            double offsetX = Math.cos(angle) * radius;
            double offsetZ = Math.sin(angle) * radius;

            serverLevel.m_8767_(
                    ParticleTypes.f_123810_,
                    pos.f_82479_ + offsetX, pos.f_82480_, pos.f_82481_ + offsetZ,
                    1, 0.0, 0.0, 0.0, 0.0
            );
        }

        // 陨石内圈粒子环
        for (int i = 0; i < 4; i++) {
            // 4 points 90 degrees apart on a 0.4-block ring, inside the outer one.
            double angle = (i * Math.PI * 2) / 4.0;
            double radius = 0.4;
            double offsetX = Math.cos(angle) * radius;
            double offsetZ = Math.sin(angle) * radius;

            serverLevel.m_8767_(
                    ParticleTypes.f_123815_,
                    pos.f_82479_ + offsetX, pos.f_82480_, pos.f_82481_ + offsetZ,
                    1, 0.0, 0.0, 0.0, 0.0
            );
        }

        // 随机额外粒子效果（增加变化）
        for (int i = 0; i < 2; i++) {
            double offsetX = (ThreadLocalRandom.current().nextDouble() - 0.5) * 1.0;
            double offsetY = ThreadLocalRandom.current().nextDouble() * 0.5;
            double offsetZ = (ThreadLocalRandom.current().nextDouble() - 0.5) * 1.0;

            serverLevel.m_8767_(
                    ParticleTypes.f_123815_,
                    pos.f_82479_ + offsetX, pos.f_82480_ + offsetY, pos.f_82481_ + offsetZ,
                    1, 0.0, 0.0, 0.0, 0.0
            );
        }

        // 陨石中心附加粒子
        serverLevel.m_8767_(
                ParticleTypes.f_123813_,
                pos.f_82479_, pos.f_82480_, pos.f_82481_,
                1, 0.1, 0.1, 0.1, 0.0
        );
    }

    /**
     * 检测陨石是否撞到地面
     */
    private static boolean isMeteorHitGround(ServerLevel serverLevel, Vec3 pos) {
        // 精确地面检测
        BlockPos blockPos = new BlockPos((int) Math.floor(pos.f_82479_), (int) Math.floor(pos.f_82480_ - 0.5), (int) Math.floor(pos.f_82481_));
        // The checks run from half a block below, then one below, then the current block, then
        // half above, and the first solid result ends the search.
        boolean isSolid = serverLevel.m_8055_(blockPos).m_60804_(serverLevel, blockPos);

        // 如果没有直接碰撞，检查下方一格
        if (!isSolid) {
            blockPos = new BlockPos((int) Math.floor(pos.f_82479_), (int) Math.floor(pos.f_82480_ - 1.0), (int) Math.floor(pos.f_82481_));
            isSolid = serverLevel.m_8055_(blockPos).m_60804_(serverLevel, blockPos);
        }

        // 检查陨石当前位置
        if (!isSolid) {
            blockPos = new BlockPos((int) Math.floor(pos.f_82479_), (int) Math.floor(pos.f_82480_), (int) Math.floor(pos.f_82481_));
            isSolid = serverLevel.m_8055_(blockPos).m_60804_(serverLevel, blockPos);
        }

        // 检查上方半格
        if (!isSolid) {
            blockPos = new BlockPos((int) Math.floor(pos.f_82479_), (int) Math.floor(pos.f_82480_ + 0.5), (int) Math.floor(pos.f_82481_));
            isSolid = serverLevel.m_8055_(blockPos).m_60804_(serverLevel, blockPos);
        }

        // 提前检测：在陨石下方多个点检查
        if (!isSolid) {
            // Example: at Y 67.3 this checks blocks 66, 65 and 64, so ground at block 64 counts as
            // a hit while the meteor's centre is still above 67.
            for (int y = (int) Math.floor(pos.f_82480_) - 1; y >= (int) Math.floor(pos.f_82480_) - 3; y--) {
                blockPos = new BlockPos((int) Math.floor(pos.f_82479_), y, (int) Math.floor(pos.f_82481_));
                isSolid = serverLevel.m_8055_(blockPos).m_60804_(serverLevel, blockPos);
                if (isSolid) break;
            }
        }

        return isSolid;
    }

    /**
     * 检测陨石是否撞到实体
     */
    private static boolean isMeteorHitEntity(ServerLevel serverLevel, Vec3 pos, ServerPlayer player) {
        // A one-block cube centred on the point; any living entity except the caster counts as a
        // hit.
        var entities = serverLevel.m_45933_(null,
                new AABB(
                        pos.f_82479_ - 0.5, pos.f_82480_ - 0.5, pos.f_82481_ - 0.5,
                        pos.f_82479_ + 0.5, pos.f_82480_ + 0.5, pos.f_82481_ + 0.5)
        );

        for (var entity : entities) {
            if (entity instanceof LivingEntity && entity != player) {
                return true;
            }
        }
        return false;
    }

    /**
     * 创建陨石爆炸效果
     */
    private static void createMeteorExplosion(ServerLevel serverLevel, Vec3 pos, ServerPlayer player) {
        // 随机伤害
        int randomDamage = MIN_DAMAGE + ThreadLocalRandom.current().nextInt(MAX_DAMAGE - MIN_DAMAGE + 1);

        // 爆炸粒子效果
        for (int i = 0; i < 15; i++) {
            // 15 points at a random angle and a uniform radius up to 15, at impact height, so they
            // crowd toward the centre.
            double angle = ThreadLocalRandom.current().nextDouble() * Math.PI * 2;
            double radius = ThreadLocalRandom.current().nextDouble() * EXPLOSION_RADIUS;
            double offsetX = Math.cos(angle) * radius;
            double offsetZ = Math.sin(angle) * radius;

            serverLevel.m_8767_(
                    ParticleTypes.f_123813_,
                    pos.f_82479_ + offsetX, pos.f_82480_, pos.f_82481_ + offsetZ,
                    1, 0.0, 0.0, 0.0, 0.0
            );
        }

        // 爆炸火花
        for (int i = 0; i < 12; i++) {
            // Sparks spread over a 30-block square and up to 22.5 blocks above the impact.
            double offsetX = (ThreadLocalRandom.current().nextDouble() - 0.5) * EXPLOSION_RADIUS * 2;
            double offsetY = ThreadLocalRandom.current().nextDouble() * EXPLOSION_RADIUS * 1.5;
            double offsetZ = (ThreadLocalRandom.current().nextDouble() - 0.5) * EXPLOSION_RADIUS * 2;

            serverLevel.m_8767_(
                    ParticleTypes.f_123744_,
                    pos.f_82479_ + offsetX, pos.f_82480_ + offsetY, pos.f_82481_ + offsetZ,
                    1, 0.0, 0.0, 0.0, 0.0
            );
        }

        // 爆炸附加粒子
        for (int i = 0; i < 5; i++) {
            double offsetX = (ThreadLocalRandom.current().nextDouble() - 0.5) * EXPLOSION_RADIUS * 2;
            double offsetY = ThreadLocalRandom.current().nextDouble() * EXPLOSION_RADIUS * 1.5;
            double offsetZ = (ThreadLocalRandom.current().nextDouble() - 0.5) * EXPLOSION_RADIUS * 2;

            serverLevel.m_8767_(
                    ParticleTypes.f_123815_,
                    pos.f_82479_ + offsetX, pos.f_82480_ + offsetY, pos.f_82481_ + offsetZ,
                    1, 0.0, 0.0, 0.0, 0.0
            );
        }

        // 爆炸散射粒子
        for (int i = 0; i < 8; i++) {
            double offsetX = (ThreadLocalRandom.current().nextDouble() - 0.5) * EXPLOSION_RADIUS * 2;
            double offsetY = ThreadLocalRandom.current().nextDouble() * EXPLOSION_RADIUS * 1.5;
            double offsetZ = (ThreadLocalRandom.current().nextDouble() - 0.5) * EXPLOSION_RADIUS * 2;

            serverLevel.m_8767_(
                    ParticleTypes.f_123810_,
                    pos.f_82479_ + offsetX, pos.f_82480_ + offsetY, pos.f_82481_ + offsetZ,
                    1, 0.0, 0.0, 0.0, 0.0
            );
        }

        // 外圈扩散粒子
        for (int i = 0; i < 10; i++) {
            // The outer burst spreads wider than the other groups: a 37.5-block square and up to
            // 30 blocks up.
            double offsetX = (ThreadLocalRandom.current().nextDouble() - 0.5) * EXPLOSION_RADIUS * 2.5;
            double offsetY = ThreadLocalRandom.current().nextDouble() * EXPLOSION_RADIUS * 2.0;
            double offsetZ = (ThreadLocalRandom.current().nextDouble() - 0.5) * EXPLOSION_RADIUS * 2.5;

            serverLevel.m_8767_(
                    ParticleTypes.f_123762_,
                    pos.f_82479_ + offsetX, pos.f_82480_ + offsetY, pos.f_82481_ + offsetZ,
                    1, 0.0, 0.0, 0.0, 0.0
            );
        }

        // 爆炸音效
        serverLevel.m_5594_(null, new BlockPos((int) pos.f_82479_, (int) pos.f_82480_, (int) pos.f_82481_),
                SoundEvents.f_11913_,
                SoundSource.BLOCKS,
                1.2f, 0.9f);

        // 附加音效
        serverLevel.m_5594_(null, new BlockPos((int) pos.f_82479_, (int) pos.f_82480_, (int) pos.f_82481_),
                SoundEvents.f_12090_,
                SoundSource.WEATHER,
                0.8f, 1.1f);

        // AOE伤害处理
        AABB explosionBox = new AABB(
                pos.f_82479_ - EXPLOSION_RADIUS, pos.f_82480_ - EXPLOSION_RADIUS, pos.f_82481_ - EXPLOSION_RADIUS,
                pos.f_82479_ + EXPLOSION_RADIUS, pos.f_82480_ + EXPLOSION_RADIUS, pos.f_82481_ + EXPLOSION_RADIUS
        );

        // The box is a cube 30 blocks wide; its corners reach past the radius and are filtered out
        // below.
        var entities = serverLevel.m_45933_(null, explosionBox);

        for (var entity : entities) {
            if (entity instanceof LivingEntity livingEntity && entity != player) {
                // The caster and every other server player are skipped, so only living entities
                // that are not server players take damage.
                if (entity instanceof ServerPlayer) {
                    continue;
                }

                // The value is compared with the radius squared and then square-rooted, so it is
                // handled as a squared distance.
                double distance = entity.m_20275_(pos.f_82479_, pos.f_82480_, pos.f_82481_);

                if (distance <= EXPLOSION_RADIUS * EXPLOSION_RADIUS) {
                    // 距离衰减伤害
                    double damageMultiplier = 1.0 - (Math.sqrt(distance) / EXPLOSION_RADIUS);
                    // The base roll is 150 + nextInt(451), so 150 to 600. Example: a roll of 400
                    // and an entity 6 blocks away (value 36) give 1 - 6/15 = 0.6 and 240 damage;
                    // the int cast truncates, so 399.9 becomes 399.
                    int finalDamage = (int) (randomDamage * damageMultiplier);

                    // At 15 blocks the multiplier is 0 and nothing happens; even with the largest
                    // roll, targets close to the edge round down to 0 and are skipped.
                    if (finalDamage > 0) {
                        // 双重保护：再次检查是否为玩家
                        if (!(livingEntity instanceof ServerPlayer)) {
                            // One roll is shared by every target of this explosion, and an entity
                            // caught by several meteors is hit once by each.
                            livingEntity.m_6469_(
                                    serverLevel.m_269111_().m_269264_(),
                                    finalDamage
                            );
                        }
                    }
                }
            }
        }
    }


}

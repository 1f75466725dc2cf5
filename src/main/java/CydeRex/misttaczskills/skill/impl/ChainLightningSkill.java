/*
 * Runs a chain-lightning skill on the server. execute picks a first target or start point from the
 * trigger type and the held weapon's config, strikes it, and jumps to nearby living entities,
 * scaling damage down by a factor per hop. Each cast is a ChainInstance kept in
 * activeChainInstances, and entityChainInstances indexes back from entity UUID to instance IDs;
 * every method here shares both static maps. Later hops come from scheduleDelayedChain and from
 * repeated updateChainLightningStates passes, which expire instances after eight seconds. The
 * remaining helpers build particle paths, bursts and sounds for each strike.
 */
package CydeRex.misttaczskills.skill.impl;

import CydeRex.misttaczskills.skill.trigger.TriggerType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class ChainLightningSkill {

    /**
     * Defaults used by getDefault and as per-key fallbacks in fromWeaponNBT; each lies inside the
     * clamp ranges applied there, so default and clamped configs agree.
     */
    private static final double DEFAULT_BASE_DAMAGE = 8.0;
    /**
     * Multiplier applied to currentDamage as hops happen: 8.0 becomes 6.4, then 5.12, then 4.096.
     */
    private static final double DEFAULT_CHAIN_DAMAGE_REDUCTION = 0.8;
    private static final double DEFAULT_CHAIN_RANGE = 8.0;
    private static final int DEFAULT_MAX_CHAIN_HOPS = 5;
    /**
     * Delay in ticks; scheduleDelayedChain turns it into 3 × 50 = 150 ms of sleep.
     */
    private static final long DEFAULT_CHAIN_DELAY = 3;
    /**
     * isExpired multiplies this by 1000, so an instance lives 8000 ms of wall-clock time from
     * construction.
     */
    private static final int MAX_CHAIN_DURATION_SECONDS = 8;
    
    /**
     * Second cap in canContinueChaining: no more hops once an instance holds 15 entity IDs,
     * whatever maxChainHops says.
     */
    private static final int MAX_CHAIN_ENTITIES = 15;
    /**
     * shouldTriggerChain multiplies this by 50, giving a gap of 1000 ms measured from
     * lastChainTime.
     */
    private static final int CHAIN_TICK_INTERVAL = 20;
    
    /**
     * Live casts keyed by a random UUID string; removing an entry stops its delayed continuations,
     * since scheduleDelayedChain checks this map before running. The sleeping helper threads never
     * read these maps; they only post work back through execute.
     */
    private static final Map<String, ChainInstance> activeChainInstances = new HashMap<>();
    /**
     * Reverse index from entity UUID to the IDs of instances that reached it through
     * addEntityToChainInstance; the cleanup loops drop a set as soon as it becomes empty.
     */
    private static final Map<UUID, Set<String>> entityChainInstances = new HashMap<>();

    /**
     * Immutable set of tuning values carried by each ChainInstance, read from and written to a
     * compound on the weapon stack.
     */
    public static class ChainLightningConfig {
        public final double baseDamage;
        public final double damageReduction;
        public final double chainRange;
        public final int maxChainHops;
        public final long chainDelay;

        public ChainLightningConfig(double baseDamage, double damageReduction, double chainRange, int maxChainHops, long chainDelay) {
            this.baseDamage = baseDamage;
            this.damageReduction = damageReduction;
            this.chainRange = chainRange;
            this.maxChainHops = maxChainHops;
            this.chainDelay = chainDelay;
        }

        public static ChainLightningConfig getDefault() {
            return new ChainLightningConfig(
                DEFAULT_BASE_DAMAGE,
                DEFAULT_CHAIN_DAMAGE_REDUCTION,
                DEFAULT_CHAIN_RANGE,
                DEFAULT_MAX_CHAIN_HOPS,
                DEFAULT_CHAIN_DELAY
            );
        }

        /**
         * Falls back to getDefault when m_41782_ is false, when m_41783_ gives null, or when the
         * compound lacks the ChainLightningConfig key.
         */
        public static ChainLightningConfig fromWeaponNBT(ItemStack weaponStack) {
            if (!weaponStack.m_41782_()) {
                return getDefault();
            }

            CompoundTag weaponNbt = weaponStack.m_41783_();
            if (weaponNbt == null || !weaponNbt.m_128441_("ChainLightningConfig")) {
                return getDefault();
            }

            CompoundTag configNbt = weaponNbt.m_128469_("ChainLightningConfig");
            
            // Each key is read only if m_128441_ reports it, otherwise its DEFAULT_ constant is
            // used, so a partial compound mixes stored and default values.
            double baseDamage = configNbt.m_128441_("baseDamage") ? 
                configNbt.m_128459_("baseDamage") : DEFAULT_BASE_DAMAGE;
            double damageReduction = configNbt.m_128441_("damageReduction") ? 
                configNbt.m_128459_("damageReduction") : DEFAULT_CHAIN_DAMAGE_REDUCTION;
            double chainRange = configNbt.m_128441_("chainRange") ? 
                configNbt.m_128459_("chainRange") : DEFAULT_CHAIN_RANGE;
            int maxChainHops = configNbt.m_128441_("maxChainHops") ? 
                configNbt.m_128451_("maxChainHops") : DEFAULT_MAX_CHAIN_HOPS;
            long chainDelay = configNbt.m_128441_("chainDelay") ? 
                configNbt.m_128454_("chainDelay") : DEFAULT_CHAIN_DELAY;

            // Clamp every value: damage 0.1–50, reduction 0.1–1.0, range 1–32, hops 1–20, delay
            // 1–20 ticks. For example a stored damageReduction of 1.5 becomes 1.0, so damage no
            // longer falls per hop, and a chainDelay of 0 becomes 1.
            baseDamage = Math.max(0.1, Math.min(50.0, baseDamage));
            damageReduction = Math.max(0.1, Math.min(1.0, damageReduction));
            chainRange = Math.max(1.0, Math.min(32.0, chainRange));
            maxChainHops = Math.max(1, Math.min(20, maxChainHops));
            chainDelay = Math.max(1, Math.min(20, chainDelay));

            return new ChainLightningConfig(baseDamage, damageReduction, chainRange, maxChainHops, chainDelay);
        }

        /**
         * Writes all five fields into a fresh compound under the same key fromWeaponNBT reads;
         * out-of-range values are written as given and only clamped when read back.
         */
        public void saveToWeaponNBT(ItemStack weaponStack) {
            CompoundTag weaponNbt = weaponStack.m_41784_();
            CompoundTag configNbt = new CompoundTag();
            
            configNbt.m_128347_("baseDamage", baseDamage);
            configNbt.m_128347_("damageReduction", damageReduction);
            configNbt.m_128347_("chainRange", chainRange);
            configNbt.m_128405_("maxChainHops", maxChainHops);
            configNbt.m_128356_("chainDelay", chainDelay);
            
            weaponNbt.m_128365_("ChainLightningConfig", configNbt);
        }
    }

    /**
     * Returns at once for any Player that is not a ServerPlayer; the config always comes from the
     * stack returned by m_21205_, even when it carries no stored values.
     */
    public static void execute(Player player, TriggerType triggerType, Object... args) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }

        ServerLevel world = serverPlayer.m_284548_();
        
        ItemStack weaponStack = player.m_21205_(); // 获取主手武器
        ChainLightningConfig config = ChainLightningConfig.fromWeaponNBT(weaponStack);
        
        LivingEntity initialTarget = null;
        Vec3 chainStartPos = null;

        // Chooses where the chain starts. Shooting triggers use args[0] or a look ray and fall
        // back to the ray's end point; reload and switch triggers search around the player; kill,
        // melee and every other trigger prefer a valid args[0] and otherwise search around the
        // player. Each branch leaves chainStartPos set, raised by half of m_20206_.
        switch (triggerType) {
            case FIRE_WEAPON:
            case HIT_ENEMY:
            case HIT_HEADSHOT:
            case HIT_BODY:
                initialTarget = getShootingTarget(serverPlayer, args);
                if (initialTarget != null) {
                    chainStartPos = initialTarget.m_20182_().m_82520_(0, initialTarget.m_20206_() * 0.5, 0);
                } else {
                    // No entity found: the chain starts at the block hit or ray end within
                    // chainRange, which later routes to executePositionBasedChain.
                    chainStartPos = getShootingEndPoint(serverPlayer, config.chainRange);
                }
                break;
                
            case RELOAD:
                chainStartPos = serverPlayer.m_20182_().m_82520_(0, serverPlayer.m_20206_() * 0.5, 0);
                // initialTarget may stay null here when nothing valid lies within chainRange of
                // the player.
                initialTarget = findNearestTargetFromPosition(world, chainStartPos, config.chainRange, serverPlayer);
                break;
                
            case SWITCH_TO:
            case SWITCH_AWAY:
                chainStartPos = serverPlayer.m_20182_().m_82520_(0, serverPlayer.m_20206_() * 0.5, 0);
                initialTarget = findNearestTargetFromPosition(world, chainStartPos, config.chainRange, serverPlayer);
                break;
                
            case KILL_MOBS:
            case MELEE_KILL:
            case MELEE_ATTACK:
                // A valid args[0] becomes the first target; an invalid or missing one falls
                // through to the nearest-target search below.
                if (args.length > 0 && args[0] instanceof LivingEntity targetEntity) {
                    if (isValidChainTarget(targetEntity, serverPlayer)) {
                        initialTarget = targetEntity;
                        chainStartPos = targetEntity.m_20182_().m_82520_(0, targetEntity.m_20206_() * 0.5, 0);
                    }
                }
                if (initialTarget == null) {
                    chainStartPos = serverPlayer.m_20182_().m_82520_(0, serverPlayer.m_20206_() * 0.5, 0);
                    initialTarget = findNearestTargetFromPosition(world, chainStartPos, config.chainRange, serverPlayer);
                }
                break;
                
            default:
                if (args.length > 0 && args[0] instanceof LivingEntity targetEntity) {
                    if (isValidChainTarget(targetEntity, serverPlayer)) {
                        initialTarget = targetEntity;
                        chainStartPos = targetEntity.m_20182_().m_82520_(0, targetEntity.m_20206_() * 0.5, 0);
                    }
                }
                if (initialTarget == null) {
                    chainStartPos = serverPlayer.m_20182_().m_82520_(0, serverPlayer.m_20206_() * 0.5, 0);
                    initialTarget = findNearestTargetFromPosition(world, chainStartPos, config.chainRange, serverPlayer);
                }
                break;
        }

        if (initialTarget == null && chainStartPos == null) {
            return;
        }

        if (chainStartPos == null) {
            chainStartPos = serverPlayer.m_20182_().m_82520_(0, serverPlayer.m_20206_() * 0.5, 0);
        }

        // Registered before striking so addEntityToChainInstance finds the instance and delayed
        // hops pass their containsKey check.
        String chainInstanceId = UUID.randomUUID().toString();
        ChainInstance chainInstance = new ChainInstance(chainInstanceId, serverPlayer, config.baseDamage, config);
        activeChainInstances.put(chainInstanceId, chainInstance);

        // With a target the chain strikes it first and hops outward from it; without one it
        // spreads from the point to up to five nearby entities.
        if (initialTarget != null) {
            addEntityToChainInstance(initialTarget, chainInstanceId);
            executeImmediateChain(world, chainInstance, initialTarget, config.baseDamage);
        } else {
            executePositionBasedChain(world, chainInstance, chainStartPos, config.baseDamage);
        }

        // Sent for every cast that gets this far, even when the chain finds nothing to hit.
        serverPlayer.m_5661_(
            Component.m_237113_("§b⚡§e⚡§6⚡ §l连锁闪电激活！ §6⚡§e⚡§b⚡"),
            true
        );
    }

    /**
     * Records membership in both directions; if the instance has already left activeChainInstances
     * only the reverse index is updated.
     */
    private static void addEntityToChainInstance(LivingEntity entity, String chainInstanceId) {
        UUID entityId = entity.m_20148_();
        entityChainInstances.computeIfAbsent(entityId, k -> new HashSet<>()).add(chainInstanceId);
        
        ChainInstance instance = activeChainInstances.get(chainInstanceId);
        if (instance != null) {
            instance.addEntity(entityId);
        }
    }

    /**
     * Strikes target at full damage, lowers currentDamage once, then strikes each unchained
     * neighbour at that same value while canContinueChaining holds. With defaults the target takes
     * 8 and hops becomes 1, then up to four neighbours each take 6.4 as hops climbs to 5. Each
     * neighbour that leaves room queues a delayed continuation from itself.
     */
    private static void executeImmediateChain(ServerLevel world, ChainInstance chainInstance, LivingEntity target, double damage) {
        Vec3 currentTargetPos = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);
        
        dealLightningDamage(world, chainInstance.caster, target, damage);
        spawnLightningBurst(world, currentTargetPos);
        
        playChainLightningSound(world, target);
        
        // Only this method refreshes lastChainTime, which shouldTriggerChain measures from.
        chainInstance.updateLastChainTime();
        chainInstance.incrementChainHops();
        chainInstance.currentDamage *= chainInstance.config.damageReduction;
        
        List<LivingEntity> nearbyTargets = findNearbyChainTargets(world, target, chainInstance.config.chainRange);
        
        for (LivingEntity nearbyTarget : nearbyTargets) {
            // Skips entities this instance already hit, including the first target, so one pass
            // never strikes an entity twice.
            if (chainInstance.chainedEntities.contains(nearbyTarget.m_20148_())) {
                continue;
            }
            
            if (!chainInstance.canContinueChaining()) {
                break;
            }
            
            addEntityToChainInstance(nearbyTarget, chainInstance.instanceId);
            
            Vec3 nextTargetPos = nearbyTarget.m_20182_().m_82520_(0, nearbyTarget.m_20206_() * 0.5, 0);
            spawnLightningArc(world, currentTargetPos, nextTargetPos);
            
            dealLightningDamage(world, chainInstance.caster, nearbyTarget, chainInstance.currentDamage);
            spawnLightningBurst(world, nextTargetPos);
            playChainLightningSound(world, nearbyTarget);
            
            chainInstance.incrementChainHops();
            
            // Queued only while hops remain; the delayed task re-checks the map and the limits
            // when it runs.
            if (chainInstance.canContinueChaining()) {
                scheduleDelayedChain(world, chainInstance, nearbyTarget, chainInstance.config.chainDelay);
            }
        }
        
        // When hops run out or no neighbour exists the instance is retired at once: leaving the
        // map makes every continuation queued above return early, and its ID is removed from each
        // entity's reverse-index set, dropping sets that become empty.
        if (nearbyTargets.isEmpty() || !chainInstance.canContinueChaining()) {
            activeChainInstances.remove(chainInstance.instanceId);
            for (UUID entityId : chainInstance.chainedEntities) {
                Set<String> entityInstances = entityChainInstances.get(entityId);
                if (entityInstances != null) {
                    entityInstances.remove(chainInstance.instanceId);
                    if (entityInstances.isEmpty()) {
                        entityChainInstances.remove(entityId);
                    }
                }
            }
        }
    }

    /**
     * Waits delayTicks × 50 ms on a new thread, then runs continueChainFromTarget through the
     * execute of m_7654_; default delay 3 gives 150 ms. The posted task re-checks the map and the
     * limits, so a hop is dropped if its instance was removed, cleared or exhausted meanwhile.
     */
    private static void scheduleDelayedChain(ServerLevel world, ChainInstance chainInstance, 
                                           LivingEntity fromTarget, long delayTicks) {
        world.m_7654_().execute(() -> {
            new Thread(() -> {
                try {
                    Thread.sleep(delayTicks * 50);
                    
                    world.m_7654_().execute(() -> {
                        if (!activeChainInstances.containsKey(chainInstance.instanceId) || !chainInstance.canContinueChaining()) {
                            return;
                        }
                        
                        continueChainFromTarget(world, chainInstance, fromTarget);
                    });
                } catch (InterruptedException e) {
                    // An interrupted sleep restores the interrupt flag and the hop is dropped.
                    Thread.currentThread().interrupt();
                }
            }).start();
        });
    }

    /**
     * Does nothing if fromTarget fails m_6084_; otherwise strikes at most one new neighbour,
     * because the loop breaks after the first unchained one. Unlike executeImmediateChain it
     * lowers currentDamage after that hop.
     */
    private static void continueChainFromTarget(ServerLevel world, ChainInstance chainInstance, LivingEntity fromTarget) {
        if (!fromTarget.m_6084_() || !chainInstance.canContinueChaining()) {
            return;
        }
        
        Vec3 fromPos = fromTarget.m_20182_().m_82520_(0, fromTarget.m_20206_() * 0.5, 0);
        
        List<LivingEntity> nearbyTargets = findNearbyChainTargets(world, fromTarget, chainInstance.config.chainRange);
        
        for (LivingEntity nextTarget : nearbyTargets) {
            if (chainInstance.chainedEntities.contains(nextTarget.m_20148_())) {
                continue;
            }
            
            if (!chainInstance.canContinueChaining()) {
                break;
            }
            
            addEntityToChainInstance(nextTarget, chainInstance.instanceId);
            
            Vec3 toPos = nextTarget.m_20182_().m_82520_(0, nextTarget.m_20206_() * 0.5, 0);
            spawnLightningArc(world, fromPos, toPos);
            
            dealLightningDamage(world, chainInstance.caster, nextTarget, chainInstance.currentDamage);
            spawnLightningBurst(world, toPos);
            playChainLightningSound(world, nextTarget);
            
            chainInstance.incrementChainHops();
            chainInstance.currentDamage *= chainInstance.config.damageReduction;
            
            // Integer division: with maxChainHops 5 the threshold is 2, so a further delayed hop
            // is queued only while chainHops is below 2 after incrementing.
            if (chainInstance.chainHops < chainInstance.config.maxChainHops / 2) {
                scheduleDelayedChain(world, chainInstance, nextTarget, chainInstance.config.chainDelay);
            }
            
            break;
        }
    }

    /**
     * One pass: removes instances older than 8000 ms along with their reverse-index entries, and
     * for the rest runs triggerChainInstanceEffects once more than 1000 ms have passed since
     * lastChainTime. The explicit iterator lets expired entries be removed during the loop.
     */
    public static void updateChainLightningStates(ServerLevel world) {
        Iterator<Map.Entry<String, ChainInstance>> iterator = activeChainInstances.entrySet().iterator();
        
        while (iterator.hasNext()) {
            Map.Entry<String, ChainInstance> entry = iterator.next();
            String instanceId = entry.getKey();
            ChainInstance instance = entry.getValue();
            
            if (instance.isExpired()) {
                iterator.remove();
                for (UUID entityId : instance.chainedEntities) {
                    Set<String> entityInstances = entityChainInstances.get(entityId);
                    if (entityInstances != null) {
                        entityInstances.remove(instanceId);
                        if (entityInstances.isEmpty()) {
                            entityChainInstances.remove(entityId);
                        }
                    }
                }
                continue;
            }
            
            // 每秒触发一次连锁效果
            if (instance.shouldTriggerChain()) {
                triggerChainInstanceEffects(world, instance);
            }
        }
    }

    /**
     * Iterates a copy because the loop removes gone entities from the live set and
     * triggerChainFromEntity adds new ones. Entities findEntityById cannot return, or that fail
     * m_6084_, leave both the instance and the reverse index. This path leaves lastChainTime
     * unchanged, so after the first second every later pass repeats it until the instance expires.
     */
    private static void triggerChainInstanceEffects(ServerLevel world, ChainInstance instance) {
        Set<UUID> chainedEntitiesCopy = new HashSet<>(instance.chainedEntities);
        
        for (UUID entityId : chainedEntitiesCopy) {
            LivingEntity entity = findEntityById(world, entityId);
            if (entity == null || !entity.m_6084_()) {
                instance.chainedEntities.remove(entityId);
                Set<String> entityInstances = entityChainInstances.get(entityId);
                if (entityInstances != null) {
                    entityInstances.remove(instance.instanceId);
                    if (entityInstances.isEmpty()) {
                        entityChainInstances.remove(entityId);
                    }
                }
                continue;
            }
            
            spawnContinuousChainParticles(world, entity);
            
            triggerChainFromEntity(world, entity, instance);
        }
    }

    private static void executeChainLightning(ServerLevel world, ServerPlayer caster, LivingEntity target, 
                                            double damage, int remainingChains, Set<UUID> hitEntities, 
                                            Vec3 fromPos, ChainLightningConfig config) {
        if (remainingChains <= 0 || target == null || !target.m_6084_()) {
            return;
        }

        hitEntities.add(target.m_20148_());
        
        dealLightningDamage(world, caster, target, damage);
        
        Vec3 targetPos = target.m_20182_().m_82520_(0, target.m_20206_() / 2.0F, 0);
        spawnLightningBurst(world, targetPos);
        if (fromPos != null) {
            spawnLightningArc(world, fromPos, targetPos);
        }
        
        playChainLightningSound(world, target);
        
        if (remainingChains > 1) {
            LivingEntity nextTarget = findNearestChainTarget(world, target, config.chainRange, hitEntities);
            if (nextTarget != null) {
                double nextDamage = damage * config.damageReduction;
                scheduleNextChain(world, caster, nextTarget, nextDamage, remainingChains - 1, hitEntities, targetPos, null);
            }
        }
    }

    /**
     * Four particle groups around position, one send with count 1 each: 25 with Gaussian spread
     * 0.4 and outward drift, 15 with spread 0.3, 8 with spread 0.2, and a ring of 12, giving 60
     * sends per burst.
     */
    private static void spawnLightningBurst(ServerLevel world, Vec3 position) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        
        for (int i = 0; i < 25; i++) {
            double offsetX = random.nextGaussian() * 0.4;
            double offsetY = random.nextGaussian() * 0.4;
            double offsetZ = random.nextGaussian() * 0.4;
            
            double velocityX = offsetX * 0.3;
            // Velocity follows the offset at 30% scale, plus 0.1 on velocityY, so particles drift
            // away from the centre.
            double velocityY = offsetY * 0.3 + 0.1;
            double velocityZ = offsetZ * 0.3;
            
            world.m_8767_(
                ParticleTypes.f_175830_,
                position.f_82479_ + offsetX,
                position.f_82480_ + offsetY,
                position.f_82481_ + offsetZ,
                1, velocityX, velocityY, velocityZ, 0.1
            );
        }
        
        for (int i = 0; i < 15; i++) {
            double offsetX = random.nextGaussian() * 0.3;
            double offsetY = random.nextGaussian() * 0.3;
            double offsetZ = random.nextGaussian() * 0.3;
            
            world.m_8767_(
                ParticleTypes.f_123745_,
                position.f_82479_ + offsetX,
                position.f_82480_ + offsetY,
                position.f_82481_ + offsetZ,
                1, 0.0, 0.05, 0.0, 0.02
            );
        }
        
        for (int i = 0; i < 8; i++) {
            double offsetX = random.nextGaussian() * 0.2;
            double offsetY = random.nextGaussian() * 0.2;
            double offsetZ = random.nextGaussian() * 0.2;
            
            world.m_8767_(
                ParticleTypes.f_123747_,
                position.f_82479_ + offsetX,
                position.f_82480_ + offsetY,
                position.f_82481_ + offsetZ,
                1, 0.0, 0.0, 0.0, 0.0
            );
        }
        
        for (int i = 0; i < 12; i++) {
            // Math.PI / 6 per step over 12 steps covers the circle once; radius varies 0.5–0.8 and
            // height 0–1.5.
            double angle = i * (Math.PI / 6);
            double radius = 0.5 + random.nextDouble() * 0.3;
            double height = random.nextDouble() * 1.5;
            
            double x = position.f_82479_ + Math.cos(angle) * radius;
            double y = position.f_82480_ + height;
            double z = position.f_82481_ + Math.sin(angle) * radius;
            
            world.m_8767_(
                ParticleTypes.f_123810_,
                x, y, z,
                1, 0.0, 0.1, 0.0, 0.05
            );
        }
    }

    /**
     * Builds a jagged main path with four segments per unit of distance, never fewer than six,
     * then random side branches, bursts at both ends, pulses and a side field. Example: distance
     * 4.3 gives (int)17.2 = 17 segments, so 18 points, of which 16 interior points may branch.
     */
    private static void spawnLightningArc(ServerLevel world, Vec3 from, Vec3 to) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        
        double distance = from.m_82554_(to);
        int segments = Math.max(6, (int)(distance * 4));
        List<Vec3> arcPoints = generateEnhancedLightningPath(from, to, segments);
        
        renderEnhancedLightningPath(world, arcPoints, 1.0f, random);

        for (int i = 1; i < arcPoints.size() - 1; i++) {
            // Each interior point sprouts a branch with 60% chance: a 3-segment path toward a
            // point offset by Gaussian spread 1.2, drawn at intensity 0.7.
            if (random.nextFloat() < 0.6) {
                Vec3 branchStart = arcPoints.get(i);
                Vec3 branchDirection = new Vec3(
                    random.nextGaussian() * 1.2,
                    random.nextGaussian() * 1.2,
                    random.nextGaussian() * 1.2
                );
                Vec3 branchEnd = branchStart.m_82549_(branchDirection);
                List<Vec3> branchPoints = generateEnhancedLightningPath(branchStart, branchEnd, 3);
                renderEnhancedLightningPath(world, branchPoints, 0.7f, random);
            }
        }

        // The source end gets the larger burst: intensity 1.2 against 1.0 at the target.
        spawnEnhancedConnectionBurst(world, from, 1.2);
        spawnEnhancedConnectionBurst(world, to, 1.0);
        
        spawnContinuousEnergyPulses(world, arcPoints, random);
        
        spawnEnergyField(world, from, to, random);
    }

    /**
     * Returns segments + 1 points: start, segments − 1 jittered interior points, then end; both
     * ends stay exact so consecutive arcs meet their endpoints.
     */
    private static List<Vec3> generateEnhancedLightningPath(Vec3 start, Vec3 end, int segments) {
        List<Vec3> points = new ArrayList<>();
        ThreadLocalRandom random = ThreadLocalRandom.current();
        
        points.add(start);
        
        for (int i = 1; i < segments; i++) {
            double progress = (double) i / segments;
            Vec3 linearPoint = start.m_165921_(end, progress);
            
            // Jitter spread grows from 0 at the ends to 0.8 at the middle: progress 0.25 gives 0.8
            // × (1 − 0.5) = 0.4, progress 0.5 gives 0.8.
            double randomOffset = 0.8 * (1.0 - Math.abs(progress - 0.5) * 2);
            Vec3 randomizedPoint = linearPoint.m_82520_(
                random.nextGaussian() * randomOffset,
                random.nextGaussian() * randomOffset,
                random.nextGaussian() * randomOffset
            );
            
            points.add(randomizedPoint);
        }
        
        points.add(end);
        return points;
    }

    /**
     * Samples each consecutive pair of points at steps + 1 positions including both ends, so
     * shared points are drawn twice. steps is twelve per unit of length with a minimum of 5: a
     * 0.5-long segment gives 6 steps and 7 samples.
     */
    private static void renderEnhancedLightningPath(ServerLevel world, List<Vec3> arcPoints, float intensity, ThreadLocalRandom random) {
        for (int i = 0; i < arcPoints.size() - 1; i++) {
            Vec3 start = arcPoints.get(i);
            Vec3 end = arcPoints.get(i + 1);
            
            double segmentLength = start.m_82554_(end);
            int steps = Math.max(5, (int)(segmentLength * 12));
            
            for (int step = 0; step <= steps; step++) {
                double progress = (double) step / steps;
                Vec3 pos = start.m_165921_(end, progress);
                
                pos = pos.m_82520_(
                    random.nextGaussian() * 0.15 * intensity,
                    random.nextGaussian() * 0.15 * intensity,
                    random.nextGaussian() * 0.15 * intensity
                );
                
                // Every sample sends a group of 3 of this type; the four extra types below fire
                // with chances scaled by intensity, e.g. 0.8 × 0.7 = 0.56 on branches.
                world.m_8767_(
                    ParticleTypes.f_175830_,
                    pos.f_82479_, pos.f_82480_, pos.f_82481_,
                    3, random.nextGaussian() * 0.08, random.nextGaussian() * 0.08, random.nextGaussian() * 0.08, 0.12 * intensity
                );
                
                if (random.nextFloat() < 0.8 * intensity) {
                    world.m_8767_(
                        ParticleTypes.f_123745_,
                        pos.f_82479_, pos.f_82480_, pos.f_82481_,
                        1, random.nextGaussian() * 0.03, random.nextGaussian() * 0.03, random.nextGaussian() * 0.03, 0.025
                    );
                }
                
                if (random.nextFloat() < 0.4 * intensity) {
                    world.m_8767_(
                        ParticleTypes.f_123747_,
                        pos.f_82479_, pos.f_82480_, pos.f_82481_,
                        1, 0.0, 0.0, 0.0, 0.0
                    );
                }
                
                if (random.nextFloat() < 0.3 * intensity) {
                    world.m_8767_(
                        ParticleTypes.f_123810_,
                        pos.f_82479_, pos.f_82480_, pos.f_82481_,
                        1, random.nextGaussian() * 0.02, random.nextGaussian() * 0.02, random.nextGaussian() * 0.02, 0.06
                    );
                }

                if (random.nextFloat() < 0.25 * intensity) {
                    world.m_8767_(
                        ParticleTypes.f_123799_,
                        pos.f_82479_, pos.f_82480_, pos.f_82481_,
                        1, random.nextGaussian() * 0.02, random.nextGaussian() * 0.02, random.nextGaussian() * 0.02, 0.015
                    );
                }
            }
        }
    }

    /**
     * Count is (int)(20 × intensity): 1.2 gives 24 ring particles, 12 of the second kind and 8 of
     * the third; 1.0 gives 20, 10 and 6 after integer division.
     */
    private static void spawnEnhancedConnectionBurst(ServerLevel world, Vec3 position, double intensity) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        
        int particleCount = (int)(20 * intensity);
        for (int i = 0; i < particleCount; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            double radius = random.nextDouble() * 1.5 * intensity;
            double height = (random.nextDouble() - 0.5) * 1.5 * intensity;
            
            // Points fall in a disc of radius up to 1.5 × intensity with height between −0.75 and
            // +0.75 times intensity, each moving away from the centre at 0.4 of its offset.
            double offsetX = Math.cos(angle) * radius;
            double offsetZ = Math.sin(angle) * radius;
            double offsetY = height;
            
            world.m_8767_(
                ParticleTypes.f_175830_,
                position.f_82479_ + offsetX,
                position.f_82480_ + offsetY,
                position.f_82481_ + offsetZ,
                2, 
                offsetX * 0.4,
                offsetY * 0.4,
                offsetZ * 0.4,
                0.18
            );
        }
        
        for (int i = 0; i < particleCount / 2; i++) {
            double offsetX = random.nextGaussian() * 0.8 * intensity;
            double offsetY = random.nextGaussian() * 0.8 * intensity;
            double offsetZ = random.nextGaussian() * 0.8 * intensity;
            
            world.m_8767_(
                ParticleTypes.f_123747_,
                position.f_82479_ + offsetX,
                position.f_82480_ + offsetY,
                position.f_82481_ + offsetZ,
                1, 0.0, 0.0, 0.0, 0.0
            );
        }
        
        for (int i = 0; i < particleCount / 3; i++) {
            double offsetX = random.nextGaussian() * 0.6 * intensity;
            double offsetY = random.nextGaussian() * 0.6 * intensity;
            double offsetZ = random.nextGaussian() * 0.6 * intensity;
            
            world.m_8767_(
                ParticleTypes.f_123745_,
                position.f_82479_ + offsetX,
                position.f_82480_ + offsetY,
                position.f_82481_ + offsetZ,
                1, 0.0, 0.05, 0.0, 0.03
            );
        }
    }

    /**
     * Two passes over every second path point (indexes 0, 2, 4, …); each point sends one particle
     * and, half the time, a second kind.
     */
    private static void spawnContinuousEnergyPulses(ServerLevel world, List<Vec3> path, ThreadLocalRandom random) {
        for (int pulse = 0; pulse < 2; pulse++) {
            for (int i = 0; i < path.size(); i += 2) {
                Vec3 pos = path.get(i);
                world.m_8767_(
                    ParticleTypes.f_123810_,
                    pos.f_82479_, pos.f_82480_, pos.f_82481_,
                    1, random.nextGaussian() * 0.05, random.nextGaussian() * 0.05, random.nextGaussian() * 0.05, 0.08
                );
                
                if (random.nextFloat() < 0.5) {
                    world.m_8767_(
                        ParticleTypes.f_123797_,
                        pos.f_82479_, pos.f_82480_, pos.f_82481_,
                        1, random.nextGaussian() * 0.1, random.nextGaussian() * 0.1, random.nextGaussian() * 0.1, 0.1
                    );
                }
            }
        }
    }

    /**
     * Scatters 20 spots along the straight line between the ends, each pushed up to one unit
     * either way along a direction perpendicular to the line whose middle component is zero. Each
     * spot sends one kind with chance 0.3 and another with chance 0.2, independently.
     */
    private static void spawnEnergyField(ServerLevel world, Vec3 from, Vec3 to, ThreadLocalRandom random) {
        Vec3 direction = to.m_82546_(from).m_82541_();
        Vec3 perpendicular = new Vec3(-direction.f_82481_, 0, direction.f_82479_).m_82541_();
        
        int fieldParticles = 20;
        for (int i = 0; i < fieldParticles; i++) {
            double progress = random.nextDouble();
            Vec3 basePos = from.m_165921_(to, progress);
            
            double offset = (random.nextDouble() - 0.5) * 2.0;
            Vec3 fieldPos = basePos.m_82549_(perpendicular.m_82490_(offset));
            
            if (random.nextDouble() < 0.3) {
                world.m_8767_(
                    ParticleTypes.f_123760_,
                    fieldPos.f_82479_, fieldPos.f_82480_, fieldPos.f_82481_,
                    1, 0.0, 0.05, 0.0, 0.02
                );
            }
            
            if (random.nextDouble() < 0.2) {
                world.m_8767_(
                    ParticleTypes.f_123771_,
                    fieldPos.f_82479_, fieldPos.f_82480_, fieldPos.f_82481_,
                    1, 0.0, 0.03, 0.0, 0.01
                );
            }
        }
    }

    /**
     * Only non-player targets take damage. A ServerPlayer instead gets a 40-tick MobEffectInstance
     * of f_19619_, a message and ten particles, with no damage call; other entities get a
     * DamageSource from the damage-type registry, the damage cast to float, then m_7311_(20).
     */
    private static void dealLightningDamage(ServerLevel world, ServerPlayer caster, LivingEntity target, double damage) {
        if (target instanceof ServerPlayer targetPlayer) {
            targetPlayer.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 40, 0, false, true));
            targetPlayer.m_213846_(Component.m_237113_("§b⚡ 连锁闪电掠过，但没有伤害到你！你感到电能充盈！"));
            
            for (int i = 0; i < 10; i++) {
                ThreadLocalRandom random = ThreadLocalRandom.current();
                double offsetX = random.nextGaussian() * 0.5;
                double offsetY = random.nextGaussian() * 0.5;
                double offsetZ = random.nextGaussian() * 0.5;
                
                world.m_8767_(
                    ParticleTypes.f_123748_,
                    target.m_20185_() + offsetX, target.m_20186_() + target.m_20206_() / 2.0F + offsetY, target.m_20189_() + offsetZ,
                    1, 0.0, 0.1, 0.0, 0.02
                );
            }
        } else {
            DamageSource lightningDamage = new DamageSource(
                world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268450_)
            );
            target.m_6469_(lightningDamage, (float)damage);
            target.m_7311_(20);
        }
    }

    private static void scheduleNextChain(ServerLevel world, ServerPlayer caster, LivingEntity nextTarget, 
                                        double damage, int remainingChains, Set<UUID> hitEntities, 
                                        Vec3 fromPos, ChainInstance instance) {
        if (instance != null) {
            executeChainLightning(world, caster, nextTarget, damage, remainingChains, hitEntities, fromPos, instance.config);
        } else {
            executeChainLightning(world, caster, nextTarget, damage, remainingChains, hitEntities, fromPos, ChainLightningConfig.getDefault());
        }
    }

    private static LivingEntity findNearestChainTarget(ServerLevel world, LivingEntity currentTarget, 
                                                     double range, Set<UUID> hitEntities) {
        List<LivingEntity> nearbyEntities = findNearbyChainTargets(world, currentTarget, range);
        
        LivingEntity nearestTarget = null;
        double nearestDistance = Double.MAX_VALUE;
        
        for (LivingEntity entity : nearbyEntities) {
            if (hitEntities.contains(entity.m_20148_())) {
                continue;
            }
            
            double distance = currentTarget.m_20270_(entity);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearestTarget = entity;
            }
        }
        
        return nearestTarget;
    }

    /**
     * Two sounds at the target under SoundSource.HOSTILE: volume 0.8–1.2 and pitch 0.8–1.4 for the
     * first, volume 0.6–0.9 and pitch 1.2–1.6 for the second.
     */
    private static void playChainLightningSound(ServerLevel world, LivingEntity target) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        
        world.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                     SoundEvents.f_12090_, SoundSource.HOSTILE,
                     0.8f + random.nextFloat() * 0.4f, 0.8f + random.nextFloat() * 0.6f);
        
        world.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                     SoundEvents.f_12089_, SoundSource.HOSTILE,
                     0.6f + random.nextFloat() * 0.3f, 1.2f + random.nextFloat() * 0.4f);
    }

    /**
     * Hop candidates: each LivingEntity in the box m_20191_().m_82400_(range) except the source,
     * any that fail m_6084_, any ServerPlayer, and any for which m_6779_(currentTarget) is false.
     * Order is whatever the query returned; there is no sorting or cap.
     */
    private static List<LivingEntity> findNearbyChainTargets(ServerLevel world, LivingEntity currentTarget, double range) {
        List<LivingEntity> targets = new ArrayList<>();
        
        List<LivingEntity> nearbyEntities = world.m_45976_(LivingEntity.class, currentTarget.m_20191_().m_82400_(range));
        
        for (LivingEntity entity : nearbyEntities) {
            if (entity == currentTarget || !entity.m_6084_() || entity instanceof ServerPlayer) {
                continue;
            }
            
            if (!entity.m_6779_(currentTarget)) {
                continue;
            }
            
            targets.add(entity);
        }
        
        return targets;
    }

    /**
     * Returns null both when m_8791_ finds nothing and when it finds a non-living entity, since
     * instanceof is false for null.
     */
    private static LivingEntity findEntityById(ServerLevel world, UUID entityId) {
        Entity entity = world.m_8791_(entityId);
        if (entity instanceof LivingEntity livingEntity) {
            return livingEntity;
        }
        return null;
    }

    /**
     * Three particles on a ring of radius 0.5–0.8 at half the entity's m_20206_, with Gaussian
     * height spread 0.2.
     */
    private static void spawnContinuousChainParticles(ServerLevel world, LivingEntity entity) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        Vec3 pos = entity.m_20182_().m_82520_(0, entity.m_20206_() / 2.0F, 0);

        for (int i = 0; i < 3; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            double radius = 0.5 + random.nextDouble() * 0.3;
            double height = random.nextGaussian() * 0.2;

            double x = pos.f_82479_ + Math.cos(angle) * radius;
            double y = pos.f_82480_ + height;
            double z = pos.f_82481_ + Math.sin(angle) * radius;

            world.m_8767_(
                ParticleTypes.f_175830_,
                x, y, z,
                1, random.nextGaussian() * 0.03, random.nextGaussian() * 0.03, 
                random.nextGaussian() * 0.03, 0.05
            );
        }
    }

    /**
     * Arcs to at most one new neighbour within 0.8 × chainRange (6.4 with defaults); the loop
     * breaks after the first unchained candidate even when canContinueChaining is false, so that
     * pass hits nothing. Damage is currentDamage × damageReduction without storing it, e.g. 6.4 ×
     * 0.8 = 5.12 after an immediate chain; this path never lowers currentDamage.
     */
    private static void triggerChainFromEntity(ServerLevel world, LivingEntity entity, ChainInstance instance) {
        Vec3 sourcePos = entity.m_20182_().m_82520_(0, entity.m_20206_() * 0.5, 0);

        List<LivingEntity> nearbyTargets = findNearbyChainTargets(world, entity, 
            instance.config.chainRange * 0.8);

        for (LivingEntity target : nearbyTargets) {
            if (instance.chainedEntities.contains(target.m_20148_())) {
                continue;
            }

            if (instance.canContinueChaining()) {
                addEntityToChainInstance(target, instance.instanceId);

                Vec3 targetPos = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);
                spawnLightningArc(world, sourcePos, targetPos);

                dealLightningDamage(world, instance.caster, target, 
                    instance.currentDamage * instance.config.damageReduction);
                spawnLightningBurst(world, targetPos);
                playChainLightningSound(world, target);

                instance.incrementChainHops();
            }
            break;
        }
    }

    /**
     * Empties both maps; a delayed continuation still sleeping then fails its containsKey check
     * and stops.
     */
    public static void clearAllChainStates() {
        activeChainInstances.clear();
        entityChainInstances.clear();
    }

    /**
     * A valid args[0] wins; otherwise the pick from findPlayerLookTarget along the look ray out to
     * 50, which applies its own filter.
     */
    private static LivingEntity getShootingTarget(ServerPlayer player, Object... args) {
        if (args.length > 0 && args[0] instanceof LivingEntity targetEntity) {
            if (isValidChainTarget(targetEntity, player)) {
                return targetEntity;
            }
        }
        
        return findPlayerLookTarget(player, 50.0);
    }

    /**
     * Traces against block colliders, ignoring fluids, from m_146892_ along m_20154_ for
     * maxDistance; returns the hit location, or the unobstructed end point on a miss.
     */
    private static Vec3 getShootingEndPoint(ServerPlayer player, double maxDistance) {
        Vec3 start = player.m_146892_();
        Vec3 direction = player.m_20154_();

        ClipContext clipContext = new ClipContext(
            start,
            start.m_82549_(direction.m_82490_(maxDistance)),
            ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE,
            player
        );

        BlockHitResult hitResult = player.m_9236_().m_45547_(clipContext);
        
        if (hitResult.m_6662_() != HitResult.Type.MISS) {
            return hitResult.m_82450_();
        }

        return start.m_82549_(direction.m_82490_(maxDistance));
    }

    /**
     * Nearest entity passing isValidChainTarget whose distance from position is at most
     * searchRange; the box query only narrows candidates, and strict < keeps the first found on
     * ties. Unlike findNearbyChainTargets this can return another player.
     */
    private static LivingEntity findNearestTargetFromPosition(ServerLevel world, Vec3 position, 
                                                            double searchRange, ServerPlayer excludePlayer) {
        AABB searchBox = new AABB(
            position.m_82492_(searchRange, searchRange, searchRange),
            position.m_82520_(searchRange, searchRange, searchRange)
        );

        List<LivingEntity> entities = world.m_45976_(LivingEntity.class, searchBox);
        LivingEntity nearestTarget = null;
        double nearestDistance = Double.MAX_VALUE;

        for (LivingEntity entity : entities) {
            if (entity == excludePlayer || !isValidChainTarget(entity, excludePlayer)) {
                continue;
            }

            double distance = entity.m_20182_().m_82554_(position);
            if (distance <= searchRange && distance < nearestDistance) {
                nearestDistance = distance;
                nearestTarget = entity;
            }
        }

        return nearestTarget;
    }

    /**
     * Hits the up to five nearest entities, each through its own arc from startPos, with damage
     * falling per target: defaults give 8, 6.4, 5.12, 4.096, 3.2768 while hops climb to 5. These
     * targets go only into the instance's own set, not the reverse index.
     */
    private static void executePositionBasedChain(ServerLevel world, ChainInstance chainInstance, 
                                                Vec3 startPos, double damage) {
        // 生成起点爆炸效果
        spawnLightningBurst(world, startPos);
        
        // 寻找连锁目标
        List<LivingEntity> nearbyTargets = findNearbyChainTargetsFromPosition(world, startPos, chainInstance.config.chainRange);
        
        // No entity was added, so dropping the instance needs no reverse-index cleanup.
        if (nearbyTargets.isEmpty()) {
            activeChainInstances.remove(chainInstance.instanceId);
            return;
        }
        
        // 对所有范围内的目标造成伤害
        for (LivingEntity target : nearbyTargets) {
            if (chainInstance.chainedEntities.contains(target.m_20148_())) {
                continue;
            }
            
            if (!chainInstance.canContinueChaining()) {
                break;
            }
            
            chainInstance.addEntity(target.m_20148_());
            
            // 造成伤害
            dealLightningDamage(world, chainInstance.caster, target, chainInstance.currentDamage);
            
            // 生成闪电弧效果
            Vec3 targetPos = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);
            spawnLightningArc(world, startPos, targetPos);
            spawnLightningBurst(world, targetPos);
            playChainLightningSound(world, target);
            
            chainInstance.incrementChainHops();
            chainInstance.currentDamage *= chainInstance.config.damageReduction;
            
            // 如果还能继续连锁，延迟执行下一组连锁
            if (chainInstance.canContinueChaining()) {
                scheduleDelayedChain(world, chainInstance, target, chainInstance.config.chainDelay);
            }
        }
        
        // 没有目标或无法继续连锁时，结束连锁
        if (nearbyTargets.isEmpty() || !chainInstance.canContinueChaining()) {
            activeChainInstances.remove(chainInstance.instanceId);
            for (UUID entityId : chainInstance.chainedEntities) {
                Set<String> entityInstances = entityChainInstances.get(entityId);
                if (entityInstances != null) {
                    entityInstances.remove(chainInstance.instanceId);
                    if (entityInstances.isEmpty()) {
                        entityChainInstances.remove(entityId);
                    }
                }
            }
        }
    }
    
    /**
     * 从位置查找连锁目标
     */
    private static List<LivingEntity> findNearbyChainTargetsFromPosition(ServerLevel world, Vec3 position, double range) {
        AABB searchBox = new AABB(
            position.m_82492_(range, range, range),
            position.m_82520_(range, range, range)
        );

        List<LivingEntity> allEntities = world.m_45976_(LivingEntity.class, searchBox);
        List<LivingEntity> validTargets = new ArrayList<>();

        for (LivingEntity entity : allEntities) {
            if (entity instanceof ServerPlayer) {
                continue;
            }

            double distance = entity.m_20182_().m_82554_(position);
            // Only entities whose distance is at most range and that pass m_6084_ while failing
            // m_21224_ and m_20147_ are kept; the box corners only pre-filter.
            if (distance <= range && entity.m_6084_() && !entity.m_21224_() && !entity.m_20147_()) {
                validTargets.add(entity);
            }
        }

        // Nearest first so the cut below keeps the closest; distances are recomputed in each
        // comparison.
        validTargets.sort((a, b) -> 
            Double.compare(a.m_20182_().m_82554_(position), b.m_20182_().m_82554_(position))
        );

        // At most five: seven matches keep the closest five. subList returns a view over
        // validTargets, not a copy.
        return validTargets.subList(0, Math.min(validTargets.size(), 5));
    }
    
    /**
     * 查找玩家看向的目标
     */
    private static LivingEntity findPlayerLookTarget(ServerPlayer player, double maxDistance) {
        Vec3 start = player.m_146892_();
        Vec3 end = start.m_82549_(player.m_20154_().m_82490_(maxDistance));

        ClipContext clipContext = new ClipContext(
            start,
            end,
            ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE,
            player
        );

        // A block hit shortens the ray, so entities beyond that point fail the projection check
        // below.
        BlockHitResult blockHit = player.m_9236_().m_45547_(clipContext);
        if (blockHit.m_6662_() != HitResult.Type.MISS) {
            end = blockHit.m_82450_();
            maxDistance = start.m_82554_(end);
        }

        // Candidate box spans start to end, grown by m_82400_(1.0); the per-entity checks below
        // decide.
        AABB searchBox = new AABB(start, end).m_82400_(1.0);
        List<LivingEntity> entities = player.m_284548_().m_45976_(LivingEntity.class, searchBox);

        LivingEntity bestTarget = null;
        double bestScore = Double.MAX_VALUE;

        for (LivingEntity entity : entities) {
            if (entity == player || !entity.m_6084_()) {
                continue;
            }

            Vec3 entityPos = entity.m_20182_().m_82520_(0, entity.m_20206_() / 2.0F, 0);
            Vec3 toEntity = entityPos.m_82546_(start);
            // projection is how far along the look direction the entity's mid point lies; points
            // behind the eye or past the ray end are skipped.
            double projection = toEntity.m_82526_(player.m_20154_());
            
            if (projection < 0 || projection > maxDistance) {
                continue;
            }

            Vec3 closestPoint = start.m_82549_(player.m_20154_().m_82490_(projection));
            double distanceToRay = entityPos.m_82554_(closestPoint);
            
            // Closeness to the ray dominates, with a small penalty for distance along it, and
            // anything over 2.0 from the ray is rejected. Example: 1.5 off at 10 scores 2.5, 0.2
            // off at 30 scores 3.2, so the first wins.
            double score = distanceToRay + projection * 0.1;
            
            if (distanceToRay <= 2.0 && score < bestScore) {
                bestScore = score;
                bestTarget = entity;
            }
        }

        return bestTarget;
    }
    
    /**
     * Rejects null, the player itself, entities failing m_6084_ or passing m_21224_ or m_20147_,
     * and ServerPlayers for which m_7500_ is true; any other entity, other players included,
     * passes.
     */
    private static boolean isValidChainTarget(LivingEntity entity, Player player) {
        if (entity == null || entity == player || !entity.m_6084_() || entity.m_21224_()) {
            return false;
        }
        if (entity.m_20147_()) {
            return false;
        }
        
        if (entity instanceof ServerPlayer targetPlayer) {
            if (targetPlayer.m_7500_()) {
                return false;
            }
        }
        
        return true;
    }

    /**
     * Mutable state of one cast, shared by the immediate strike, delayed hops and periodic pulses
     * through its activeChainInstances entry.
     */
    private static class ChainInstance {
        String instanceId;
        /**
         * startTime and lastChainTime hold wall-clock milliseconds from System.currentTimeMillis,
         * not game ticks.
         */
        long startTime;
        long lastChainTime;
        ServerPlayer caster;
        /**
         * Damage for the next hop; starts at config.baseDamage and is only ever multiplied by
         * damageReduction.
         */
        double currentDamage;
        /**
         * UUIDs struck by this instance; grows with each hop and shrinks only when
         * triggerChainInstanceEffects prunes entities that are gone or fail m_6084_, which also
         * frees room under the 15-entity cap.
         */
        Set<UUID> chainedEntities;
        int chainHops;
        ChainLightningConfig config;

        public ChainInstance(String instanceId, ServerPlayer caster, double damage, ChainLightningConfig config) {
            this.instanceId = instanceId;
            this.caster = caster;
            this.currentDamage = damage;
            this.config = config;
            this.startTime = System.currentTimeMillis();
            this.lastChainTime = this.startTime;
            this.chainedEntities = new HashSet<>();
            this.chainHops = 0;
        }

        public boolean isExpired() {
            // True once strictly more than 8000 ms have passed since construction.
            return System.currentTimeMillis() - startTime > (MAX_CHAIN_DURATION_SECONDS * 1000);
        }

        public boolean shouldTriggerChain() {
            return System.currentTimeMillis() - lastChainTime > CHAIN_TICK_INTERVAL * 50;
        }

        public void updateLastChainTime() {
            this.lastChainTime = System.currentTimeMillis();
        }

        public void addEntity(UUID entityId) {
            chainedEntities.add(entityId);
        }

        /**
         * Both limits must hold: with defaults hops 0–4 allow another hop, and an instance with 15
         * entities stops regardless of hops.
         */
        public boolean canContinueChaining() {
            return chainHops < config.maxChainHops && chainedEntities.size() < MAX_CHAIN_ENTITIES;
        }

        public void incrementChainHops() {
            this.chainHops++;
        }
    }
}

// Stand-in for Minecraft's Level (runtime member names): one flat world whose blocks below y = 64 are solid,
// with its entities, and counters of the particles and sounds played in it. Safe to use from other threads.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class Level {
    public static final int GROUND_Y = 64;
    private static final BlockState SOLID = new BlockState(true);
    private static final BlockState AIR = new BlockState(false);

    private final MinecraftServer server;
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final Map<String, AtomicInteger> particles = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> sounds = new ConcurrentHashMap<>();
    private final DamageSources damageSources;
    private final RegistryAccess registryAccess = new RegistryAccess();

    public Level(MinecraftServer server) {
        this.server = server;
        this.damageSources = new DamageSources(registryAccess);
    }

    public void addFreshEntity(Entity entity) {
        entities.add(entity);
    }

    public List<Entity> getAllEntities() {
        return entities;
    }

    /** playSound at a block */
    public void m_5594_(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        countSound(sound);
    }

    /** playSound at a point */
    public void m_6263_(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        countSound(sound);
    }

    /**
     * Sounds are only tallied under their toString(); Minecraft's Level plays them to nearby
     * players instead.
     */
    private void countSound(SoundEvent sound) {
        sounds.computeIfAbsent(sound.toString(), key -> new AtomicInteger()).incrementAndGet();
    }

    protected void countParticles(String type, int count) {
        particles.computeIfAbsent(type, key -> new AtomicInteger()).addAndGet(Math.max(count, 1));
    }

    public Map<String, Integer> getParticleCounts() {
        return snapshot(particles);
    }

    public Map<String, Integer> getSoundCounts() {
        return snapshot(sounds);
    }

    private static Map<String, Integer> snapshot(Map<String, AtomicInteger> counts) {
        Map<String, Integer> result = new TreeMap<>();
        counts.forEach((key, value) -> result.put(key, value.get()));
        return result;
    }

    /** getEntitiesOfClass: entities of that class whose box meets the area */
    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB area) {
        List<T> result = new ArrayList<>();
        for (Entity entity : entities) {
            if (type.isInstance(entity) && !entity.m_213877_() && entity.m_20191_().intersects(area)) {
                result.add(type.cast(entity));
            }
        }
        return result;
    }

    /** getEntities: every entity but the excepted one whose box meets the area */
    public List<Entity> m_45933_(Entity except, AABB area) {
        List<Entity> result = m_45976_(Entity.class, area);
        result.remove(except);
        return result;
    }

    /** clip: walks the segment to the first solid block; a miss ends at the segment's end */
    public BlockHitResult m_45547_(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        // Samples the segment every 0.05 blocks, so a block crossed for less than that can be
        // skipped, and a hit lands on a sample point rather than the exact face crossing that
        // Minecraft's block walk returns.
        int steps = (int) Math.ceil(from.m_82554_(to) / 0.05);
        for (int i = 0; i <= steps; i++) {
            Vec3 point = steps == 0 ? from : from.m_165921_(to, (double) i / steps);
            BlockPos pos = new BlockPos((int) Math.floor(point.f_82479_), (int) Math.floor(point.f_82480_), (int) Math.floor(point.f_82481_));
            if (m_8055_(pos).m_60804_(this, pos)) {
                // Carries no block position or face, which Minecraft's BlockHitResult does.
                return new BlockHitResult(point, false);
            }
        }
        return new BlockHitResult(to, true);
    }

    /** getBlockState */
    public BlockState m_8055_(BlockPos pos) {
        // Flat fixed ground: every block below GROUND_Y is solid whatever the chunks would hold in
        // Minecraft's Level.
        return pos.getY() < GROUND_Y ? SOLID : AIR;
    }

    /** getServer */
    public MinecraftServer m_7654_() {
        return server;
    }

    /** damageSources */
    public DamageSources m_269111_() {
        return damageSources;
    }

    /** registryAccess */
    public RegistryAccess m_9598_() {
        return registryAccess;
    }
}

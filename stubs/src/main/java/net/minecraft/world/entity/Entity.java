// Stand-in for Minecraft's Entity (runtime member names): position, facing, box and bookkeeping of one entity.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import java.util.UUID;

public class Entity {
    private final UUID uuid = UUID.randomUUID();
    private final EntityType<?> type;
    private final Level level;
    private final String name;
    private volatile double x;
    private volatile double y;
    private volatile double z;
    private volatile float yRot;
    private volatile float xRot;
    private volatile int remainingFireTicks;
    private volatile boolean removed;

    public Entity(EntityType<?> type, Level level, String name) {
        this.type = type;
        this.level = level;
        this.name = name;
    }

    /** Moves the entity and turns it (yaw, pitch in degrees). */
    public void moveTo(double x, double y, double z, float yaw, float pitch) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yRot = yaw;
        this.xRot = pitch;
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public int getRemainingFireTicks() {
        return remainingFireTicks;
    }

    public void remove() {
        removed = true;
    }

    /** getUUID */
    public UUID m_20148_() {
        return uuid;
    }

    /** position */
    public Vec3 m_20182_() {
        return new Vec3(x, y, z);
    }

    public double m_20185_() {
        return x;
    }

    public double m_20186_() {
        return y;
    }

    public double m_20189_() {
        return z;
    }

    /** blockPosition */
    public BlockPos m_20183_() {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /** bbHeight */
    public float m_20206_() {
        // Every entity is 1.8 tall here; Minecraft takes the height from the entity's dimensions.
        return 1.8F;
    }

    /** bbWidth */
    public float m_20205_() {
        return 0.6F;
    }

    /** getEyeY: eyes 1.62 above the feet */
    public double m_20188_() {
        // Fixed at 1.62 here; in Minecraft eye height depends on the entity and its pose.
        return y + 1.62;
    }

    /** getEyePosition */
    public Vec3 m_146892_() {
        return new Vec3(x, m_20188_(), z);
    }

    /** getLookAngle, from pitch and yaw as the game computes it (yaw 0 looks along +z) */
    public Vec3 m_20154_() {
        double pitch = xRot * (Math.PI / 180.0);
        double yaw = -yRot * (Math.PI / 180.0);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    /** getBoundingBox */
    public AABB m_20191_() {
        double half = m_20205_() / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + m_20206_(), z + half);
    }

    /** distanceTo */
    public float m_20270_(Entity other) {
        return (float) m_20182_().m_82554_(other.m_20182_());
    }

    /** distanceToSqr */
    public double m_20275_(double px, double py, double pz) {
        return m_20182_().m_82557_(new Vec3(px, py, pz));
    }

    /** isAlive */
    public boolean m_6084_() {
        return !removed;
    }

    /** isInvulnerable: nothing in the stand-in world is */
    public boolean m_20147_() {
        // Always false here; Minecraft returns the entity's invulnerable flag.
        return false;
    }

    /** isRemoved */
    public boolean m_213877_() {
        return removed;
    }

    /** isCrouching: nobody crouches in the stand-in world */
    public boolean m_6047_() {
        // Always false; Minecraft checks for the crouching pose.
        return false;
    }

    /** getName */
    public Component m_7755_() {
        return Component.m_237113_(name);
    }

    /** getType */
    public EntityType<?> m_6095_() {
        return type;
    }

    /** level */
    public Level m_9236_() {
        return level;
    }

    /** hurt: an entity without health takes no damage */
    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    /** setRemainingFireTicks */
    public void m_7311_(int ticks) {
        remainingFireTicks = ticks;
    }

    /** sendSystemMessage: only players read it */
    public void m_213846_(Component message) {
    }
}

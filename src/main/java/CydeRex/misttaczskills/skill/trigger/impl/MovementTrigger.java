/*
 * Tracks how far each server-side player travels and how long they stand still, with one
 * MovementData per UUID in a static map shared by all instances. Each updateTriggerData call
 * measures the straight-line step from the previous sampled position and adds it to the running
 * total. It then switches the moving or still state and stores the new position as the next
 * baseline. shouldTrigger always returns true and nothing resets after firing, so progress keeps
 * accumulating. Getters on MovementData turn the stored values into still time in seconds, text
 * labels and yes/no thresholds.
 */
package CydeRex.misttaczskills.skill.trigger.impl;

import CydeRex.misttaczskills.skill.SkillManager;
import CydeRex.misttaczskills.skill.trigger.AbstractTrigger;
import CydeRex.misttaczskills.skill.trigger.TriggerType;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public class MovementTrigger extends AbstractTrigger {
    private static final Map<UUID, MovementData> playerMovementData = new HashMap<>();

    public MovementTrigger(TriggerType triggerType) {
        super(triggerType);
    }

    /**
     * The threshold and current count are ignored; every call fires.
     */
    @Override
    public boolean shouldTrigger(Player player, SkillManager.SkillConfig skillConfig, int currentCount, Object... args) {
        // 移动距离和静止时间都会持续触发
        return true;
    }

    @Override
    public void updateTriggerData(Player player, Object... args) {
        if (!(player instanceof ServerPlayer)) return;
        
        UUID playerUUID = player.m_20148_();
        MovementData data = playerMovementData.computeIfAbsent(playerUUID, k -> new MovementData());

        // One timestamp serves both stillStartTime and lastUpdateTime in this call, so the two
        // agree.
        long currentTime = System.currentTimeMillis();
        double currentX = player.m_20185_();
        double currentY = player.m_20186_();
        double currentZ = player.m_20189_();

        // 移动距离追踪
        if (data.lastX != 0.0 || data.lastY != 0.0 || data.lastZ != 0.0) {
            // Euclidean distance over all three axes, so vertical movement counts too: from
            // (10,64,10) to (13,64,14) the step is sqrt(9+16) = 5.0.
            double distance = Math.sqrt(Math.pow(currentX - data.lastX, 2) + 
                                      Math.pow(currentY - data.lastY, 2) + 
                                      Math.pow(currentZ - data.lastZ, 2));
            
            // 累计移动距离
            data.totalDistance += distance;

            // 超过0.1格视为正在移动
            if (distance > 0.1) {
                // Moved forward on every moving sample, so the still timer effectively starts at
                // the last movement.
                data.isMoving = true;
                data.stillStartTime = currentTime;
            } else if (data.isMoving) {
                // 停止移动，开始登记静止时间
                data.isMoving = false;
                // Only the first small step after moving restarts the timer; later small steps
                // leave it alone so still time keeps growing. Small steps are still added to
                // totalDistance above.
                data.stillStartTime = currentTime;
            }
        }

        // The baseline moves on every call, so each distance is measured against the previous
        // sample, not against where movement began.
        data.lastX = currentX;
        data.lastY = currentY;
        data.lastZ = currentZ;
        data.lastUpdateTime = currentTime;
    }

    @Override
    public boolean shouldResetAfterTrigger() {
        // 移动距离和静止时间都持续触发，不重置
        return false;
    }

    /**
     * 获取移动数据
     */
    public MovementData getPlayerMovementData(Player player) {
        return playerMovementData.get(player.m_20148_());
    }

    /**
     * 清理玩家数据
     */
    public static void clearPlayerData(Player player) {
        playerMovementData.remove(player.m_20148_());
    }

    /**
     * 移动数据类
     */
    public static class MovementData {
        public double totalDistance = 0.0;
        public double lastX = 0.0;
        public double lastY = 0.0;
        public double lastZ = 0.0;
        public boolean isMoving = false;
        /**
         * Set to creation time, so a record that has never moved reports still time counted from
         * its creation.
         */
        public long stillStartTime = System.currentTimeMillis();
        public long lastUpdateTime = 0L;
        public double maxSpeed = 0.0;
        public int sprintCount = 0;
        public long totalMovementTime = 0L;

        /**
         * 获取当前静止时间
         */
        public long getCurrentStillDuration() {
            if (isMoving) return 0;
            // Whole seconds, truncated: 2999 ms gives 2, and any moving state gives 0.
            return (System.currentTimeMillis() - stillStartTime) / 1000;
        }

        /**
         * 获取移动速度等级
         */
        public String getMovementSpeedLevel() {
            // Bounds are checked from lowest upward and the first one maxSpeed falls under picks
            // the label: 5.0 lands on the third.
            if (maxSpeed < 2.0) return "缓慢";
            if (maxSpeed < 4.0) return "正常";
            if (maxSpeed < 6.0) return "快速";
            if (maxSpeed < 8.0) return "极快";
            return "闪电";
        }

        /**
         * 判断是否为探险者（移动距离超过10000格）
         */
        public boolean isExplorer() {
            return totalDistance > 10000.0;
        }

        /**
         * 判断是否为静态射手（当前静止时间超过30秒）
         */
        public boolean isStaticShooter() {
            // Requires more than 30 whole seconds: 30.9 s truncates to 30 and fails, 31 s passes.
            return getCurrentStillDuration() > 30; // 30秒
        }

        /**
         * 更新最大速度
         */
        public void updateMaxSpeed(double speed) {
            // Keeps the largest value ever passed in; lower values are ignored.
            if (speed > maxSpeed) {
                maxSpeed = speed;
            }
        }

        /**
         * 记录冲刺次数
         */
        public void recordSprint() {
            sprintCount++;
        }

        /**
         * 获取平均移动速度
         */
        public double getAverageSpeed() {
            if (totalMovementTime == 0) return 0.0;
            // totalMovementTime is divided by 1000.0 first, so a distance of 300 over 60000 gives
            // 5.0. A zero time returns 0.0 instead of dividing by zero.
            return totalDistance / (totalMovementTime / 1000.0); // 米/秒
        }

        /**
         * 获取移动效率描述
         */
        public String getMovementEfficiencyDescription() {
            double avgSpeed = getAverageSpeed();
            if (avgSpeed < 1.0) return "效率低";
            if (avgSpeed < 3.0) return "效率中等";
            if (avgSpeed < 5.0) return "效率高";
            return "效率极高";
        }
    }
}

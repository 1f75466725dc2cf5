/*
 * Keeps per-player firing statistics for the FIRE_WEAPON trigger in a static map keyed by UUID.
 * shouldTrigger fires on every call and the count is never reset, so the work is in
 * updateTriggerData. For ServerPlayer instances it counts the shot, updates a running mean of the
 * gap between shots and tracks a streak of shots less than 500 ms apart. FireData turns those
 * figures into a rate label, a combo level and an accuracy ratio, and clearPlayerData drops a
 * player's record.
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

public class FireTrigger extends AbstractTrigger {
    
    private static final Map<UUID, FireData> playerFireData = new HashMap<>();
    
    public FireTrigger() {
        super(TriggerType.FIRE_WEAPON);
    }
    
    @Override
    public boolean shouldTrigger(Player player, SkillManager.SkillConfig skillConfig, int currentCount, Object... args) {
        // 开枪触发器每次调用都触发
        return true;
    }
    
    @Override
    public void updateTriggerData(Player player, Object... args) {
        if (!(player instanceof ServerPlayer)) {
            return;
        }
        
        UUID playerUUID = player.m_20148_();
        FireData data = playerFireData.computeIfAbsent(playerUUID, k -> new FireData());
        data.totalShots++;
        data.lastShotTime = System.currentTimeMillis();
        
        // 计算平均射击间隔
        if (data.previousShotTime > 0) {
            long interval = data.lastShotTime - data.previousShotTime;
            // Running mean over the totalShots - 1 intervals between shots. Example: average 300
            // over 3 intervals, and a fifth shot 500 ms later gives (900 + 500) / 4 = 350.
            data.averageShotInterval = 
                (data.averageShotInterval * (data.totalShots - 2) + interval) / (data.totalShots - 1);
        }
        
        // 检测连续射击
        if (data.totalShots > 1) {
            // Only the gap to the previous shot counts, and the second shot sets the streak to 1
            // whatever its gap. Shots at 0, 300, 600 and 1400 ms leave streaks of 0, 1, 2 and 1.
            long timeBetweenShots = data.lastShotTime - data.previousShotTime;
            if (timeBetweenShots < 500) { // 500ms内视为连续射击
                data.consecutiveShots++;
            } else {
                data.consecutiveShots = 1;
            }
        }
        // Stored last, after both gap calculations have used the old value.
        data.previousShotTime = data.lastShotTime;
    }
    
    @Override
    public boolean shouldResetAfterTrigger() {
        // 开枪触发器不重置计数
        return false;
    }
    
    /**
     * 获取玩家的开火数据
     */
    public FireData getPlayerFireData(Player player) {
        return playerFireData.get(player.m_20148_());
    }
    
    /**
     * 清理玩家的开火数据
     */
    public static void clearPlayerData(Player player) {
        playerFireData.remove(player.m_20148_());
    }
    
    /**
     * 开火记录内部类
     */
    public static class FireData {
        public int totalShots = 0;           // 总射击次数
        public long lastShotTime = 0;        // 最后一次射击时间
        public long previousShotTime = 0;    // 前一次射击时间
        public long averageShotInterval = 0; // 平均射击间隔（毫秒）
        public int consecutiveShots = 0;     // 连续射击次数
        public int burstCount = 0;           // 爆发（burst）射击次数
        public float accuracy = 0f;          // 准确度（命中率）
        public int hitsCount = 0;            // 命中次数（用于计算准确度）
        
        /**
         * 获取平均射速描述
         */
        public String getFireRateDescription() {
            // Stays 0 before a second shot, since the mean is set only from the second shot on.
            if (averageShotInterval == 0) {
                return "未知";
            }
            if (averageShotInterval < 100) {
                return "极高";
            } else if (averageShotInterval < 200) {
                return "高";
            } else if (averageShotInterval < 500) {
                return "中等";
            } else if (averageShotInterval < 1000) {
                return "低";
            } else {
                return "极低";
            }
        }
        
        /**
         * 检查是否是快速射手
         */
        public boolean isFastShooter() {
            // Needs more than 100 shots and a mean gap below 200 ms.
            return totalShots > 100 && averageShotInterval < 200;
        }
        
        /**
         * 更新准确度（需要武器命中数据支持）
         */
        public void updateAccuracy() {
            if (totalShots > 0) {
                // hitsCount grows through recordHit and totalShots through updateTriggerData. With
                // no shots, the previous accuracy is kept.
                accuracy = (float) hitsCount / totalShots;
            }
        }
        
        /**
         * 记录命中
         */
        public void recordHit() {
            hitsCount++;
            updateAccuracy();
        }
        
        /**
         * 获取连击等级
         */
        public int getComboLevel() {
            // Example: a streak of 12 shots is level 2.
            if (consecutiveShots < 5) return 0;
            if (consecutiveShots < 10) return 1;
            if (consecutiveShots < 20) return 2;
            if (consecutiveShots < 50) return 3;
            return 4;
        }
    }
}

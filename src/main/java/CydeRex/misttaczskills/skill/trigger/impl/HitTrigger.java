/*
 * Counts hits per player in a static map keyed by UUID, shared by every hit trigger type.
 * HIT_ENEMY fires once its count reaches the configured threshold and then resets; the other types
 * fire on every call and keep their counts. For ServerPlayer instances, updateTriggerData raises
 * the counter for its own type along with totalHits. It then stamps the time and refreshes
 * accuracy from shotsFired, which grows only through addShotFired.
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

public class HitTrigger extends AbstractTrigger {
    
    private static final Map<UUID, HitData> playerHitData = new HashMap<>();
    
    public HitTrigger(TriggerType triggerType) {
        super(triggerType);
    }
    
    @Override
    public boolean shouldTrigger(Player player, SkillManager.SkillConfig skillConfig, int currentCount, Object... args) {
        // 命中敌人触发器需要达到阈值才触发
        if (triggerType == TriggerType.HIT_ENEMY) {
            return currentCount >= skillConfig.threshold;
        }
        // 其他命中触发器每次命中都触发
        return true;
    }
    
    @Override
    public void updateTriggerData(Player player, Object... args) {
        if (!(player instanceof ServerPlayer)) {
            return;
        }
        
        UUID playerUUID = player.m_20148_();
        HitData data = playerHitData.computeIfAbsent(playerUUID, k -> new HitData());
        
        // 根据触发器类型更新相应数据
        switch (triggerType) {
            // Headshot and body hits also add to totalHits, which getHeadshotRatio uses as its
            // denominator. A trigger type not listed here gets only the timestamp.
            case HIT_ENEMY:
                data.totalHits++;
                break;
                
            case HIT_HEADSHOT:
                data.headshotHits++;
                data.totalHits++;
                break;
                
            case HIT_BODY:
                data.bodyHits++;
                data.totalHits++;
                break;
        }
        
        data.lastHitTime = System.currentTimeMillis();
        // While addShotFired has never run, shotsFired is 0 and accuracy keeps its previous value.
        data.updateAccuracy();
    }
    
    @Override
    public boolean shouldResetAfterTrigger() {
        // 只有命中敌人触发器需要重置计数
        return triggerType == TriggerType.HIT_ENEMY;
    }
    
    /**
     * 获取玩家的命中数据
     */
    public HitData getPlayerHitData(Player player) {
        return playerHitData.get(player.m_20148_());
    }
    
    /**
     * 清理玩家的数据
     */
    public static void clearPlayerData(Player player) {
        playerHitData.remove(player.m_20148_());
    }
    
    /**
     * 命中数据内部类
     */
    public static class HitData {
        public int totalHits = 0;              // 总命中次数
        public int headshotHits = 0;           // 爆头命中次数
        public int bodyHits = 0;               // 身体命中次数
        public long lastHitTime = 0;           // 最后命中时间
        public int consecutiveHeadshots = 0;   // 连续爆头次数
        public float accuracy = 0f;            // 总准确度
        public int shotsFired = 0;             // 总射击次数
        
        /**
         * 更新准确度
         */
        public void updateAccuracy() {
            // Example: 12 hits from 20 shots give 0.6.
            if (shotsFired > 0) {
                accuracy = (float) totalHits / shotsFired;
            }
        }
        
        /**
         * 获取爆头率
         */
        public float getHeadshotRatio() {
            if (totalHits == 0) {
                return 0f;
            }
            // Example: 3 headshots out of 12 hits give 0.25.
            return (float) headshotHits / totalHits;
        }
        
        /**
         * 检查是否是枪法专家（高准确度+大量爆头）
         */
        public boolean isMarksman() {
            // Needs accuracy above 0.8 and more than 50 headshots.
            return accuracy > 0.8f && headshotHits > 50;
        }
        
        /**
         * 添加射击次数
         */
        public void addShotFired() {
            shotsFired++;
            updateAccuracy();
        }
        
        /**
         * 记录连续爆头
         */
        public void recordConsecutiveHeadshot() {
            consecutiveHeadshots++;
        }
        
        /**
         * 重置连续爆头
         */
        public void resetConsecutiveHeadshots() {
            consecutiveHeadshots = 0;
        }
    }
}

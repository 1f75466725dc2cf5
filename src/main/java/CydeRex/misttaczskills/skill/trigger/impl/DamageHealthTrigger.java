/*
 * Records damage and low-health statistics per player in a static map keyed by UUID and decides
 * when a damage or health skill fires. The constructor maps the TriggerType onto DamageHealthType,
 * which then picks the branch in shouldTrigger and updateTriggerData. TAKE_DAMAGE counts hits and
 * resets after firing, while LOW_HEALTH compares a health fraction from args[0] with a percentage
 * threshold and keeps its count. The helper methods combine the stored survival level with values
 * read from the player to give damage reduction, a regeneration multiplier and danger checks.
 * Entries are created on the first ServerPlayer update and removed by clearPlayerData.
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

public class DamageHealthTrigger extends AbstractTrigger {
    
    /**
     * Static, so instances of both damage types write into the same per-player record.
     */
    private static final Map<UUID, DamageHealthData> playerDamageData = new HashMap<>();
    private final DamageHealthType damageHealthType;
    
    public enum DamageHealthType {
        TAKE_DAMAGE,     // 受到伤害
        LOW_HEALTH       // 生命值低于阈值
    }
    
    public DamageHealthTrigger(TriggerType triggerType) {
        super(triggerType);
        switch (triggerType) {
            case TAKE_DAMAGE:
                this.damageHealthType = DamageHealthType.TAKE_DAMAGE;
                break;
            case LOW_HEALTH:
                this.damageHealthType = DamageHealthType.LOW_HEALTH;
                break;
            // Any trigger type besides TAKE_DAMAGE and LOW_HEALTH falls back to hit counting.
            default:
                this.damageHealthType = DamageHealthType.TAKE_DAMAGE;
        }
    }
    
    @Override
    public boolean shouldTrigger(Player player, SkillManager.SkillConfig skillConfig, int currentCount, Object... args) {
        if (!validateArgs(args)) {
            return false;
        }
        
        switch (damageHealthType) {
            case TAKE_DAMAGE:
                // 每受到指定次数的伤害触发
                return currentCount >= skillConfig.threshold;
                
            case LOW_HEALTH:
                // 当生命值低于指定百分比时触发
                if (args.length > 0 && args[0] instanceof Float healthPercentage) {
                    // The threshold is read as a whole percentage: 25 becomes 0.25, so a fraction
                    // of 0.2 fires and 0.3 does not. args[0] must be a boxed Float; a Double or a
                    // missing value never fires.
                    float thresholdPercentage = skillConfig.threshold / 100f;
                    return healthPercentage <= thresholdPercentage;
                }
                return false;
                
            default:
                return false;
        }
    }
    
    @Override
    public void updateTriggerData(Player player, Object... args) {
        if (!(player instanceof ServerPlayer)) {
            return;
        }
        
        UUID playerUUID = player.m_20148_();
        // Reached only for ServerPlayer instances, so only they get a record.
        DamageHealthData data = playerDamageData.computeIfAbsent(playerUUID, k -> new DamageHealthData());
        
        switch (damageHealthType) {
            case TAKE_DAMAGE:
                // 记录受到的伤害
                data.totalDamageTaken++;
                // The hit count and timestamp change on every call. The source in args[1] and the
                // amount in args[0] are optional extras.
                data.lastDamageTime = System.currentTimeMillis();
                
                // 记录伤害来源（如果有）
                if (args.length > 1 && args[1] instanceof String damageSource) {
                    // Counts hits per source string; the first hit from a new source stores 0 + 1.
                    data.damageSourceMap.put(damageSource, 
                        data.damageSourceMap.getOrDefault(damageSource, 0) + 1);
                }
                
                // 计算伤害量（如果有）
                if (args.length > 0 && args[0] instanceof Float damage) {
                    data.totalDamageAmount += damage;
                    
                    // 检查是否受到过濒死伤害
                    if (damage >= player.m_21223_()) {
                        // Counted when one hit's amount is at least the value player.m_21223_()
                        // gives at update time.
                        data.nearDeathExperiences++;
                    }
                }
                break;
                
            case LOW_HEALTH:
                // 记录低血量状态
                data.lowHealthCount++;
                data.lastLowHealthTime = System.currentTimeMillis();
                
                // 记录最低血量记录
                if (args.length > 0 && args[0] instanceof Float healthPercentage) {
                    // A stored 0 is treated as no record yet, so the first reading is always kept.
                    // After that, only a lower value replaces it: 0.4 then 0.3 leaves 0.3, and a
                    // later 0.5 is ignored.
                    if (healthPercentage < data.lowestHealthPercentage || data.lowestHealthPercentage == 0) {
                        data.lowestHealthPercentage = healthPercentage;
                    }
                }
                break;
        }
    }
    
    @Override
    public boolean shouldResetAfterTrigger() {
        // 受到伤害触发器在达到阈值后重置计数
        return damageHealthType == DamageHealthType.TAKE_DAMAGE;
    }
    
    /**
     * 检查伤害是否有效
     */
    public boolean isValidDamage(Player player, float damageAmount, String damageSource) {
        // 过滤无效伤害（如0伤害）
        if (damageAmount <= 0) {
            return false;
        }
        
        UUID playerUUID = player.m_20148_();
        DamageHealthData data = playerDamageData.get(playerUUID);
        
        // 忽略过于密集的连续伤害
        if (data != null) {
            // A hit within 200 ms of lastDamageTime is rejected, and players without a record
            // pass. Because updateTriggerData stamps lastDamageTime, checking a hit after
            // recording it sees an interval near zero and rejects it.
            long timeSinceLastDamage = System.currentTimeMillis() - data.lastDamageTime;
            if (timeSinceLastDamage < 200) { // 200ms内的伤害被忽略
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * 计算伤害减免（基于存活经验）
     */
    public float calculateDamageReduction(Player player) {
        DamageHealthData data = playerDamageData.get(player.m_20148_());
        if (data == null) {
            return 0f;
        }
        
        // The survival level runs from 0 to 5, so at 2% per level, level 3 gives 0.06 before the
        // cap below.
        int experience = data.getSurvivalExperience();
        float reduction = experience * 0.02f; // 每点经验2%减伤
        
        // 最大减免30%
        return Math.min(reduction, 0.3f);
    }
    
    /**
     * 检查是否应该触发濒死技能
     */
    public boolean shouldTriggerDesperationSkill(Player player) {
        DamageHealthData data = playerDamageData.get(player.m_20148_());
        if (data == null) {
            return false;
        }
        
        // 检查生命值是否极低（≤10%）
        float currentHealthPercentage = player.m_21223_() / player.m_21233_();
        
        // Needs both a ratio of m_21223_ to m_21233_ at or below 0.1 and at least three recorded
        // near-death hits; either alone is not enough.
        return currentHealthPercentage <= 0.1f && data.nearDeathExperiences >= 3;
    }
    
    /**
     * 计算生命恢复加速（基于生存能力）
     */
    public float calculateHealthRegenMultiplier(Player player) {
        DamageHealthData data = playerDamageData.get(player.m_20148_());
        if (data == null) {
            return 1.0f;
        }
        
        float currentHealthPercentage = player.m_21223_() / player.m_21233_();
        
        // 只有在低血量时才生效
        if (currentHealthPercentage <= 0.25f) {
            // Example: survival level 2 at a ratio of 0.2 gives 1.5 + 0.2 = 1.7. At any ratio
            // above 0.25 the multiplier stays 1.0.
            return 1.5f + (data.getSurvivalExperience() * 0.1f);
        }
        
        return 1.0f;
    }
    
    /**
     * 获取最常见的伤害来源
     */
    public String getMostDangerousDamageSource(Player player) {
        // Returns the placeholder string when there is no record or no source has been counted.
        // Otherwise it returns the source with the highest hit count, with ties settled by HashMap
        // iteration order.
        DamageHealthData data = playerDamageData.get(player.m_20148_());
        if (data == null || data.damageSourceMap.isEmpty()) {
            return "无";
        }
        
        // 找出最常见的伤害来源
        return data.damageSourceMap.entrySet().stream()
            .max(Map.Entry.comparingByValue())
            .map(Map.Entry::getKey)
            .orElse("无");
    }
    
    /**
     * 检查玩家是否处于危险状态
     */
    public boolean isPlayerInDanger(Player player) {
        float healthPercentage = player.m_21223_() / player.m_21233_();
        DamageHealthData data = playerDamageData.get(player.m_20148_());
        
        // The two paths use different limits. A ratio of 0.15 with the last hit 5 s ago is not
        // danger for a player with a record, but it is danger for one without a record, who is
        // judged by the 0.2 limit alone.
        if (data != null) {
            // 考虑最近受到的伤害
            long timeSinceLastDamage = System.currentTimeMillis() - data.lastDamageTime;
            return healthPercentage <= 0.3f && timeSinceLastDamage <= 3000; // 3秒内受到伤害且血量低于30%
        }
        
        return healthPercentage <= 0.2f; // 单纯根据血量判断
    }
    
    /**
     * 获取玩家的伤害和健康数据
     */
    public DamageHealthData getPlayerDamageData(Player player) {
        return playerDamageData.get(player.m_20148_());
    }
    
    /**
     * 清理玩家的数据
     */
    public static void clearPlayerData(Player player) {
        playerDamageData.remove(player.m_20148_());
    }
    
    /**
     * 伤害和健康数据内部类
     */
    public static class DamageHealthData {
        public int totalDamageTaken = 0;              // 受到的总伤害次数
        public float totalDamageAmount = 0f;           // 总伤害量
        public long lastDamageTime = 0;                // 最后受伤时间
        public int lowHealthCount = 0;                 // 低血量次数
        public long lastLowHealthTime = 0;             // 最后一次低血量时间
        public float lowestHealthPercentage = 0f;      // 记录过的最低血量百分比
        public int nearDeathExperiences = 0;           // 濒死经验（受到大量伤害）
        public Map<String, Integer> damageSourceMap = new HashMap<>(); // 伤害来源统计
        public int consecutiveLowHealthTriggers = 0;   // 连续低血量触发次数
        public long totalTimeInDanger = 0;             // 在危险状态下总时长
        
        /**
         * 获取生存经验等级（0-5）
         */
        public int getSurvivalExperience() {
            // 根据多个因素计算生存经验
            int combinedExperience = totalDamageTaken + 
                                   (lowHealthCount * 2) + 
                                   (nearDeathExperiences * 5);
            
            // Weighted sum: hits count once, low-health events twice and near-death hits five
            // times. Example: 20 hits, 5 low-health events and 2 near-death hits give 20 + 10 + 10
            // = 40, which is level 1.
            if (combinedExperience < 10) return 0;
            if (combinedExperience < 50) return 1;
            if (combinedExperience < 150) return 2;
            if (combinedExperience < 300) return 3;
            if (combinedExperience < 500) return 4;
            return 5;
        }
        
        /**
         * 获取平均伤害间隔（毫秒）
         */
        public long getAverageDamageInterval() {
            // Fewer than two hits give 0.
            if (totalDamageTaken <= 1) {
                return 0;
            }
            // The span works out to (now − lastDamageTime) plus 1000 ms per hit, divided by the
            // hit count. Four hits with the last one 2000 ms ago give (2000 + 4000) / 4 = 1500.
            long totalTime = System.currentTimeMillis() - (lastDamageTime - totalDamageTaken * 1000L);
            return totalTime / totalDamageTaken;
        }
        
        /**
         * 获取生存韧性（基于伤害恢复能力）
         */
        public float getSurvivalResilience() {
            // With no hits, resilience is 0, which getDangerAssessment maps to its last,
            // highest-danger label.
            if (totalDamageTaken == 0) {
                return 0f;
            }
            // 韧性 = 1 - 2 * (濒死经验 / 总伤害次数)，最低为0
            float deathRatio = (float) nearDeathExperiences / totalDamageTaken;
            // Example: 10 hits with 2 near-death give a ratio of 0.2 and resilience 0.6. Five or
            // more near-death hits out of 10 clamp to 0.
            return Math.max(0f, 1f - (deathRatio * 2f));
        }
        
        /**
         * 检查是否是生存专家（高生存经验 + 高韧性）
         */
        public boolean isSurvivalExpert() {
            // Level 4 needs a combined score of at least 300. Resilience above 0.8 means
            // near-death hits are under a tenth of all hits.
            return getSurvivalExperience() >= 4 && getSurvivalResilience() > 0.8f;
        }
        
        /**
         * 获取危险评估等级
         */
        public String getDangerAssessment() {
            float resilience = getSurvivalResilience();
            
            // Comparisons are strict, so exactly 0.6 falls into the third band, not the second.
            if (resilience > 0.8f) {
                return "极低";
            } else if (resilience > 0.6f) {
                return "低";
            } else if (resilience > 0.4f) {
                return "中等";
            } else if (resilience > 0.2f) {
                return "高";
            } else {
                return "极高";
            }
        }
    }
}

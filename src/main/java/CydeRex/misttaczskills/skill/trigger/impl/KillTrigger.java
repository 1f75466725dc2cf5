/*
 * Decides when kill-based skills fire and offers helpers that vet a kill and score the victim.
 * Counts are supplied by the caller, since updateTriggerData stores nothing. KILL_PROBABILITY
 * fires on every kill, other kill types fire once the passed count reaches the threshold, and
 * every type asks for a reset after firing.
 */
package CydeRex.misttaczskills.skill.trigger.impl;

import CydeRex.misttaczskills.skill.SkillManager;
import CydeRex.misttaczskills.skill.trigger.AbstractTrigger;
import CydeRex.misttaczskills.skill.trigger.TriggerType;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class KillTrigger extends AbstractTrigger {
    
    public KillTrigger() {
        // Without an argument, the trigger uses KILL_MOBS.
        this(TriggerType.KILL_MOBS);
    }
    
    public KillTrigger(TriggerType triggerType) {
        super(triggerType);
    }
    
    @Override
    public boolean shouldTrigger(Player player, SkillManager.SkillConfig skillConfig, int currentCount, Object... args) {
        if (!validateArgs(args)) {
            return false;
        }
        
        // 对于击杀概率触发器，每次击杀都触发
        if (triggerType == TriggerType.KILL_PROBABILITY) {
            return true;
        }
        
        // 其他击杀触发器需要达到阈值
        return currentCount >= skillConfig.threshold;
    }
    
    @Override
    public void updateTriggerData(Player player, Object... args) {
        // 击杀触发器不需要额外的数据更新
    }
    
    @Override
    public boolean shouldResetAfterTrigger() {
        // 击杀触发器需要重置计数
        return true;
    }
    
    /**
     * 检查是否应该触发击杀奖励
     * @param player 玩家
     * @param victim 被击杀的实体
     * @return 是否应该触发
     */
    public boolean isValidKill(Player player, LivingEntity victim) {
        // 基本的验证逻辑
        if (victim == null || victim == player) {
            // The checks run in order and the first failure rejects the kill: null or the player
            // itself, any Player, a distance over 100, then m_21224_ returning false.
            return false;
        }
        
        // 不触发对玩家的击杀奖励
        if (victim instanceof Player) {
            return false;
        }
        
        // 检查是否在合理距离内
        double distance = player.m_20270_(victim);
        // Exactly 100 still passes; only a larger value from m_20270_ rejects the kill.
        if (distance > 100) { // 超过100格的击杀不计入
            return false;
        }
        
        // 未死亡的实体不算击杀
        if (!victim.m_21224_()) {
            return false;
        }
        
        return true;
    }
    
    /**
     * 获取击杀分数（基于实体类型）
     * @param victim 被击杀的实体
     * @return 分数
     */
    public int getKillScore(LivingEntity victim) {
        if (victim == null) {
            return 0;
        }
        
        // Substring tests run in order, which decides overlaps. wither_skeleton is kept out of the
        // top tier and scores 2 through skeleton, zombie_villager scores 3 because it is tested
        // before zombie, and a type string with none of the words scores 1.
        String entityType = victim.m_6095_().toString();
        
        // 基于实体类型的基础分数
        if (entityType.contains("dragon") || (entityType.contains("wither") && !entityType.contains("wither_skeleton"))) {
            return 10; // 终极Boss
        } else if (entityType.contains("zombie_villager") || 
                   entityType.contains("witch") || 
                   entityType.contains("pillager") ||
                   entityType.contains("vindicator")) {
            return 3; // 精英怪
        } else if (entityType.contains("zombie") || 
                   entityType.contains("skeleton") ||
                   entityType.contains("spider") ||
                   entityType.contains("creeper")) {
            return 2; // 普通敌对生物
        } else {
            return 1; // 其他生物
        }
    }
}

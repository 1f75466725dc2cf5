package CydeRex.misttaczskills.skill.trigger;

import CydeRex.misttaczskills.skill.SkillManager;

import net.minecraft.world.entity.player.Player;

/**
 * Base for all skill triggers; one instance per TriggerType, shared by every player, so per-player
 * state must be kept outside the instance.
 */
public abstract class AbstractTrigger {
    protected final TriggerType triggerType;

    public AbstractTrigger(TriggerType triggerType) {
        this.triggerType = triggerType;
    }

    /**
     * 检查技能是否应该被触发
     * @param player 玩家
     * @param skillConfig 技能配置
     * @param currentCount 当前触发计数
     * @param args 额外参数，每个触发器可以使用不同的参数
     * @return 是否应该触发
     */
    public abstract boolean shouldTrigger(Player player, SkillManager.SkillConfig skillConfig, int currentCount, Object... args);

    /**
     * 更新触发数据
     * @param player 玩家
     * @param args 事件参数
     */
    public abstract void updateTriggerData(Player player, Object... args);

    /**
     * 获取是否在触发后重置计数
     */
    public abstract boolean shouldResetAfterTrigger();

    /**
     * 获取触发器类型
     */
    public TriggerType getTriggerType() {
        return triggerType;
    }

    /**
     * 验证参数是否有效
     * @param args 要验证的参数
     * @return 参数是否有效
     */
    protected boolean validateArgs(Object... args) {
        // Only rejects a null varargs array; an empty array passes, so subclasses must check
        // length and element types themselves.
        return args != null;
    }
}

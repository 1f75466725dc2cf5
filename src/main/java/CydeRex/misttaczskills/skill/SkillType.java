/*
 * Lists every skill, each with a display label, a lowercase lookup key and a description.
 * fromString turns a key back into a constant, ignoring case, and getIconPath gives each constant
 * its PNG file name.
 */
package CydeRex.misttaczskills.skill;

/**
 * 技能类型枚举
 * 包含所有可用的技能类型及其显示名称和资源路径信息
 */
public enum SkillType {
    TEST_SKILL("测试技能", "test_skill", "在聊天栏输出成功触发信息"),
    CHAIN_LIGHTNING("连锁闪电", "chain_lightning", "对目标及其周围敌人造成连锁闪电攻击"),
    REGENERATION_SKILL("生命恢复", "regeneration_skill", "给予玩家生命恢复2级效果"),
    SPEED_SKILL("迅捷加速", "speed_skill", "给予玩家速度2级效果"),
    REFILL_SKILL("回流", "refill_skill", "补充当前武器的主弹夹子弹，不超过武器上限"),
    SAINT_ROSE_BLESSING("圣罗的祝福", "saint_rose_blessing", "延长玩家身上所有药水效果5秒"),
    METEOR_STORM("天火", "meteor_storm", "生成陨石地带，从天上掉落陨石造成爆炸伤害"),
    DRAGON_SONIC_WAVE("狩龙音波", "dragon_sonic_wave", "从左右光环发射10发音波攻击，每发造成50点伤害"),
    METEOR_RING("陨环", "meteor_ring", "在天空中生成光环，释放强大的能量冲击波");

    private final String displayName;
    /**
     * Holds the lowercase key such as "chain_lightning". getName returns this field, while the
     * built-in Enum.name() still returns the constant name such as "CHAIN_LIGHTNING".
     */
    private final String name;
    private final String description;

    SkillType(String displayName, String name, String description) {
        this.displayName = displayName;
        this.name = name;
        this.description = description;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    // 获取对应的PNG资源文件名
    public String getIconPath() {
        return switch (this) {
            case TEST_SKILL -> "test_skill.png";
            case CHAIN_LIGHTNING -> "chain_lightning.png";
            case REGENERATION_SKILL -> "regeneration_skill.png";
            case SPEED_SKILL -> "speed_skill.png";
            case REFILL_SKILL -> "refill_skill.png";
            case SAINT_ROSE_BLESSING -> "saint_rose_blessing.png";
            case METEOR_STORM -> "meteor_storm.png";
            case DRAGON_SONIC_WAVE -> "dragon_sonic_wave.png";
            case METEOR_RING -> "meteor_ring.png";
            // Every current constant has its own case, so this branch only applies to a constant
            // added later without one.
            default -> "default.png";
        };
    }

    /**
     * 根据名称获取技能类型
     * @param name 技能名称
     * @return 对应的技能类型，如果找不到则返回null
     */
    public static SkillType fromString(String name) {
        for (SkillType type : values()) {
            // Compares against the lowercase key, ignoring case, so "Chain_Lightning" resolves to
            // CHAIN_LIGHTNING. A null argument makes equalsIgnoreCase return false, so it falls
            // through to null.
            if (type.name.equalsIgnoreCase(name)) {
                return type;
            }
        }
        // Unknown keys return null rather than throwing, so callers must check for null.
        return null;
    }
}

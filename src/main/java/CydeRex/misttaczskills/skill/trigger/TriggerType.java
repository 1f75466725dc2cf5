/*
 * Lists the events that can fire a skill. Each constant has a lowercase id used to look it up from
 * text, a display description, and the TriggerMode that says whether it counts toward a threshold
 * or rolls a chance.
 */
package CydeRex.misttaczskills.skill.trigger;

public enum TriggerType {
    KILL_MOBS("kill_mobs", "击杀多少只生物触发", TriggerMode.COUNT),
    LOW_AMMO("low_ammo", "剩余多少子弹时触发", TriggerMode.COUNT),
    CONSUME_AMMO("consume_ammo", "消耗多少子弹后触发", TriggerMode.COUNT),
    RELOAD("reload", "换弹时概率触发", TriggerMode.PROBABILITY),
    MELEE_ATTACK("melee_attack", "使用枪械近战时概率触发", TriggerMode.PROBABILITY),
    MELEE_KILL("melee_kill", "使用枪械近战击杀多少只生物时触发", TriggerMode.COUNT),
    MELEE_COUNT("melee_count", "使用多少次近战时触发", TriggerMode.COUNT),
    SWITCH_AWAY("switch_away", "枪械切换走时概率触发", TriggerMode.PROBABILITY),
    SWITCH_TO("switch_to", "切换到这把枪械时概率触发", TriggerMode.PROBABILITY),
    TAKE_DAMAGE("take_damage", "被攻击多少次时触发", TriggerMode.COUNT),
    LOW_HEALTH("low_health", "剩余多少生命时触发", TriggerMode.COUNT),
    HIT_ENEMY("hit_enemy", "命中敌人多少发时触发", TriggerMode.COUNT),
    HIT_HEADSHOT("hit_headshot", "命中敌人头部多少发时触发", TriggerMode.COUNT),
    HIT_BODY("hit_body", "命中敌人身体多少发时触发", TriggerMode.COUNT),
    FIRE_WEAPON("fire_weapon", "开火时概率触发", TriggerMode.PROBABILITY),
    MOVE_DISTANCE("move_distance", "移动多少格时概率触发", TriggerMode.PROBABILITY),
    STAY_STILL("stay_still", "静止不动多少秒时概率触发", TriggerMode.PROBABILITY),
    KILL_PROBABILITY("kill_probability", "击杀怪物后概率触发", TriggerMode.PROBABILITY);

    /**
     * This is the lookup id matched by fromString. It is a separate field from the enum's built-in
     * name(), so KILL_MOBS.getName() returns kill_mobs.
     */
    private final String name;
    private final String description;
    private final TriggerMode mode;

    TriggerType(String name, String description, TriggerMode mode) {
        this.name = name;
        this.description = description;
        this.mode = mode;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public TriggerMode getMode() {
        return mode;
    }

    public boolean isCountMode() {
        return mode == TriggerMode.COUNT;
    }

    public boolean isProbabilityMode() {
        return mode == TriggerMode.PROBABILITY;
    }

    /**
     * 获取触发器模式的描述
     */
    public String getModeDescription() {
        // Returns the mode's display name, not the mode's description.
        return mode.getName();
    }

    /**
     * 根据字符串查找触发器类型
     */
    public static TriggerType fromString(String str) {
        // Null or blank input gives null rather than an error.
        if (str == null || str.trim().isEmpty()) {
            return null;
        }
        String trimmed = str.trim();
        for (TriggerType type : values()) {
            // The match ignores case and runs after trimming, so " Kill_Mobs " resolves to
            // KILL_MOBS; a string that matches no id falls through and returns null.
            if (type.name.equalsIgnoreCase(trimmed)) {
                return type;
            }
        }
        return null;
    }
}

/*
 * Defines the two ways a trigger type fires: by reaching a set count, or by chance on each event.
 * Each mode carries a display name and a description.
 */
package CydeRex.misttaczskills.skill.trigger;

enum TriggerMode {
    COUNT("计数模式", "达到指定数量时触发"),
    PROBABILITY("概率模式", "每次有指定概率触发");

    private final String name;
    private final String description;

    TriggerMode(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}

/*
 * Keeps one registry, built on the first call to getInstance, that maps each registered
 * TriggerType to its trigger object, and routes skill checks, data updates and reset queries to
 * that object. Callers pass the type plus event arguments, and the manager looks up the trigger
 * and forwards the call. When no trigger is registered, checks answer false and updates do
 * nothing. Typed getters cast the stored object back to its concrete class for callers that need
 * class-specific methods, and clearAllPlayerData drops the per-player state held by several
 * trigger classes.
 */
package CydeRex.misttaczskills.skill.trigger;

import CydeRex.misttaczskills.skill.SkillManager;
import CydeRex.misttaczskills.skill.trigger.impl.AmmoTrigger;
import CydeRex.misttaczskills.skill.trigger.impl.DamageHealthTrigger;
import CydeRex.misttaczskills.skill.trigger.impl.FireTrigger;
import CydeRex.misttaczskills.skill.trigger.impl.HitTrigger;
import CydeRex.misttaczskills.skill.trigger.impl.KillTrigger;
import CydeRex.misttaczskills.skill.trigger.impl.MeleeTrigger;
import CydeRex.misttaczskills.skill.trigger.impl.MovementTrigger;
import CydeRex.misttaczskills.skill.trigger.impl.ReloadTrigger;
import CydeRex.misttaczskills.skill.trigger.impl.SwitchTrigger;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.player.Player;

public class TriggerManager {
    /**
     * Created lazily by getInstance; the constructor fills the map, so the instance always starts
     * with the full registry.
     */
    private static TriggerManager instance;

    /**
     * Holds one trigger object per type, even where two types share a class (LOW_AMMO and
     * CONSUME_AMMO get separate AmmoTrigger instances), so each object knows which type it serves.
     * HIT_HEADSHOT and HIT_BODY have no entry.
     */
    private final Map<TriggerType, AbstractTrigger> triggers = new HashMap<>();

    private TriggerManager() {
        initializeTriggers();
    }

    public static TriggerManager getInstance() {
        // The first call creates the instance; later calls return the same one.
        if (instance == null) {
            instance = new TriggerManager();
        }
        return instance;
    }

    private void initializeTriggers() {
        // KILL_MOBS 与 KILL_PROBABILITY 共用 KillTrigger
        triggers.put(TriggerType.KILL_MOBS, new KillTrigger(TriggerType.KILL_MOBS));
        triggers.put(TriggerType.KILL_PROBABILITY, new KillTrigger(TriggerType.KILL_PROBABILITY));
        triggers.put(TriggerType.LOW_AMMO, new AmmoTrigger(TriggerType.LOW_AMMO));
        triggers.put(TriggerType.CONSUME_AMMO, new AmmoTrigger(TriggerType.CONSUME_AMMO));
        // ReloadTrigger and FireTrigger are built without a type argument, unlike the other
        // trigger classes.
        triggers.put(TriggerType.RELOAD, new ReloadTrigger());
        triggers.put(TriggerType.MELEE_ATTACK, new MeleeTrigger(TriggerType.MELEE_ATTACK));
        triggers.put(TriggerType.MELEE_KILL, new MeleeTrigger(TriggerType.MELEE_KILL));
        triggers.put(TriggerType.MELEE_COUNT, new MeleeTrigger(TriggerType.MELEE_COUNT));
        triggers.put(TriggerType.SWITCH_AWAY, new SwitchTrigger(TriggerType.SWITCH_AWAY));
        triggers.put(TriggerType.SWITCH_TO, new SwitchTrigger(TriggerType.SWITCH_TO));
        triggers.put(TriggerType.TAKE_DAMAGE, new DamageHealthTrigger(TriggerType.TAKE_DAMAGE));
        triggers.put(TriggerType.LOW_HEALTH, new DamageHealthTrigger(TriggerType.LOW_HEALTH));
        triggers.put(TriggerType.HIT_ENEMY, new HitTrigger(TriggerType.HIT_ENEMY));
        triggers.put(TriggerType.FIRE_WEAPON, new FireTrigger());
        triggers.put(TriggerType.MOVE_DISTANCE, new MovementTrigger(TriggerType.MOVE_DISTANCE));
        triggers.put(TriggerType.STAY_STILL, new MovementTrigger(TriggerType.STAY_STILL));
    }

    /**
     * 获取指定类型的触发器
     */
    public AbstractTrigger getTrigger(TriggerType triggerType) {
        // Returns null for any type without an entry, such as HIT_HEADSHOT or HIT_BODY; the
        // methods below treat null as meaning there is no trigger.
        return triggers.get(triggerType);
    }

    /**
     * 检查技能是否应该被触发
     */
    public boolean shouldTriggerSkill(Player player, TriggerType triggerType, SkillManager.SkillConfig skillConfig, int currentCount, Object... args) {
        AbstractTrigger trigger = getTrigger(triggerType);
        // An unregistered type never fires a skill.
        if (trigger == null) {
            return false;
        }
        return trigger.shouldTrigger(player, skillConfig, currentCount, args);
    }

    /**
     * 更新触发数据
     */
    public void updateTriggerData(Player player, TriggerType triggerType, Object... args) {
        AbstractTrigger trigger = getTrigger(triggerType);
        // Updates for unregistered types are dropped without notice.
        if (trigger != null) {
            trigger.updateTriggerData(player, args);
        }
    }

    /**
     * 获取触发器是否应该在触发后重置计数
     */
    public boolean shouldResetAfterTrigger(TriggerType triggerType) {
        AbstractTrigger trigger = getTrigger(triggerType);
        // Unregistered types report no reset.
        if (trigger == null) {
            return false;
        }
        return trigger.shouldResetAfterTrigger();
    }

    /**
     * 获取击杀触发器实例
     */
    public KillTrigger getKillTrigger() {
        // Returns the KILL_MOBS instance; the KILL_PROBABILITY trigger is a separate KillTrigger
        // object, reachable through getTrigger.
        return (KillTrigger) getTrigger(TriggerType.KILL_MOBS);
    }

    /**
     * 获取子弹触发器实例
     */
    public AmmoTrigger getAmmoTrigger(TriggerType type) {
        // A type outside the ammo group returns null before any cast is tried; the melee, switch
        // and health getters below follow the same pattern.
        if (type == TriggerType.LOW_AMMO || type == TriggerType.CONSUME_AMMO) {
            return (AmmoTrigger) getTrigger(type);
        }
        return null;
    }

    /**
     * 获取换弹触发器实例
     */
    public ReloadTrigger getReloadTrigger() {
        return (ReloadTrigger) getTrigger(TriggerType.RELOAD);
    }

    /**
     * 获取近战触发器实例
     */
    public MeleeTrigger getMeleeTrigger(TriggerType type) {
        if (type == TriggerType.MELEE_ATTACK || type == TriggerType.MELEE_KILL || type == TriggerType.MELEE_COUNT) {
            return (MeleeTrigger) getTrigger(type);
        }
        return null;
    }

    /**
     * 获取切枪触发器实例
     */
    public SwitchTrigger getSwitchTrigger(TriggerType type) {
        if (type == TriggerType.SWITCH_TO || type == TriggerType.SWITCH_AWAY) {
            return (SwitchTrigger) getTrigger(type);
        }
        return null;
    }

    /**
     * 获取血量相关触发器实例
     */
    public DamageHealthTrigger getDamageHealthTrigger(TriggerType type) {
        if (type == TriggerType.TAKE_DAMAGE || type == TriggerType.LOW_HEALTH) {
            return (DamageHealthTrigger) getTrigger(type);
        }
        return null;
    }

    /**
     * 清空所有玩家相关数据
     */
    public void clearAllPlayerData(Player player) {
        // These are static calls on each class, independent of the registered instances, so one
        // call covers both objects of a shared class. KillTrigger, HitTrigger, FireTrigger and
        // MovementTrigger are not called here.
        AmmoTrigger.clearPlayerData(player);
        MeleeTrigger.clearPlayerData(player);
        ReloadTrigger.clearPlayerData(player);
        SwitchTrigger.clearPlayerData(player);
        DamageHealthTrigger.clearPlayerData(player);
    }

    /**
     * 获取所有支持的触发器类型
     */
    public TriggerType[] getAllTriggerTypes() {
        // Lists every enum constant, including the two with no registered trigger, so check
        // isValidTriggerType before relying on one.
        return TriggerType.values();
    }

    /**
     * 检查触发器类型是否有效
     */
    public boolean isValidTriggerType(TriggerType triggerType) {
        // True only for the 16 types registered in initializeTriggers.
        return triggers.containsKey(triggerType);
    }
}

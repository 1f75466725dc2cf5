/*
 * Keeps melee statistics for each player and decides when a melee trigger fires. The constructor
 * turns the trigger type into one of three modes. updateTriggerData records attacks or kills in a
 * MeleeData kept in a static map keyed by the player's UUID. shouldTrigger fires on every call in
 * ATTACK mode and only at the configured threshold in the other two. Helper methods read the same
 * map to filter attacks by target, held item, range and a half-second cooldown, and to derive a
 * combo damage multiplier. An entry stays until clearPlayerData removes it.
 */
package CydeRex.misttaczskills.skill.trigger.impl;

import CydeRex.misttaczskills.skill.SkillManager;
import CydeRex.misttaczskills.skill.trigger.AbstractTrigger;
import CydeRex.misttaczskills.skill.trigger.TriggerType;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class MeleeTrigger extends AbstractTrigger {
    /**
     * Static, so the ATTACK, KILL and COUNT instances all read and write the same MeleeData for a
     * given player.
     */
    private static final Map<UUID, MeleeData> playerMeleeData = new HashMap<>();

    public enum MeleeType {
        ATTACK, KILL, COUNT
    }

    private final MeleeType meleeType;

    public MeleeTrigger(TriggerType triggerType) {
        super(triggerType);
        // Any trigger type other than the three melee ones falls back to ATTACK, which fires on
        // every call and never resets.
        switch (triggerType) {
            case MELEE_ATTACK -> this.meleeType = MeleeType.ATTACK;
            case MELEE_KILL -> this.meleeType = MeleeType.KILL;
            case MELEE_COUNT -> this.meleeType = MeleeType.COUNT;
            default -> this.meleeType = MeleeType.ATTACK;
        }
    }

    @Override
    public boolean shouldTrigger(Player player, SkillManager.SkillConfig skillConfig, int currentCount, Object... args) {
        // If the inherited argument check fails, nothing fires in any mode.
        if (!validateArgs(args)) return false;

        switch (meleeType) {
            case ATTACK:
                // 每次攻击都触发（用于统计进度）
                return true;
            case KILL:
            // KILL and COUNT compare the count the caller passes in, not the stored totals: with
            // threshold 5, counts 0 to 4 return false and 5 returns true.
            case COUNT:
                // 只有达到阈值才触发经验
                return currentCount >= skillConfig.threshold;
            default:
                return false;
        }
    }

    @Override
    public void updateTriggerData(Player player, Object... args) {
        // Only server-side players are recorded, so calls with any other Player leave the map
        // untouched.
        if (!(player instanceof ServerPlayer)) return;
        UUID playerUUID = player.m_20148_();
        MeleeData data = playerMeleeData.computeIfAbsent(playerUUID, k -> new MeleeData());

        switch (meleeType) {
            case ATTACK:
                data.totalAttacks++;
                data.lastAttackTime = System.currentTimeMillis();
                break;
            case KILL:
                data.totalKills++;
                data.lastKillTime = System.currentTimeMillis();
                break;
            // COUNT shares totalAttacks with ATTACK but does not touch lastAttackTime, so it has
            // no effect on the cooldown or the combo window.
            case COUNT:
                data.totalAttacks++;
                break;
        }

        // 记录目标信息
        if (args.length > 0 && args[0] instanceof LivingEntity target) {
            // Only the first argument is inspected; any other type there leaves lastTargetType as
            // it was.
            data.lastTargetType = target.m_6095_().toString();
        }
    }

    /**
     * For KILL and COUNT the caller may restart the count after firing, while ATTACK keeps
     * accumulating.
     */
    @Override
    public boolean shouldResetAfterTrigger() {
        // 普通攻击不重置进度（持续统计），击杀和计数触发后重置
        return this.meleeType != MeleeType.ATTACK;
    }

    /**
     * 验证近战攻击是否有效
     */
    public boolean isValidMeleeAttack(Player player, LivingEntity target, ItemStack weapon) {
        // 检查目标是否有效
        if (target == null || target == player) return false;

        // 检查是否手持TACZ武器
        if (!isTaczWeapon(weapon)) return false;

        // 检查距离（近战攻击范围）
        double distance = player.m_20270_(target);
        // The bound is inclusive: a value of exactly 4.0 still passes.
        if (distance > 4.0) return false; // 近战范围

        // 检查冷却时间
        UUID playerUUID = player.m_20148_();
        MeleeData data = playerMeleeData.get(playerUUID);
        // With no stored record the cooldown check is skipped. Otherwise it is measured from
        // lastAttackTime, which only ATTACK-mode updates set: 499 ms after that is rejected and
        // 500 ms passes.
        if (data != null) {
            long timeSinceLastAttack = System.currentTimeMillis() - data.lastAttackTime;
            if (timeSinceLastAttack < 500) { // 0.5秒冷却
                return false;
            }
        }

        return true;
    }

    /**
     * 检查物品是否是TACZ武器
     */
    private boolean isTaczWeapon(ItemStack weapon) {
        if (weapon.m_41619_()) return false;
        // Case-insensitive substring test on the item's text, so any item whose text contains one
        // of these words matches. Empty stacks are rejected before the test.
        String weaponName = weapon.m_41720_().toString().toLowerCase();
        return weaponName.contains("tacz") ||
                weaponName.contains("gun") ||
                weaponName.contains("rifle") ||
                weaponName.contains("pistol") ||
                weaponName.contains("shotgun") ||
                weaponName.contains("sniper");
    }

    /**
     * 计算近战伤害倍率
     */
    public float calculateMeleeDamageMultiplier(Player player, ItemStack weapon) {
        MeleeData data = playerMeleeData.get(player.m_20148_());
        if (data == null) return 1.0f;

        // 连击加成
        int comboCount = data.getComboCount();
        // Each combo step adds 0.1: a combo of 4 gives 1.4, and from a combo of 10 upward the
        // result is clamped to 2.0.
        float multiplier = 1.0f + (comboCount * 0.1f); // 每连击增加10%伤害

        // 最大100%加成
        return Math.min(multiplier, 2.0f);
    }

    /**
     * 检查是否可以触发连击
     */
    public boolean canTriggerCombo(Player player) {
        MeleeData data = playerMeleeData.get(player.m_20148_());
        if (data == null) return false;

        // 检查连击时间窗口（3秒内）
        long timeSinceLastAttack = System.currentTimeMillis() - data.lastAttackTime;
        // The window is inclusive: exactly 3000 ms since the last recorded attack still allows a
        // combo.
        return timeSinceLastAttack <= 3000; // 3秒连击窗口
    }

    /**
     * 重置连击
     */
    public void resetCombo(Player player) {
        MeleeData data = playerMeleeData.get(player.m_20148_());
        if (data != null) {
            data.comboCount = 0;
        }
    }

    /**
     * 获取玩家近战数据
     */
    public MeleeData getPlayerMeleeData(Player player) {
        return playerMeleeData.get(player.m_20148_());
    }

    /**
     * 清理玩家数据
     */
    public static void clearPlayerData(Player player) {
        // Dropping the entry discards all stats; the next updateTriggerData call creates a zeroed
        // record.
        playerMeleeData.remove(player.m_20148_());
    }

    /**
     * 近战数据类
     */
    public static class MeleeData {
        public int totalAttacks = 0;
        public int totalKills = 0;
        public long lastAttackTime = 0L;
        public long lastKillTime = 0L;
        public String lastTargetType = "";
        /**
         * Changed only by addCombo, resetCombo and the expiry inside getComboCount.
         */
        public int comboCount = 0;
        public float totalDamageDealt = 0.0f;

        /**
         * 获取连击数
         */
        public int getComboCount() {
            // 检查连击是否过期
            long timeSinceLastAttack = System.currentTimeMillis() - lastAttackTime;
            // Reading has a side effect: once more than 3000 ms have passed since lastAttackTime
            // the stored count is zeroed, so later reads also see 0.
            if (timeSinceLastAttack > 3000) { // 3秒连击窗口
                comboCount = 0;
            }
            return comboCount;
        }

        /**
         * 增加连击
         */
        public void addCombo() {
            long timeSinceLastAttack = System.currentTimeMillis() - lastAttackTime;
            // A call within 3000 ms of the last attack extends the chain. Otherwise the chain
            // restarts at 1 rather than 0, so this call counts as its first hit.
            if (timeSinceLastAttack <= 3000) { // 3秒连击窗口
                comboCount++;
            } else {
                comboCount = 1; // 重新开始连击
            }
        }

        /**
         * 获取击杀率
         */
        public float getKillRatio() {
            if (totalAttacks == 0) return 0.0f;
            // Cast to float before dividing, so 3 kills over 12 attacks yield 0.25 instead of
            // integer 0.
            return (float) totalKills / totalAttacks;
        }

        /**
         * 获取平均每次攻击的伤害
         */
        public float getAverageDamage() {
            if (totalAttacks == 0) return 0.0f;
            return totalDamageDealt / totalAttacks;
        }
    }
}

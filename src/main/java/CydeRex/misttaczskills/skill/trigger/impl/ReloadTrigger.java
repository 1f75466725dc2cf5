/*
 * Counts reloads for each server-side player in a static UUID-keyed map shared by all instances.
 * The RELOAD trigger fires on every call without resetting progress. updateTriggerData bumps the
 * totals and timestamp. When the first argument is an ItemStack, it also records the item and
 * folds the gap since the previous reload into a running average interval. Other helpers read the
 * same record to reject reloads within one second, to turn the reload total into a proficiency
 * level and speed multiplier, and to track a streak of consecutive reloads that feeds
 * shouldTriggerFastReload.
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
import net.minecraft.world.item.ItemStack;

public class ReloadTrigger extends AbstractTrigger {
    private static final Map<UUID, ReloadData> playerReloadData = new HashMap<>();

    public ReloadTrigger() {
        super(TriggerType.RELOAD);
    }

    /**
     * Every reload fires; neither the threshold nor the count is consulted.
     */
    @Override
    public boolean shouldTrigger(Player player, SkillManager.SkillConfig skillConfig, int currentCount, Object... args) {
        // 每次装填都触发经验
        return true;
    }

    @Override
    public void updateTriggerData(Player player, Object... args) {
        if (!(player instanceof ServerPlayer)) return;
        
        UUID playerUUID = player.m_20148_();
        ReloadData data = playerReloadData.computeIfAbsent(playerUUID, k -> new ReloadData());

        data.totalReloads++;
        // lastReloadTime is already the current time here, so the interval below has to measure
        // from previousReloadTime instead.
        data.lastReloadTime = System.currentTimeMillis();

        // 记录装填信息
        if (args.length > 0 && args[0] instanceof ItemStack weapon) {
            data.lastWeaponReloaded = weapon.m_41720_().toString();
            
            // 记录装填间隔
            if (data.reloadCount > 0) {
                // previousReloadTime is only set on calls that carried an ItemStack, so the gap
                // spans back to the last such call.
                long interval = System.currentTimeMillis() - data.previousReloadTime;
                // Incremental mean over the earlier gaps using integer division. On the third call
                // reloadCount is 2, so a stored average of 3000 and a new gap of 6000 give (3000*1
                // + 6000) / 2 = 4500.
                data.averageReloadInterval = (data.averageReloadInterval * (data.reloadCount - 1) + interval) / data.reloadCount;
            }
            data.previousReloadTime = data.lastReloadTime;
        }

        // Incremented last, so the averaging above divides by the number of earlier calls.
        data.reloadCount++;
    }

    @Override
    public boolean shouldResetAfterTrigger() {
        // 装填触发经验后不重置进度（持续统计）
        return false;
    }

    /**
     * 检查装填是否有效
     */
    public boolean isValidReload(Player player, ItemStack weapon) {
        // 检查武器是否存在
        if (weapon.m_41619_() || !isTaczWeapon(weapon)) return false;

        // 检查装填冷却（1秒内重复装填无效）
        UUID playerUUID = player.m_20148_();
        ReloadData data = playerReloadData.get(playerUUID);
        if (data != null) {
            long timeSinceLastReload = System.currentTimeMillis() - data.lastReloadTime;
            // Strict comparison: 999 ms after the last reload is rejected and 1000 ms passes. With
            // no record there is no cooldown.
            if (timeSinceLastReload < 1000) { // 1秒冷却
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
        String weaponName = weapon.m_41720_().toString().toLowerCase();
        return weaponName.contains("tacz") ||
                weaponName.contains("gun") ||
                weaponName.contains("rifle") ||
                weaponName.contains("pistol") ||
                weaponName.contains("shotgun") ||
                weaponName.contains("sniper");
    }

    /**
     * 计算装填速度加成
     */
    public float calculateReloadSpeedMultiplier(Player player) {
        ReloadData data = playerReloadData.get(player.m_20148_());
        if (data == null) return 1.0f;

        // 装填熟练度加成
        int proficiency = data.getReloadProficiency();
        // Proficiency runs from 0 to 5 at 5% per level, so level 3 gives 1.15.
        float speedMultiplier = 1.0f + (proficiency * 0.05f); // 每级增加5%装填速度

        // 最大100%加成
        return Math.min(speedMultiplier, 2.0f);
    }

    /**
     * 检查是否触发快速装填
     */
    public boolean shouldTriggerFastReload(Player player) {
        ReloadData data = playerReloadData.get(player.m_20148_());
        if (data == null) return false;

        // 检查连续装填时间（5秒内连续装填3次以上）
        long timeSinceLastReload = System.currentTimeMillis() - data.lastReloadTime;
        // Both conditions are required: a streak of at least 3 and a last reload no more than 5000
        // ms ago.
        return timeSinceLastReload <= 5000 && data.consecutiveReloads >= 3;
    }

    /**
     * 记录连续装填
     */
    public void recordConsecutiveReload(Player player) {
        UUID playerUUID = player.m_20148_();
        ReloadData data = playerReloadData.computeIfAbsent(playerUUID, k -> new ReloadData());

        long timeSinceLastReload = System.currentTimeMillis() - data.lastReloadTime;
        // Measured from lastReloadTime, so the order of calls matters: if updateTriggerData has
        // just run, the gap is near zero and the streak grows. Beyond 10000 ms the streak restarts
        // at 1.
        if (timeSinceLastReload <= 10000) { // 10秒内的连续装填
            data.consecutiveReloads++;
        } else {
            data.consecutiveReloads = 1; // 重新开始连续装填
        }
    }

    /**
     * 重置连续装填
     */
    public void resetConsecutiveReloads(Player player) {
        ReloadData data = playerReloadData.get(player.m_20148_());
        if (data != null) {
            data.consecutiveReloads = 0;
        }
    }

    /**
     * 获取玩家装填数据
     */
    public ReloadData getPlayerReloadData(Player player) {
        return playerReloadData.get(player.m_20148_());
    }

    /**
     * 清理玩家数据
     */
    public static void clearPlayerData(Player player) {
        playerReloadData.remove(player.m_20148_());
    }

    /**
     * 装填数据类
     */
    public static class ReloadData {
        public int totalReloads = 0;
        public int reloadCount = 0;
        public long lastReloadTime = 0L;
        public long previousReloadTime = 0L;
        public long averageReloadInterval = 0L;
        public String lastWeaponReloaded = "";
        public int consecutiveReloads = 0;
        public int emergencyReloads = 0;
        public int perfectReloads = 0;

        /**
         * 获取装填熟练度
         */
        public int getReloadProficiency() {
            // Bands of totalReloads: 0-9 give 0, 10-49 give 1, 50-99 give 2, 100-249 give 3,
            // 250-499 give 4 and 500 or more give 5; for example 120 reloads give 3.
            if (totalReloads < 10) return 0; // 新手
            if (totalReloads < 50) return 1; // 初级
            if (totalReloads < 100) return 2; // 中级
            if (totalReloads < 250) return 3; // 高级
            if (totalReloads < 500) return 4; // 专家
            return 5; // 大师
        }

        /**
         * 获取装填效率
         */
        public float getReloadEfficiency() {
            if (totalReloads == 0) return 0.0f;
            float emergencyRatio = (float) emergencyReloads / totalReloads;
            float perfectRatio = (float) perfectReloads / totalReloads;
            // The perfect share is weighted 2.0 and the emergency share subtracts at 0.5: 10
            // perfect and 4 emergency out of 20 give 2*0.5 - 0.5*0.2 = 0.9.
            return (perfectRatio * 2.0f) - (emergencyRatio * 0.5f);
        }

        /**
         * 判断是否为装填专家
         */
        public boolean isReloadExpert() {
            // A proficiency of at least 4 needs 250 or more reloads.
            return getReloadProficiency() >= 4 && getReloadEfficiency() > 0.8f;
        }

        /**
         * 获取装填速度描述
         */
        public String getReloadSpeedDescription() {
            // A zero average is reported as unknown, which includes a record with fewer than two
            // gaps measured.
            if (averageReloadInterval == 0) return "未知";
            if (averageReloadInterval < 2000) return "极快"; // 2秒以下
            if (averageReloadInterval < 3000) return "快速"; // 2-3秒
            if (averageReloadInterval < 4000) return "正常"; // 3-4秒
            if (averageReloadInterval < 6000) return "较慢"; // 4-6秒
            return "缓慢"; // 6秒以上
        }
    }
}

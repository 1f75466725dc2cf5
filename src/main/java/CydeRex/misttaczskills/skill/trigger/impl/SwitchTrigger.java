/*
 * Records weapon-switch statistics for each player in a static UUID-keyed map shared by all
 * instances. The constructor decides whether this trigger counts switches to a weapon or away from
 * one. Every call fires and nothing resets. updateTriggerData bumps the matching counter, stores
 * the item from the first argument, updates a running average of intervals and flags fast
 * switches. Only after that does it advance lastSwitchTime and switchCount. SWITCH_TO and
 * SWITCH_AWAY instances share one record per player, so both feed the same interval and
 * fast-switch fields. Helpers read the record to filter switches, derive proficiency and speed
 * multipliers, and tally item usage.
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

public class SwitchTrigger extends AbstractTrigger {
    private static final Map<UUID, SwitchData> playerSwitchData = new HashMap<>();

    public enum SwitchType {
        SWITCH_TO, SWITCH_AWAY
    }

    private final SwitchType switchType;

    public SwitchTrigger(TriggerType triggerType) {
        super(triggerType);
        switch (triggerType) {
            case SWITCH_TO -> this.switchType = SwitchType.SWITCH_TO;
            case SWITCH_AWAY -> this.switchType = SwitchType.SWITCH_AWAY;
            // Any other trigger type falls back to SWITCH_TO.
            default -> this.switchType = SwitchType.SWITCH_TO;
        }
    }

    @Override
    public boolean shouldTrigger(Player player, SkillManager.SkillConfig skillConfig, int currentCount, Object... args) {
        // 无阈值要求，每次切枪都触发
        return true;
    }

    @Override
    public void updateTriggerData(Player player, Object... args) {
        if (!(player instanceof ServerPlayer)) return;
        
        UUID playerUUID = player.m_20148_();
        SwitchData data = playerSwitchData.computeIfAbsent(playerUUID, k -> new SwitchData());

        long currentTime = System.currentTimeMillis();

        if (switchType == SwitchType.SWITCH_TO) {
            data.totalSwitchTo++;
            data.lastSwitchToTime = currentTime;
            
            // 记录切换到的武器
            if (args.length > 0 && args[0] instanceof ItemStack newWeapon) {
                data.lastWeaponSwitchedTo = newWeapon.m_41720_().toString();
            }
        } else {
            data.totalSwitchAway++;
            data.lastSwitchAwayTime = currentTime;
            
            // 记录切换离开的武器
            if (args.length > 0 && args[0] instanceof ItemStack oldWeapon) {
                data.lastWeaponSwitchedFrom = oldWeapon.m_41720_().toString();
            }
        }

        // 记录切枪间隔
        if (data.switchCount > 0) {
            // On the second call switchCount is 1, so the average becomes the first interval. On
            // the third it is (avg*1 + interval) / 2, for example (800 + 400) / 2 = 600.
            long interval = currentTime - data.lastSwitchTime;
            data.averageSwitchInterval = (data.averageSwitchInterval * (data.switchCount - 1) + interval) / data.switchCount;
        }

        // 检查快速切枪（距上次切枪1秒内），需在更新上次切枪时间之前
        checkFastSwitch(data, currentTime);

        // The time and count advance last so that both the average and checkFastSwitch see only
        // earlier switches.
        data.lastSwitchTime = currentTime;
        data.switchCount++;
    }

    @Override
    public boolean shouldResetAfterTrigger() {
        // 切枪触发经验后不重置进度（持续统计）
        return false;
    }

    /**
     * 检查武器切换是否有效
     */
    public boolean isValidWeaponSwitch(Player player, ItemStack oldWeapon, ItemStack newWeapon) {
        // 检查是否涉及TACZ武器
        boolean oldIsTacz = isTaczWeapon(oldWeapon);
        // Empty stacks count as non-matching, so a switch between an empty hand and a matching
        // item is still valid.
        boolean newIsTacz = isTaczWeapon(newWeapon);
        
        // 至少有一个是TACZ武器才算有效切换
        if (!oldIsTacz && !newIsTacz) return false;

        // 检查切换冷却时间（避免频繁切换）
        UUID playerUUID = player.m_20148_();
        // A cooldown of 100 ms with a strict comparison: 99 ms is rejected and 100 ms passes. With
        // no record, only the item check applies.
        SwitchData data = playerSwitchData.get(playerUUID);
        if (data != null) {
            long timeSinceLastSwitch = System.currentTimeMillis() - data.lastSwitchTime;
            if (timeSinceLastSwitch < 100) { // 0.1秒冷却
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
        // Case-insensitive substring test on the item's text; any item whose text contains one of
        // these words matches.
        String weaponName = weapon.m_41720_().toString().toLowerCase();
        return weaponName.contains("tacz") ||
                weaponName.contains("gun") ||
                weaponName.contains("rifle") ||
                weaponName.contains("pistol") ||
                weaponName.contains("shotgun") ||
                weaponName.contains("sniper");
    }

    /**
     * 检查快速切枪
     */
    private void checkFastSwitch(SwitchData data, long currentTime) {
        // The first switch has no previous time, so it is never counted as fast.
        if (data.switchCount >= 1) {
            long interval = currentTime - data.lastSwitchTime;
            // Inclusive, so 1000 ms counts as fast. A slow switch zeroes the streak but keeps
            // fastSwitchCount, so the lifetime total and the current run can differ.
            if (interval <= 1000) { // 1秒内
                data.fastSwitchCount++;
                data.consecutiveFastSwitches++;
            } else {
                data.consecutiveFastSwitches = 0;
            }
        }
    }

    /**
     * 检查是否触发超快速切枪
     */
    public boolean shouldTriggerUltraFastSwitch(Player player) {
        SwitchData data = playerSwitchData.get(player.m_20148_());
        if (data == null) return false;

        // Reads only the current streak, which a single slow switch drops to 0.
        return data.consecutiveFastSwitches >= 5; // 连续5次快速切枪
    }

    /**
     * 计算切枪速度加成
     */
    public float calculateSwitchSpeedMultiplier(Player player) {
        SwitchData data = playerSwitchData.get(player.m_20148_());
        if (data == null) return 1.0f;

        // 切枪熟练度加成
        int proficiency = data.getSwitchProficiency();
        // Levels 0 to 5 at 10% each give 1.0 to 1.5; level 2 yields 1.2.
        float speedMultiplier = 1.0f + (proficiency * 0.1f); // 每级增加10%切枪速度

        // 最大200%加成
        return Math.min(speedMultiplier, 3.0f);
    }

    /**
     * 获取最常用的武器
     */
    public String getMostUsedWeapon(Player player) {
        SwitchData data = playerSwitchData.get(player.m_20148_());
        if (data == null) return "无";

        Map<String, Integer> weaponUsage = data.weaponUsageMap;
        if (weaponUsage.isEmpty()) return "无";

        // Returns the key with the highest count. On ties the winner depends on HashMap iteration
        // order.
        return weaponUsage.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey)
                .orElse("无");
    }

    /**
     * 记录武器使用
     */
    public void recordWeaponUsage(Player player, ItemStack weapon) {
        if (!isTaczWeapon(weapon)) return;

        UUID playerUUID = player.m_20148_();
        SwitchData data = playerSwitchData.computeIfAbsent(playerUUID, k -> new SwitchData());
        
        String weaponName = weapon.m_41720_().toString();
        // Keys use the item's text as is, not lowercased, so counts are kept per exact text.
        data.weaponUsageMap.put(weaponName, data.weaponUsageMap.getOrDefault(weaponName, 0) + 1);
    }

    /**
     * 获取玩家切枪数据
     */
    public SwitchData getPlayerSwitchData(Player player) {
        return playerSwitchData.get(player.m_20148_());
    }

    /**
     * 清理玩家数据
     */
    public static void clearPlayerData(Player player) {
        playerSwitchData.remove(player.m_20148_());
    }

    /**
     * 切枪数据类
     */
    public static class SwitchData {
        public int totalSwitchTo = 0;
        public int totalSwitchAway = 0;
        public int switchCount = 0;
        public long lastSwitchTime = 0L;
        public long lastSwitchToTime = 0L;
        public long lastSwitchAwayTime = 0L;
        public long averageSwitchInterval = 0L;
        public String lastWeaponSwitchedTo = "";
        public String lastWeaponSwitchedFrom = "";
        public int fastSwitchCount = 0;
        public int consecutiveFastSwitches = 0;
        public Map<String, Integer> weaponUsageMap = new HashMap<>();

        /**
         * 获取切枪熟练度
         */
        public int getSwitchProficiency() {
            // Proficiency sums the two direction counters rather than using switchCount.
            int totalSwitches = totalSwitchTo + totalSwitchAway;
            if (totalSwitches < 20) return 0; // 新手
            if (totalSwitches < 100) return 1; // 初级
            if (totalSwitches < 300) return 2; // 中级
            if (totalSwitches < 600) return 3; // 高级
            if (totalSwitches < 1000) return 4; // 专家
            return 5; // 大师
        }

        /**
         * 获取切枪效率
         */
        public float getSwitchEfficiency() {
            if (switchCount == 0) return 0.0f;
            // Share of switches that were fast: 30 fast out of 50 gives 0.6, which isSwitchExpert
            // still rejects because it needs more than 0.6.
            return (float) fastSwitchCount / switchCount;
        }

        /**
         * 判断是否为切枪专家
         */
        public boolean isSwitchExpert() {
            return getSwitchProficiency() >= 4 && getSwitchEfficiency() > 0.6f;
        }

        /**
         * 获取切枪速度描述
         */
        public String getSwitchSpeedDescription() {
            // A zero average is reported as unknown; below that, bands rise in steps of 500 ms and
            // then 1000 ms.
            if (averageSwitchInterval == 0) return "未知";
            if (averageSwitchInterval < 500) return "极快"; // 0.5秒以下
            if (averageSwitchInterval < 1000) return "快速"; // 0.5-1秒
            if (averageSwitchInterval < 2000) return "正常"; // 1-2秒
            if (averageSwitchInterval < 3000) return "较慢"; // 2-3秒
            return "缓慢"; // 3秒以上
        }

        /**
         * 获取武器使用多样性
         */
        public int getWeaponDiversityScore() {
            // Counts distinct item keys, however often each one was used.
            return weaponUsageMap.size();
        }
    }
}

/*
 * Tracks per-player ammunition figures in one static map keyed by UUID and decides when an ammo
 * skill fires. One class serves two trigger types. For LOW_AMMO, the check compares the remaining
 * ammo passed in args[0] with the configured threshold and keeps its count after firing. For the
 * consumption type, it compares the caller's running count with the threshold and asks for a reset
 * after firing. updateTriggerData, setPlayerAmmo and consumeAmmo create a player's AmmoData on
 * first use, and clearPlayerData removes it.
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

public class AmmoTrigger extends AbstractTrigger {
    
    /**
     * Static, so every AmmoTrigger instance, of either type, reads and writes the same AmmoData
     * for a player.
     */
    private static final Map<UUID, AmmoData> playerAmmoData = new HashMap<>();
    /**
     * Fixed at construction; any trigger type other than LOW_AMMO is handled as ammo consumption.
     */
    private final boolean isLowAmmoTrigger;
    
    public AmmoTrigger(TriggerType triggerType) {
        super(triggerType);
        this.isLowAmmoTrigger = triggerType == TriggerType.LOW_AMMO;
    }
    
    @Override
    public boolean shouldTrigger(Player player, SkillManager.SkillConfig skillConfig, int currentCount, Object... args) {
        if (!validateArgs(args)) {
            return false;
        }
        
        // Low-ammo mode ignores currentCount. With threshold 5, an args[0] of 5 fires and 6 does
        // not, and a missing or non-Integer args[0] never fires.
        if (isLowAmmoTrigger) {
            // 低弹药预警触发器
            if (args.length > 0 && args[0] instanceof Integer remainingAmmo) {
                return remainingAmmo <= skillConfig.threshold;
            }
            return false;
        } else {
            // 弹药消耗触发器
            return currentCount >= skillConfig.threshold;
        }
    }
    
    @Override
    public void updateTriggerData(Player player, Object... args) {
        if (!(player instanceof ServerPlayer)) {
            return;
        }
        
        // Reached only for ServerPlayer instances, so entries are created only for them.
        UUID playerUUID = player.m_20148_();
        AmmoData data = playerAmmoData.computeIfAbsent(playerUUID, k -> new AmmoData());
        
        // In consumption mode the Integer's value is not used: each call with an Integer in
        // args[0] adds exactly one to totalConsumed. Without such an argument, only the timestamp
        // below changes.
        if (args.length > 0 && args[0] instanceof Integer ammoCount) {
            
            if (isLowAmmoTrigger) {
                // 更新当前弹药数量
                data.currentAmmo = ammoCount;
            } else {
                // 更新弹药消耗统计
                data.totalConsumed++;
            }
        }
        
        // Stamped on every ServerPlayer call, even when args carried no ammo figure.
        data.lastUpdateTime = System.currentTimeMillis();
    }
    
    @Override
    public boolean shouldResetAfterTrigger() {
        // Consumption counts start over after each firing. The low-ammo check depends on the live
        // ammo value, so its count is kept.
        return !isLowAmmoTrigger;
    }
    
    /**
     * 获取玩家的弹药数据
     */
    public AmmoData getPlayerAmmoData(Player player) {
        return playerAmmoData.get(player.m_20148_());
    }
    
    /**
     * 设置玩家弹药数量
     */
    public void setPlayerAmmo(Player player, int ammoCount) {
        UUID playerUUID = player.m_20148_();
        AmmoData data = playerAmmoData.computeIfAbsent(playerUUID, k -> new AmmoData());
        data.currentAmmo = ammoCount;
        data.lastUpdateTime = System.currentTimeMillis();
    }
    
    /**
     * 消耗弹药
     */
    public void consumeAmmo(Player player, int amount) {
        UUID playerUUID = player.m_20148_();
        AmmoData data = playerAmmoData.computeIfAbsent(playerUUID, k -> new AmmoData());
        // Clamped at zero while totalConsumed takes the full amount: 5 rounds minus 8 leaves
        // currentAmmo at 0 but adds 8 to totalConsumed.
        data.currentAmmo = Math.max(0, data.currentAmmo - amount);
        data.totalConsumed += amount;
        data.lastUpdateTime = System.currentTimeMillis();
    }
    
    /**
     * 获取弹药容量（根据武器名称估算）
     */
    public int getMaxAmmoCapacity(ItemStack weapon) {
        if (weapon.m_41619_()) {
            return 0;
        }
        
        // Matching runs top to bottom on substrings, so the order decides overlaps. A name
        // containing both sniper and rifle gives 10. A name containing submachine gives 25,
        // because the smg/submachine test comes before the machine test that would give 100.
        String weaponName = weapon.m_41720_().toString().toLowerCase();
        
        if (weaponName.contains("pistol") || weaponName.contains("handgun")) {
            return 15;
        } else if (weaponName.contains("sniper")) {
            return 10;
        } else if (weaponName.contains("rifle") || weaponName.contains("assault")) {
            return 30;
        } else if (weaponName.contains("shotgun")) {
            return 8;
        } else if (weaponName.contains("smg") || weaponName.contains("submachine")) {
            return 25;
        } else if (weaponName.contains("lmg") || weaponName.contains("machine")) {
            return 100;
        } else {
            // 默认值
            return 30;
        }
    }
    
    /**
     * 检查是否需要预警低弹药
     */
    public boolean shouldWarnLowAmmo(Player player, int threshold) {
        AmmoData data = getPlayerAmmoData(player);
        if (data == null) {
            return false;
        }
        // Zero ammo is excluded: with threshold 5, ammo 3 warns but ammo 0 does not. A player with
        // no entry never warns.
        return data.currentAmmo <= threshold && data.currentAmmo > 0;
    }
    
    /**
     * 清理玩家的弹药数据
     */
    public static void clearPlayerData(Player player) {
        playerAmmoData.remove(player.m_20148_());
    }
    
    /**
     * 弹药数据内部类
     */
    public static class AmmoData {
        public int currentAmmo = 0;         // 当前弹药数量
        public int totalConsumed = 0;        // 总消耗量
        public long lastUpdateTime = 0;      // 最后更新时间
        /**
         * getAmmoPercentage divides by this value; with the default of 30, 15 rounds give 0.5.
         */
        public int maxCapacity = 30;         // 最大容量（估算）
        
        /**
         * 获取弹药百分比
         */
        public float getAmmoPercentage() {
            // A zero or negative capacity reports 0 instead of dividing.
            if (maxCapacity <= 0) {
                return 0.0f;
            }
            return (float) currentAmmo / maxCapacity;
        }
        
        /**
         * 检查是否完全耗尽
         */
        public boolean isEmpty() {
            return currentAmmo <= 0;
        }
        
        /**
         * 检查是否低于指定阈值
         */
        public boolean isLow(int threshold) {
            return currentAmmo <= threshold;
        }
    }
}

/*
 * Keeps skill data on the held weapon's NBT and runs those skills when triggers fire.
 * sanctifyWeapon sets a slot count, and installSkill and removeSkill then edit per-trigger lists
 * of skill entries under one tag; each entry takes one slot. Event code calls triggerSkills, which
 * rebuilds SkillConfig objects through getWeaponSkills and asks TriggerManager for a decision,
 * either counting events or rolling a percentage. It then dispatches to a skill class through
 * executeSkill. Trigger counts and cooldown end times live in two more tags on the same stack, and
 * removeSanctification clears all four tags.
 */
package CydeRex.misttaczskills.skill;

import CydeRex.misttaczskills.skill.impl.ChainLightningSkill;
import CydeRex.misttaczskills.skill.impl.DragonSonicWaveSkill;
import CydeRex.misttaczskills.skill.impl.MeteorRingSkill;
import CydeRex.misttaczskills.skill.impl.MeteorStormSkill;
import CydeRex.misttaczskills.skill.impl.RefillSkill;
import CydeRex.misttaczskills.skill.impl.RegenerationSkill;
import CydeRex.misttaczskills.skill.impl.SaintRoseBlessingSkill;
import CydeRex.misttaczskills.skill.impl.SpeedSkill;
import CydeRex.misttaczskills.skill.impl.TestSkill;
import CydeRex.misttaczskills.skill.trigger.TriggerManager;
import CydeRex.misttaczskills.skill.trigger.TriggerType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 技能管理器
 * 管理玩家武器上的技能安装和执行
 */
public class SkillManager {
    
    /**
     * Single shared manager, created on the first getInstance call.
     */
    private static SkillManager instance;
    
    /**
     * The four top-level keys on the weapon tag: installed skills grouped by trigger name, event
     * counts per trigger name, cooldown end times in seconds, and the slot count that
     * sanctifyWeapon writes.
     */
    private static final String SKILLS_NBT_KEY = "MistTaczSkills";
    private static final String TRIGGER_COUNTS_NBT_KEY = "TriggerCounts";
    private static final String SKILL_COOLDOWNS_NBT_KEY = "SkillCooldowns";
    private static final String SKILL_SLOTS_NBT_KEY = "SkillSlots"; // 可用技能槽位数量
    
    private SkillManager() {
    }
    
    public static SkillManager getInstance() {
        if (instance == null) {
            instance = new SkillManager();
        }
        return instance;
    }
    
    // ========== 技能安装管理 ==========
    
    /**
     * 为玩家手持武器安装技能
     */
    public boolean installSkill(Player player, TriggerType triggerType, SkillType skillType, int threshold, int cooldownSeconds) {
        // Works only on the stack from m_21205_(). Each failed check below sends a chat message
        // and returns false, except the trigger-type check, which returns false without a message.
        ItemStack weaponStack = player.m_21205_();
        if (weaponStack.m_41619_()) {
            player.m_213846_(Component.m_237113_("§c请先手持一把武器再安装技能！"));
            return false;
        }
        
        if (!isTaczWeapon(weaponStack)) {
            player.m_213846_(Component.m_237113_("§c只能为TACZ武器安装技能！"));
            return false;
        }
        
        // 检查是否已圣化及可用槽位
        int availableSlots = getAvailableSkillSlots(weaponStack);
        if (availableSlots <= 0) {
            player.m_213846_(Component.m_237113_("§c此武器未圣化或没有可用的技能槽！请先使用 /misttacz sanctify inlay 进行圣化。"));
            return false;
        }
        
        if (!TriggerManager.getInstance().isValidTriggerType(triggerType)) {
            return false;
        }
        
        // 验证阈值
        if (triggerType.isProbabilityMode()) {
            // Probability thresholds are percentages, so the range is 1-100. A value of 100 makes
            // every roll in triggerSkills succeed.
            if (threshold < 1 || threshold > 100) {
                player.m_213846_(Component.m_237113_("§c概率触发器的值必须在1-100之间！"));
                return false;
            }
        } else {
            // Count thresholds are passed to TriggerManager together with the running event count,
            // so a count below 1 is refused here.
            if (threshold < 1) {
                player.m_213846_(Component.m_237113_("§c计数触发器的值必须大于0！"));
                return false;
            }
        }
        
        // 验证冷却时间
        if (cooldownSeconds < 0) {
            player.m_213846_(Component.m_237113_("§c冷却时间不能为负数！"));
            return false;
        }
        
        // Zero cooldown is allowed; triggerSkills then never records a cooldown entry for that
        // skill.
        CompoundTag weaponNbt = weaponStack.m_41784_();
        CompoundTag skillsNbt = weaponNbt.m_128469_(SKILLS_NBT_KEY);
        
        // One list per trigger name, where each entry holds skill_type, threshold and cooldown.
        ListTag triggerSkills = skillsNbt.m_128437_(triggerType.name(), 10);
        
        // 查找是否已存在相同的技能，如果存在则更新
        for (int i = 0; i < triggerSkills.size(); i++) {
            CompoundTag skillNbt = triggerSkills.m_128728_(i);
            // A skill type appears at most once per trigger, because a match here is updated in
            // place rather than added again. The same skill may still sit under several triggers,
            // and each of those takes its own slot.
            if (skillNbt.m_128461_("skill_type").equals(skillType.name())) {
                // 更新已有的技能参数
                skillNbt.m_128405_("threshold", threshold);
                skillNbt.m_128405_("cooldown", cooldownSeconds);
                
                // Putting the list and tag back under their keys keeps the edit on the stack even
                // when the lookups above produced tags that were not yet stored in it.
                skillsNbt.m_128365_(triggerType.name(), triggerSkills);
                weaponNbt.m_128365_(SKILLS_NBT_KEY, skillsNbt);
                
                String weaponName = getWeaponDisplayName(weaponStack);
                // Example: threshold 25 shows as "25%" on a probability trigger and as "25" on a
                // count trigger.
                String valueDesc = triggerType.isProbabilityMode() ? threshold + "%" : String.valueOf(threshold);
                player.m_213846_(Component.m_237113_("§a成功为武器 " + weaponName + " 更新技能: " + 
                        triggerType.getDescription() + " -> " + 
                        skillType.getDisplayName() + " (值: " + valueDesc + ", 冷却: " + cooldownSeconds + "秒)"));
                return true;
            }
        }
        
        // 检查是否已达到最大槽位数量
        int currentSkillCount = getCurrentSkillCount(weaponStack);
        // Slots are counted across all trigger types together, so one slot holds one trigger-skill
        // pair. Only a new pair needs a free slot; an installed one is updated above.
        if (currentSkillCount >= availableSlots) {
            player.m_213846_(Component.m_237113_(String.format("§c技能槽已满！当前槽位：%d/%d", 
                currentSkillCount, availableSlots)));
            return false;
        }
        
        // 添加新的技能
        CompoundTag newSkill = new CompoundTag();
        // New pairs are appended, so install order is the order in which triggerSkills tries them.
        newSkill.m_128359_("skill_type", skillType.name());
        newSkill.m_128405_("threshold", threshold);
        newSkill.m_128405_("cooldown", cooldownSeconds);
        
        triggerSkills.add(newSkill);
        
        skillsNbt.m_128365_(triggerType.name(), triggerSkills);
        weaponNbt.m_128365_(SKILLS_NBT_KEY, skillsNbt);
        
        String weaponName = getWeaponDisplayName(weaponStack);
        String valueDesc = triggerType.isProbabilityMode() ? threshold + "%" : String.valueOf(threshold);
        player.m_213846_(Component.m_237113_("§a成功为武器 " + weaponName + " 安装技能: " + 
                triggerType.getDescription() + " -> " + 
                skillType.getDisplayName() + " (值: " + valueDesc + ", 冷却: " + cooldownSeconds + "秒)"));
        return true;
    }
    
    /**
     * 卸载技能
     */
    public boolean removeSkill(Player player, TriggerType triggerType, SkillType skillType) {
        ItemStack weaponStack = player.m_21205_();
        if (weaponStack.m_41619_()) {
            player.m_213846_(Component.m_237113_("§c请先手持一把武器再移除技能！"));
            return false;
        }
        
        // Nothing is created on this path. A stack without a tag or without the skills key returns
        // false with no message.
        CompoundTag weaponNbt = weaponStack.m_41783_();
        if (weaponNbt == null || !weaponNbt.m_128441_(SKILLS_NBT_KEY)) {
            return false;
        }
        
        CompoundTag skillsNbt = weaponNbt.m_128469_(SKILLS_NBT_KEY);
        ListTag triggerSkills = skillsNbt.m_128437_(triggerType.name(), 10);
        
        for (int i = 0; i < triggerSkills.size(); i++) {
            CompoundTag skillNbt = triggerSkills.m_128728_(i);
            if (skillNbt.m_128461_("skill_type").equals(skillType.name())) {
                // Only the first match is removed, and the method returns straight away, so the
                // shifted indices are never read. installSkill keeps at most one entry per skill
                // type within a trigger.
                triggerSkills.remove(i);
                
                // Empty lists and an empty skills tag are dropped so that getCurrentSkillCount and
                // getWeaponSkills see no leftover keys and the freed slot counts as free again.
                // The removed skill's trigger count and cooldown entries stay in their tags.
                if (triggerSkills.isEmpty()) {
                    skillsNbt.m_128473_(triggerType.name());
                } else {
                    skillsNbt.m_128365_(triggerType.name(), triggerSkills);
                }
                
                if (skillsNbt.m_128456_()) {
                    weaponNbt.m_128473_(SKILLS_NBT_KEY);
                } else {
                    weaponNbt.m_128365_(SKILLS_NBT_KEY, skillsNbt);
                }
                
                String weaponName = getWeaponDisplayName(weaponStack);
                player.m_213846_(Component.m_237113_("§a成功从武器 " + weaponName + " 移除技能: " + 
                        triggerType.getDescription() + " -> " + 
                        skillType.getDisplayName()));
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * 获取武器上的所有技能
     */
    public Map<TriggerType, List<SkillConfig>> getWeaponSkills(ItemStack weaponStack) {
        // Builds a fresh map and fresh SkillConfig objects on each call, so changing them never
        // writes back to the stack.
        Map<TriggerType, List<SkillConfig>> skills = new HashMap<>();
        if (weaponStack.m_41619_()) {
            return skills;
        }
        
        CompoundTag weaponNbt = weaponStack.m_41783_();
        if (weaponNbt == null || !weaponNbt.m_128441_(SKILLS_NBT_KEY)) {
            return skills;
        }
        
        CompoundTag skillsNbt = weaponNbt.m_128469_(SKILLS_NBT_KEY);
        
        // Keys are the trigger names written by installSkill.
        for (String triggerName : skillsNbt.m_128431_()) {
            // An unknown trigger or skill name makes valueOf throw IllegalArgumentException. The
            // catch then drops that trigger's whole list, including valid entries read before the
            // bad one, because the list is only put into the map after the inner loop ends.
            try {
                TriggerType triggerType = TriggerType.valueOf(triggerName);
                ListTag triggerSkills = skillsNbt.m_128437_(triggerName, 10);
                
                List<SkillConfig> skillList = new ArrayList<>();
                
                for (int i = 0; i < triggerSkills.size(); i++) {
                    CompoundTag skillNbt = triggerSkills.m_128728_(i);
                    SkillType skillType = SkillType.valueOf(skillNbt.m_128461_("skill_type"));
                    int threshold = skillNbt.m_128451_("threshold");
                    int cooldown = skillNbt.m_128451_("cooldown");
                    
                    SkillConfig config = new SkillConfig(skillType, threshold, cooldown);
                    // Probability triggers roll against the threshold as a percentage.
                    if (triggerType.isProbabilityMode()) {
                        config.triggerChance = threshold;
                    }
                    skillList.add(config);
                }
                
                skills.put(triggerType, skillList);
            } catch (IllegalArgumentException e) {
                // 忽略无效的触发器类型或技能类型
            }
        }
        
        return skills;
    }
    
    // ========== 技能触发执行 ==========
    
    /**
     * 通用技能触发方法
     */
    public void triggerSkills(Player player, TriggerType triggerType, Object... args) {
        // Each guard returns quietly, so events on other stacks, or on triggers with no skills,
        // change nothing.
        ItemStack weaponStack = player.m_21205_();
        if (weaponStack.m_41619_()) {
            return;
        }
        
        if (!isTaczWeapon(weaponStack)) {
            return;
        }
        
        // Reads the whole skill map on every call and keeps only the list for this trigger.
        Map<TriggerType, List<SkillConfig>> weaponSkills = getWeaponSkills(weaponStack);
        List<SkillConfig> skillList = weaponSkills.get(triggerType);
        if (skillList == null || skillList.isEmpty()) {
            return;
        }
        
        // 更新触发器数据
        TriggerManager.getInstance().updateTriggerData(player, triggerType, args);
        
        // TriggerManager's data has already been updated at this point, before any cooldown check,
        // so it advances even when every skill is cooling down. Time is whole seconds since the
        // epoch, the same unit as the stored cooldown end times.
        long currentTime = System.currentTimeMillis() / 1000;
        
        // 只有计数触发器才需要计数
        if (!triggerType.isProbabilityMode()) {
            // 检查是否有技能的冷却已经结束
            boolean hasSkillNotOnCooldown = false;
            // The count only grows while at least one skill could fire. While every skill is
            // cooling down, events are not counted, so they do not build up toward the next
            // activation.
            for (SkillConfig config : skillList) {
                if (!isSkillConfigOnCooldown(weaponStack, triggerType, config, currentTime)) {
                    hasSkillNotOnCooldown = true;
                    break;
                }
            }
            
            // 只有在有技能冷却结束时才增加计数
            int currentCount = 0;
            // Example: with the stored count at 2 and one skill ready, updateTriggerCount stores
            // and returns 3. With every skill cooling down, 2 is read and left as it is.
            if (hasSkillNotOnCooldown) {
                currentCount = updateTriggerCount(weaponStack, triggerType);
            } else {
                // 如果所有技能都在冷却中，只读取当前计数
                currentCount = getCurrentTriggerCount(weaponStack, triggerType);
            }
            
            // 遍历所有该触发器下的技能
            for (SkillConfig config : skillList) {
                // 检查这个特定技能的冷却时间
                if (isSkillConfigOnCooldown(weaponStack, triggerType, config, currentTime)) {
                    continue; // 该技能在冷却中，跳过
                }
                
                // TriggerManager decides from the config, the count and the event arguments
                // whether this skill fires; skills are tried in list order.
                if (TriggerManager.getInstance().shouldTriggerSkill(player, triggerType, config, currentCount, args)) {
                    executeSkill(player, config.skillType, triggerType, args);
                    
                    // 为这个特定技能设置冷却
                    if (config.cooldown > 0) {
                        // The end time is now plus the cooldown. For example, firing at second
                        // 1000 with cooldown 5 stores 1005, and isSkillConfigOnCooldown skips the
                        // skill through second 1004.
                        setSkillConfigCooldown(weaponStack, triggerType, config, currentTime + config.cooldown);
                    }
                    
                    // 检查是否需要重置计数
                    if (TriggerManager.getInstance().shouldResetAfterTrigger(triggerType)) {
                        // The reset writes 0 to the stored count, but later skills in this same
                        // loop still compare against the local currentCount from before the reset.
                        resetTriggerCount(weaponStack, triggerType);
                    }
                }
            }
        } else {
            // 概率触发器直接判断，不使用计数
            for (SkillConfig config : skillList) {
                // 检查这个特定技能的冷却时间
                if (isSkillConfigOnCooldown(weaponStack, triggerType, config, currentTime)) {
                    continue; // 该技能在冷却中，跳过
                }
                
                // 对于概率触发器，直接计算触发概率
                if (config.triggerChance > 0) {
                    // roll is uniform over 1-100, so threshold 30 fires on rolls 1 through 30, a
                    // 30% chance. Each skill gets its own independent roll.
                    ThreadLocalRandom random = ThreadLocalRandom.current();
                    int roll = random.nextInt(100) + 1; // 1-100
                    if (roll <= config.threshold) { // 使用threshold作为概率百分比
                        executeSkill(player, config.skillType, triggerType, args);

                        // 为这个特定技能设置冷却
                        if (config.cooldown > 0) {
                            // Probability skills set cooldowns the same way but never read or
                            // reset the trigger count.
                            setSkillConfigCooldown(weaponStack, triggerType, config, currentTime + config.cooldown);
                        }
                    }
                } else {
                    // 未启用triggerChance时，阈值大于0则直接触发
                    if (config.threshold > 0) {
                        executeSkill(player, config.skillType, triggerType, args);

                        // 为这个特定技能设置冷却
                        if (config.cooldown > 0) {
                            setSkillConfigCooldown(weaponStack, triggerType, config, currentTime + config.cooldown);
                        }
                    }
                }
            }
        }
    }
    
    // ========== 触发器计数管理 ==========
    
    private int updateTriggerCount(ItemStack weaponStack, TriggerType triggerType) {
        // Creates the counts tag if needed and stores the count plus one. A trigger with no stored
        // count starts from 0, so its first counted event returns 1.
        CompoundTag weaponNbt = weaponStack.m_41784_();
        CompoundTag countsNbt = weaponNbt.m_128469_(TRIGGER_COUNTS_NBT_KEY);
        
        int currentCount = countsNbt.m_128451_(triggerType.name()) + 1;
        countsNbt.m_128405_(triggerType.name(), currentCount);
        
        weaponNbt.m_128365_(TRIGGER_COUNTS_NBT_KEY, countsNbt);
        
        return currentCount;
    }
    
    /**
     * Read-only counterpart: returns 0 for a stack without a tag and writes nothing.
     */
    private int getCurrentTriggerCount(ItemStack weaponStack, TriggerType triggerType) {
        CompoundTag weaponNbt = weaponStack.m_41783_();
        if (weaponNbt == null) {
            return 0;
        }
        
        CompoundTag countsNbt = weaponNbt.m_128469_(TRIGGER_COUNTS_NBT_KEY);
        return countsNbt.m_128451_(triggerType.name());
    }
    
    /**
     * Stores 0 rather than removing the key. A stack without a tag has nothing to reset.
     */
    private void resetTriggerCount(ItemStack weaponStack, TriggerType triggerType) {
        CompoundTag weaponNbt = weaponStack.m_41783_();
        if (weaponNbt == null) {
            return;
        }
        
        CompoundTag countsNbt = weaponNbt.m_128469_(TRIGGER_COUNTS_NBT_KEY);
        countsNbt.m_128405_(triggerType.name(), 0);
        
        weaponNbt.m_128365_(TRIGGER_COUNTS_NBT_KEY, countsNbt);
    }
    
    // ========== 冷却管理 ==========
    
    private boolean isSkillConfigOnCooldown(ItemStack weaponStack, TriggerType triggerType, SkillConfig skillConfig, long currentTime) {
        // Returns false when there is no tag or no matching entry, so a skill that has never fired
        // is ready.
        CompoundTag weaponNbt = weaponStack.m_41783_();
        if (weaponNbt == null) {
            return false;
        }
        
        CompoundTag cooldownsNbt = weaponNbt.m_128469_(SKILL_COOLDOWNS_NBT_KEY);
        
        // 为每个技能生成唯一的键，包含技能、阈值和冷却
        String cooldownKey = triggerType.name() + "_" + skillConfig.skillType.name() + "_" + skillConfig.threshold + "_" + skillConfig.cooldown;
        
        // 检查该特定技能的冷却时间
        if (!cooldownsNbt.m_128441_(cooldownKey)) {
            return false;
        }
        
        // The key includes threshold and cooldown, so after installSkill changes either value the
        // old entry no longer matches and the skill is ready at once. Example: KILL_MOBS with
        // METEOR_STORM, threshold 3 and cooldown 10 gives the key KILL_MOBS_METEOR_STORM_3_10.
        long cooldownEndTime = cooldownsNbt.m_128454_(cooldownKey);
        return currentTime < cooldownEndTime;
    }
    
    /**
     * Overwrites any earlier end time for the same key. The key must be built exactly as in
     * isSkillConfigOnCooldown, or the two would not match.
     */
    private void setSkillConfigCooldown(ItemStack weaponStack, TriggerType triggerType, SkillConfig skillConfig, long cooldownEndTime) {
        CompoundTag weaponNbt = weaponStack.m_41784_();
        CompoundTag cooldownsNbt = weaponNbt.m_128469_(SKILL_COOLDOWNS_NBT_KEY);
        
        // 为每个技能生成唯一的键，包含技能、阈值和冷却
        String cooldownKey = triggerType.name() + "_" + skillConfig.skillType.name() + "_" + skillConfig.threshold + "_" + skillConfig.cooldown;
        
        // 设置该特定技能的冷却时间
        cooldownsNbt.m_128356_(cooldownKey, cooldownEndTime);
        
        weaponNbt.m_128365_(SKILL_COOLDOWNS_NBT_KEY, cooldownsNbt);
    }
    
    // ========== 技能执行 ==========
    
    private void executeSkill(Player player, SkillType skillType, TriggerType triggerType, Object... args) {
        // Every case passes args through unchanged, except CHAIN_LIGHTNING, which also receives
        // the trigger type, and METEOR_STORM, which may pass a position instead.
        switch (skillType) {
            case TEST_SKILL:
                TestSkill.execute(player, args);
                break;
            case CHAIN_LIGHTNING:
                ChainLightningSkill.execute(player, triggerType, args);
                break;
            case REGENERATION_SKILL:
                RegenerationSkill.execute(player, args);
                break;
            case SPEED_SKILL:
                SpeedSkill.execute(player, args);
                break;
            case REFILL_SKILL:
                RefillSkill.execute(player, args);
                break;
            case SAINT_ROSE_BLESSING:
                SaintRoseBlessingSkill.execute(player, args);
                break;
            case METEOR_STORM:
                // 如果是击杀触发，使用被击杀实体的位置作为技能发射位置
                // Kill events pass (kill count, killed entity, kill position).
                if ((triggerType == TriggerType.KILL_MOBS || triggerType == TriggerType.KILL_PROBABILITY) && args.length > 1 && args[1] instanceof LivingEntity killedEntity) {
                    // A Vec3 third argument is preferred; otherwise the killed entity's m_20182_()
                    // is used. Any other trigger or argument layout goes to the varargs call with
                    // the raw args.
                    if (args.length > 2 && args[2] instanceof Vec3 killPosition) {
                        // 优先使用传入的击杀位置
                        MeteorStormSkill.execute(player, triggerType.getName(), killPosition);
                    } else {
                        MeteorStormSkill.execute(player, triggerType.getName(), killedEntity.m_20182_());
                    }
                } else {
                    // 否则直接传递原始参数
                    MeteorStormSkill.execute(player, args);
                }
                break;
            case DRAGON_SONIC_WAVE:
                DragonSonicWaveSkill.execute(player, args);
                break;
            case METEOR_RING:
                MeteorRingSkill.execute(player, args);
                break;
            default:
                // Reached only by a SkillType constant with no case above. The player sees a plain
                // message and no skill runs.
                player.m_213846_(Component.m_237113_("未知技能类型: " + skillType.getName()));
        }
    }
    
    // ========== 辅助方法 ==========
    
    private boolean isTaczWeapon(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        
        // The registry key string is matched first. If the lookup throws, the item's own toString
        // is matched instead.
        String registryName = "";
        try {
            registryName = ForgeRegistries.ITEMS.getKey(stack.m_41720_()).toString();
        } catch (Exception e) {
            registryName = stack.m_41720_().toString();
        }
        
        // These are substring checks, so a key that contains any of these texts anywhere passes.
        boolean isTacz = registryName.contains("tacz:") || 
                        registryName.contains("guns:") ||
                        registryName.contains("timelessandclassics");
        
        // Only stacks that fail the name check and carry a tag are searched for the GunId, tacz or
        // AmmoCount keys, and any one of them is enough.
        if (!isTacz && stack.m_41782_()) {
            CompoundTag tag = stack.m_41783_();
            if (tag != null) {
                isTacz = tag.m_128441_("GunId") || 
                        tag.m_128441_("tacz") || 
                        tag.m_128441_("AmmoCount");
            }
        }
        
        return isTacz;
    }
    
    /**
     * When m_41788_() is true, the custom name from m_41611_() is used; otherwise the item's own
     * name for this stack. Stacks that fail the m_41619_() check give the text 无.
     */
    private String getWeaponDisplayName(ItemStack weaponStack) {
        if (weaponStack.m_41619_()) {
            return "无";
        }
        
        if (weaponStack.m_41788_()) {
            return weaponStack.m_41611_().getString();
        }
        
        return weaponStack.m_41720_().m_7626_(weaponStack).getString();
    }
    
    /**
     * 圣化指定的武器，设置可用的技能槽位数量
     * @param player 圣化者
     * @param slots 开放的技能槽位数量
     * @return 圣化是否成功
     */
    public boolean sanctifyWeapon(Player player, int slots) {
        // Any int is stored, including 0 or a negative, which installSkill treats as unsanctified.
        // Sanctifying again overwrites the count but keeps installed skills. A count below the
        // installed total therefore blocks new pairs but still allows updates. Failure sends no
        // message.
        ItemStack weaponStack = player.m_21205_();
        if (weaponStack.m_41619_() || !isTaczWeapon(weaponStack)) {
            return false;
        }
        
        CompoundTag weaponNbt = weaponStack.m_41784_();
        weaponNbt.m_128405_(SKILL_SLOTS_NBT_KEY, slots);
        
        player.m_213846_(Component.m_237113_(String.format("§a武器圣化成功！开放 %d 个技能槽。", slots)));
        return true;
    }
    
    /**
     * 移除武器的圣化标记
     * @param player 移除者
     * @return 是否成功移除
     */
    public boolean removeSanctification(Player player) {
        ItemStack weaponStack = player.m_21205_();
        if (weaponStack.m_41619_() || !isTaczWeapon(weaponStack)) {
            return false;
        }
        
        // Reports success and returns true even when the stack had no tag to clear.
        CompoundTag weaponNbt = weaponStack.m_41783_();
        if (weaponNbt != null) {
            // 移除技能槽位数据
            weaponNbt.m_128473_(SKILL_SLOTS_NBT_KEY);
            // 也清除已安装的技能和其他相关数据
            weaponNbt.m_128473_(SKILLS_NBT_KEY);
            weaponNbt.m_128473_(TRIGGER_COUNTS_NBT_KEY);
            weaponNbt.m_128473_(SKILL_COOLDOWNS_NBT_KEY);
        }
        
        player.m_213846_(Component.m_237113_("§a武器圣化已移除，所有技能槽和技能已清除。"));
        return true;
    }
    
    /**
     * 获取武器上可用的技能槽位数量
     * @param weaponStack 武器
     * @return 技能槽位数量，如果未圣化则返回0
     */
    public int getAvailableSkillSlots(ItemStack weaponStack) {
        // Read-only: never creates a tag, and a stack without the slot key gives 0.
        if (weaponStack.m_41619_() || !weaponStack.m_41782_()) {
            return 0;
        }
        CompoundTag weaponNbt = weaponStack.m_41783_();
        if (weaponNbt == null) return 0;
        return weaponNbt.m_128451_(SKILL_SLOTS_NBT_KEY);
    }
    
    /**
     * 获取武器上已安装的技能数量
     * @param weaponStack 武器
     * @return 已安装的技能数量
     */
    public int getCurrentSkillCount(ItemStack weaponStack) {
        if (weaponStack.m_41619_()) {
            return 0;
        }
        
        CompoundTag weaponNbt = weaponStack.m_41783_();
        if (weaponNbt == null || !weaponNbt.m_128441_(SKILLS_NBT_KEY)) {
            return 0;
        }
        
        CompoundTag skillsNbt = weaponNbt.m_128469_(SKILLS_NBT_KEY);
        int totalSkills = 0;
        
        // 遍历所有触发类型，累加技能数量
        for (String triggerName : skillsNbt.m_128431_()) {
            // Counts entries across all trigger lists, including entries that getWeaponSkills
            // would drop as unreadable. This total is what installSkill compares with the slot
            // count.
            ListTag triggerSkills = skillsNbt.m_128437_(triggerName, 10);
            totalSkills += triggerSkills.size();
        }
        
        return totalSkills;
    }
    
    // ========== 数据类 ==========
    
    public static class SkillConfig {
        /**
         * threshold is an event count for counting triggers and a percentage for probability
         * triggers. getWeaponSkills copies it into triggerChance for probability triggers, and
         * cooldown is in seconds.
         */
        public final SkillType skillType;
        public int threshold;
        public int cooldown; // 秒
        public int triggerChance; // 大于0时按threshold百分比随机触发
        
        public SkillConfig(SkillType skillType, int threshold, int cooldown) {
            this.skillType = skillType;
            this.threshold = threshold;
            this.cooldown = cooldown;
            this.triggerChance = 0; // 默认不启用随机判定
        }
    }
}

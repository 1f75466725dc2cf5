/*
 * Listens on the Forge event bus for login, logout, server stop, server and player ticks, and the
 * gun events, and turns them into SkillManager.triggerSkills calls that carry a TriggerType and a
 * running count. Per-player counters live in PlayerData records in playerDataMap, keyed by UUID. A
 * record is created at login and removed at logout, and handlers skip their work when no record
 * exists. The gun handlers run only on the server side, and most also require isTaczWeaponOfficial
 * to accept the stack. Server ticks drive the periodic state updates of the chain-lightning,
 * sonic-wave and meteor-ring skills, while player ticks track displacement to fire MOVE_DISTANCE
 * and STAY_STILL. Switching away from a gun bypasses SkillManager: the class rolls chances itself
 * and keeps cooldowns in that gun's NBT.
 */
package CydeRex.misttaczskills.event;

import CydeRex.misttaczskills.skill.SkillManager;
import CydeRex.misttaczskills.skill.impl.ChainLightningSkill;
import CydeRex.misttaczskills.skill.impl.DragonSonicWaveSkill;
import CydeRex.misttaczskills.skill.impl.MeteorRingSkill;
import CydeRex.misttaczskills.skill.impl.MeteorStormSkill;
import CydeRex.misttaczskills.skill.impl.RefillSkill;
import CydeRex.misttaczskills.skill.impl.RegenerationSkill;
import CydeRex.misttaczskills.skill.impl.SaintRoseBlessingSkill;
import CydeRex.misttaczskills.skill.impl.SpeedSkill;
import CydeRex.misttaczskills.skill.impl.TestSkill;
import CydeRex.misttaczskills.skill.trigger.TriggerType;

import com.tacz.guns.api.event.common.EntityHurtByGunEvent;
import com.tacz.guns.api.event.common.EntityKillByGunEvent;
import com.tacz.guns.api.event.common.GunDrawEvent;
import com.tacz.guns.api.event.common.GunFinishReloadEvent;
import com.tacz.guns.api.event.common.GunMeleeEvent;
import com.tacz.guns.api.event.common.GunReloadEvent;
import com.tacz.guns.api.event.common.GunShootEvent;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * TACZ事件监听器
 * 使用TACZ提供的官方API进行事件监听
 * 为每个玩家维护数量属性
 * 需要玩家看向的技能通过触发器事件自动提供目标
 */
@Mod.EventBusSubscriber(modid = "misttaczskills", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class TaczRealEventHandler {
    // 存储玩家状态数据
    private static final Map<UUID, PlayerData> playerDataMap = new HashMap<>();

    // 闪电链状态更新的tick计数器
    private static int chainLightningUpdateTick = 0;

    /**
     * Seeds lastX, lastY and lastZ from the player right away, so the first processed tick does
     * not measure a jump from the zero defaults and count it as movement. A second login under the
     * same UUID replaces the old record and resets every counter to 0.
     */
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PlayerData data = new PlayerData();
            data.lastX = player.m_20185_();
            data.lastY = player.m_20186_();
            data.lastZ = player.m_20189_();
            data.stillStartTime = System.currentTimeMillis();
            playerDataMap.put(player.m_20148_(), data);
        }
    }

    /**
     * Dropping the record resets all counters. Gun events for this UUID that arrive before the
     * next login find no record and are ignored.
     */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            playerDataMap.remove(player.m_20148_());
        }
    }


    /**
     * The map is static, so without this clear its records would carry into a later server started
     * in the same process.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // 清理所有静态状态数据，防止内存泄漏
        ChainLightningSkill.clearAllChainStates();
        MeteorRingSkill.clearAllStates(); // 清理陨石状态
        playerDataMap.clear(); // 清理玩家数据
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so each update below runs once per server tick rather
        // than twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        // 每秒更新一次闪电链状态
        chainLightningUpdateTick++;
        // The counter wraps to 0 on reaching 20, so chain-lightning states update on every 20th
        // tick for each ServerLevel the loop gets from the server. The sonic-wave and meteor-ring
        // updates below run on every tick.
        if (chainLightningUpdateTick >= 20) { // 20 tick = 1秒
            chainLightningUpdateTick = 0;
            for (ServerLevel world : event.getServer().m_129785_()) {
                ChainLightningSkill.updateChainLightningStates(world);
            }
        }

        // 每tick更新声波状态
        DragonSonicWaveSkill.updateSonicWaveStates();

        // 每tick更新陨石状态
        MeteorRingSkill.updateMeteorRingStates();
    }

    /**
     * 使用玩家tick事件监听移动和静止状态
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        if (event.player instanceof ServerPlayer player) {
            // 只有当主手持有官方TACZ枪械时才进行移动检测
            if (!isTaczWeaponOfficial(player.m_21205_())) {
                // Returning here also skips the position update at the end. On the first tick
                // after a gun is held again, displacement is therefore measured from where one was
                // last held, which can count as movement.
                return;
            }

            PlayerData data = playerDataMap.get(player.m_20148_());
            if (data == null) return;

            long currentTime = System.currentTimeMillis();

            // 检测玩家是否移动
            double currentX = player.m_20185_();
            double currentY = player.m_20186_();
            double currentZ = player.m_20189_();

            // The result is displacement since the last processed tick. For example, a change of
            // 0.3 in x and 0.4 in z gives 0.5.
            double distance = Math.sqrt(
                    Math.pow(currentX - data.lastX, 2) +
                            Math.pow(currentY - data.lastY, 2) +
                            Math.pow(currentZ - data.lastZ, 2)
            );

            // 移动判定阈值，潜行时更低
            double moveThreshold = player.m_6047_() ? 0.05 : 0.1;

            // A displacement of 0.07 counts as moving only when the lower 0.05 threshold applies.
            // Under the 0.1 threshold it counts as standing still.
            if (distance > moveThreshold) {
                // 玩家正在移动
                data.isMoving = true;
                data.stillStartTime = currentTime;
                // Counts consecutive moving ticks and is reset to 0 on any still tick. In one
                // unbroken run, MOVE_DISTANCE fires at moving ticks 5, 10 and 15 with values 1, 2
                // and 3.
                data.moveTickCount++;

                // 每移动5个tick触发一次
                if (data.moveTickCount % 5 == 0) {
                    SkillManager.getInstance().triggerSkills(player, TriggerType.MOVE_DISTANCE, data.moveTickCount / 5);
                }
            } else {
                // 玩家静止
                if (data.isMoving) {
                    // 刚停止移动，重置静止开始时间
                    data.isMoving = false;
                    // Restarting the clock and clearing lastStillTrigger starts a fresh still
                    // period. It can then fire at 3 seconds again even if the previous still
                    // period also reached 3.
                    data.stillStartTime = currentTime;
                    data.lastStillTrigger = 0;
                }

                data.moveTickCount = 0;

                // 计算静止时间（秒）
                long stillDuration = (currentTime - data.stillStartTime) / 1000;

                // 静止时间为3秒的倍数时触发
                if (stillDuration >= 1 && stillDuration % 3 == 0 && stillDuration != data.lastStillTrigger) {
                    // The check runs every tick, while stillDuration, in whole seconds from
                    // integer division, stays equal for about 20 ticks. lastStillTrigger makes
                    // each multiple fire once: once at 3, once at 6. The >= 1 guard excludes 0,
                    // which is also a multiple of 3.
                    data.lastStillTrigger = stillDuration;
                    SkillManager.getInstance().triggerSkills(player, TriggerType.STAY_STILL, (int) stillDuration);
                }
            }

            // 更新位置记录
            data.lastX = currentX;
            // The position is saved on both branches, so the next tick measures exactly one tick
            // of displacement.
            data.lastY = currentY;
            data.lastZ = currentZ;
        }
    }

    /**
     * 使用TACZ官方射击事件
     */
    @SubscribeEvent
    public static void onGunShoot(GunShootEvent event) {
        // 确保在服务器端执行
        if (event.getLogicalSide() != LogicalSide.SERVER) {
            return;
        }

        // Only players are handled; other shooters are ignored. shootCount is per player across
        // every gun, not per gun.
        LivingEntity shooter = event.getShooter();
        if (shooter instanceof ServerPlayer player) {
            ItemStack gunStack = event.getGunItemStack();

            // 使用真实的TACZ检测方法
            if (!isTaczWeaponOfficial(gunStack)) {
                return;
            }

            // 为每个玩家单独维护数量数据
            PlayerData data = playerDataMap.get(player.m_20148_());
            if (data == null) return;

            // 这是真正的射击事件
            data.shootCount++;

            // 获取当前弹药和最大弹药数量
            int currentAmmo = getCurrentAmmo(gunStack);
            // A gun with no ammo tags reads as 0 current and 30 max, so it meets the LOW_AMMO
            // condition on every shot.
            int maxAmmo = getMaxAmmo(gunStack);

            // 检测玩家看向的目标
            LivingEntity targetEntity = findPlayerLookTarget(player, 50.0);

            // 触发LOW_AMMO事件：当子弹少于等于5发且最大子弹数大于5发时
            if (currentAmmo <= 5 && maxAmmo > 5) {
                if (targetEntity != null) {
                    // Without a target, the shorter overload is used, so skills receive no entity.
                    SkillManager.getInstance().triggerSkills(player, TriggerType.LOW_AMMO, currentAmmo, targetEntity);
                } else {
                    SkillManager.getInstance().triggerSkills(player, TriggerType.LOW_AMMO, currentAmmo);
                }
            }

            // 触发对应的技能
            if (targetEntity != null) {
                // CONSUME_AMMO and FIRE_WEAPON receive the same shootCount, which was incremented
                // before any trigger, so the first shot passes 1.
                SkillManager.getInstance().triggerSkills(player, TriggerType.CONSUME_AMMO, data.shootCount, targetEntity);
                SkillManager.getInstance().triggerSkills(player, TriggerType.FIRE_WEAPON, data.shootCount, targetEntity);
            } else {
                SkillManager.getInstance().triggerSkills(player, TriggerType.CONSUME_AMMO, data.shootCount);
                SkillManager.getInstance().triggerSkills(player, TriggerType.FIRE_WEAPON, data.shootCount);
            }
        }
    }


    @SubscribeEvent
    public static void onGunReload(GunReloadEvent event) {
        // 确保在服务器端执行
        if (event.getLogicalSide() != LogicalSide.SERVER) {
            return;
        }

        LivingEntity entity = event.getEntity();
        if (entity instanceof ServerPlayer player) {
            ItemStack gunStack = event.getGunItemStack();

            // 使用真实的TACZ检测方法
            if (!isTaczWeaponOfficial(gunStack)) {
                return;
            }

            PlayerData data = playerDataMap.get(player.m_20148_());
            if (data == null) return;

            // reloadCount counts reload starts for this player. The gun stack is passed along with
            // the count.
            data.reloadCount++;

            SkillManager.getInstance().triggerSkills(player, TriggerType.RELOAD, data.reloadCount, gunStack);
        }
    }

    @SubscribeEvent
    public static void onGunFinishReload(GunFinishReloadEvent event) {
        if (event.getLogicalSide() != LogicalSide.SERVER) {
            return;
        }
    }

    /**
     * 使用TACZ官方近战攻击事件 - 使用反射获取目标
     */
    @SubscribeEvent
    public static void onGunMelee(GunMeleeEvent event) {
        // 确保在服务器端执行
        if (event.getLogicalSide() != LogicalSide.SERVER) {
            return;
        }

        LivingEntity shooter = event.getShooter();
        if (shooter instanceof ServerPlayer player) {
            ItemStack gunStack = event.getGunItemStack();

            // 使用真实的TACZ检测方法
            if (!isTaczWeaponOfficial(gunStack)) {
                return;
            }

            // 尝试使用反射获取目标实体
            LivingEntity target = null;
            // getTarget is looked up by name at runtime. If the method is missing, throws, or
            // returns something other than a LivingEntity, target stays null and the no-target
            // overloads are used.
            try {
                // 使用反射调用getTarget()方法
                Method getTargetMethod = event.getClass().getMethod("getTarget");
                Object targetObj = getTargetMethod.invoke(event);
                if (targetObj instanceof LivingEntity livingEntity) {
                    target = livingEntity;
                }
            } catch (Exception e) {
                // 如果反射失败，则不提供目标
                target = null;
            }

            PlayerData data = playerDataMap.get(player.m_20148_());
            if (data == null) return;

            data.meleeAttackCount++;
            // onEntityKillByGun reads this timestamp to decide whether a kill within 3000 ms of a
            // melee counts as a melee kill.
            data.lastMeleeTime = System.currentTimeMillis();

            // 如果有目标实体，传递目标实体
            if (target != null) {
                // MELEE_ATTACK and MELEE_COUNT receive the same running meleeAttackCount.
                SkillManager.getInstance().triggerSkills(player, TriggerType.MELEE_ATTACK, data.meleeAttackCount, target);
                SkillManager.getInstance().triggerSkills(player, TriggerType.MELEE_COUNT, data.meleeAttackCount, target);
            } else {
                SkillManager.getInstance().triggerSkills(player, TriggerType.MELEE_ATTACK, data.meleeAttackCount);
                SkillManager.getInstance().triggerSkills(player, TriggerType.MELEE_COUNT, data.meleeAttackCount);
            }
        }
    }

    /**
     * 使用TACZ官方拔枪事件 - 分别触发切换前和切换后武器的技能
     */
    @SubscribeEvent
    public static void onGunDraw(GunDrawEvent event) {
        // 确保在服务器端执行
        if (event.getLogicalSide() != LogicalSide.SERVER) {
            return;
        }

        LivingEntity entity = event.getEntity();
        if (entity instanceof ServerPlayer player) {
            // 获取之前的枪械和当前的枪械
            ItemStack previousGun = event.getPreviousGunItem();
            ItemStack currentGun = event.getCurrentGunItem();

            // 为之前的枪械触发切换前技能（SwitchAway）
            if (isTaczWeaponOfficial(previousGun) && !previousGun.m_41619_()) {
                // Switching away goes through triggerSkillsForSpecificWeapon, which reads the
                // skill list from previousGun itself via getWeaponSkills. SWITCH_TO below instead
                // goes through SkillManager, with the current gun passed as an extra argument.
                triggerSkillsForSpecificWeapon(player, TriggerType.SWITCH_AWAY, previousGun);
            }

            // 为当前的枪械触发切换后技能（SwitchTo）
            if (isTaczWeaponOfficial(currentGun) && !currentGun.m_41619_()) {
                // The count argument here is player.m_150109_().f_35977_, not a PlayerData
                // counter.
                SkillManager.getInstance().triggerSkills(player, TriggerType.SWITCH_TO, player.m_150109_().f_35977_, currentGun);
            }
        }
    }

    /**
     * 为特定武器触发技能
     */
    private static void triggerSkillsForSpecificWeapon(ServerPlayer player, TriggerType triggerType, ItemStack weaponStack) {
        // Takes weaponStack's own list for the trigger type. For each config that is not cooling
        // down and passes the chance check, it calls the skill's execute directly and then writes
        // a cooldown end time into the stack's NBT. Trigger types not in probability mode do
        // nothing here. A player with no record gets nothing either.
        if (weaponStack.m_41619_() || !isTaczWeaponOfficial(weaponStack)) {
            return;
        }

        // 获取武器的技能配置
        Map<TriggerType, List<SkillManager.SkillConfig>> weaponSkills = SkillManager.getInstance().getWeaponSkills(weaponStack);
        // The map returned by getWeaponSkills is used without a null check; a type missing from it
        // ends the method.
        List<SkillManager.SkillConfig> skillList = weaponSkills.get(triggerType);

        if (skillList == null || skillList.isEmpty()) {
            return;
        }

        PlayerData data = playerDataMap.get(player.m_20148_());
        if (data == null) return;

        // 获取当前时间（秒）
        long currentTime = System.currentTimeMillis() / 1000;

        // 仅处理概率模式的触发器
        if (triggerType.isProbabilityMode()) {
            // 使用概率模式
            for (SkillManager.SkillConfig config : skillList) {
                // 检查这个特定技能配置是否在冷却中
                if (isSkillConfigOnCooldownForWeapon(weaponStack, triggerType, config, currentTime)) {
                    // Times here are whole epoch seconds, the same unit as config.cooldown. For
                    // example, at 1000 s with a cooldown of 30, the stored end time is 1030, and
                    // the config stays blocked until the clock reaches 1030.
                    continue;
                }

                // 概率触发（同 SkillManager.triggerSkills：未启用triggerChance时，阈值大于0则直接触发）
                if (config.triggerChance > 0 || config.threshold > 0) {
                    ThreadLocalRandom random = ThreadLocalRandom.current();
                    // Roll is uniform in 1..100, so threshold acts as a percent chance: threshold
                    // 30 fires on rolls 1 to 30, 30 times in 100; threshold 0 never fires and 100
                    // or more always fires. The roll only counts when triggerChance > 0.
                    int roll = random.nextInt(100) + 1;
                    if (config.triggerChance <= 0 || roll <= config.threshold) {
                        // 触发成功时，调用对应的技能方法
                        switch (config.skillType) {
                            // Each case calls the skill's static execute with the player only,
                            // except chain lightning, which also gets the trigger type. No target
                            // entity reaches skills on this path.
                            case TEST_SKILL:
                                TestSkill.execute(player);
                                break;
                            case CHAIN_LIGHTNING:
                                ChainLightningSkill.execute(player, triggerType);
                                break;
                            case REGENERATION_SKILL:
                                RegenerationSkill.execute(player);
                                break;
                            case SPEED_SKILL:
                                SpeedSkill.execute(player);
                                break;
                            case REFILL_SKILL:
                                RefillSkill.execute(player);
                                break;
                            case SAINT_ROSE_BLESSING:
                                SaintRoseBlessingSkill.execute(player);
                                break;
                            //陨石雨，处理直接调用
                            case METEOR_STORM:
                                MeteorStormSkill.execute(player);
                                break;
                            case DRAGON_SONIC_WAVE:
                                DragonSonicWaveSkill.execute(player);
                                break;
                            case METEOR_RING:
                                MeteorRingSkill.execute(player);
                                break;
                            // An unlisted type only sends the player a chat message with its name,
                            // but the cooldown below is still written for it.
                            default:
                                // 默认处理：显示未知技能类型
                                player.m_213846_(Component.m_237113_("未知技能类型: " + config.skillType.getName()));
                                break;
                        }
                        // 如果设置了冷却时间，更新特定技能配置的冷却
                        if (config.cooldown > 0) {
                            // The cooldown is written only after a successful fire, so failed
                            // rolls never start one.
                            setSkillConfigCooldownForWeapon(weaponStack, triggerType, config, currentTime + config.cooldown);
                        }
                    }
                }
            }
        }
    }

    /**
     * 检查特定武器的特定技能配置是否在冷却中
     */
    private static boolean isSkillConfigOnCooldownForWeapon(ItemStack weaponStack, TriggerType triggerType, SkillManager.SkillConfig skillConfig, long currentTime) {
        // A stack with no tag has no stored entries, so nothing is cooling down.
        CompoundTag weaponNbt = weaponStack.m_41783_();
        if (weaponNbt == null) {
            return false;
        }

        CompoundTag cooldownsNbt = weaponNbt.m_128469_("SkillCooldowns");
        // The key joins trigger type, skill type, threshold and cooldown, for example
        // SWITCH_AWAY_SPEED_SKILL_30_10. Configs equal in all four share one entry, and changing
        // threshold or cooldown starts from a fresh entry.
        String cooldownKey = triggerType.name() + "_" + skillConfig.skillType.name() + "_" + skillConfig.threshold + "_" + skillConfig.cooldown;

        if (!cooldownsNbt.m_128441_(cooldownKey)) {
            return false;
        }

        long cooldownEndTime = cooldownsNbt.m_128454_(cooldownKey);
        // The comparison is strict, so the config is usable again in the very second equal to the
        // stored end time.
        return currentTime < cooldownEndTime;
    }

    /**
     * 设置特定武器的特定技能配置冷却时间
     */
    private static void setSkillConfigCooldownForWeapon(ItemStack weaponStack, TriggerType triggerType, SkillManager.SkillConfig skillConfig, long cooldownEndTime) {
        CompoundTag weaponNbt = weaponStack.m_41784_();
        CompoundTag cooldownsNbt = weaponNbt.m_128469_("SkillCooldowns");
        // This must match the key built in isSkillConfigOnCooldownForWeapon exactly, or stored
        // cooldowns are never found.
        String cooldownKey = triggerType.name() + "_" + skillConfig.skillType.name() + "_" + skillConfig.threshold + "_" + skillConfig.cooldown;

        cooldownsNbt.m_128356_(cooldownKey, cooldownEndTime);
        // Putting the sub-tag back under SkillCooldowns stores the new entry on the stack's tag.
        weaponNbt.m_128365_("SkillCooldowns", cooldownsNbt);
    }

    /**
     * 使用TACZ官方实体伤害事件 - 支持爆头检测
     */
    @SubscribeEvent
    public static void onEntityHurtByGun(EntityHurtByGunEvent.Post event) {
        // 确保在服务器端执行
        if (event.getLogicalSide() != LogicalSide.SERVER) {
            return;
        }

        // === 玩家命中敌人 ===
        if (event.getAttacker() instanceof ServerPlayer attacker) {
            // The stack is read from the attacker, not taken from the event, so a hit counts only
            // if the attacker's stack passes the gun check when the event arrives.
            ItemStack gunStack = attacker.m_21205_();

            // 使用真实的TACZ检测方法
            if (gunStack != null && isTaczWeaponOfficial(gunStack)) {
                PlayerData attackerData = playerDataMap.get(attacker.m_20148_());
                if (attackerData != null) {
                    // HIT_ENEMY fires before the headshot split, so one hit can fire both
                    // HIT_ENEMY and one of HIT_HEADSHOT or HIT_BODY.
                    attackerData.hitCount++;

                    // 触发命中敌人事件
                    SkillManager.getInstance().triggerSkills(attacker, TriggerType.HIT_ENEMY, attackerData.hitCount, event.getHurtEntity());

                    // === 爆头检测 ===
                    try {
                        // 尝试使用反射调用isHeadshot方法（如果API存在）
                        Method isHeadshotMethod = event.getClass().getMethod("isHeadshot");
                        // If the method is missing, it throws, or its result is not a Boolean,
                        // control lands in the catch. A null result also throws when unboxed,
                        // which ends there as well.
                        boolean isHeadshot = (Boolean) isHeadshotMethod.invoke(event);

                        if (isHeadshot) {
                            attackerData.headshotHitCount++;
                            SkillManager.getInstance().triggerSkills(attacker, TriggerType.HIT_HEADSHOT, attackerData.headshotHitCount, event.getHurtEntity());
                        } else {
                            attackerData.bodyHitCount++;
                            SkillManager.getInstance().triggerSkills(attacker, TriggerType.HIT_BODY, attackerData.bodyHitCount, event.getHurtEntity());
                        }
                    } catch (Exception e) {
                        // 如果API调用失败，使用备用方案（只计数，不触发技能）
                        if (event.getHurtEntity() instanceof LivingEntity target && isLikelyHeadshot(attacker, target)) {
                            // Since the counters still advance here, the next successful headshot
                            // or body trigger passes a count that includes these hits.
                            attackerData.headshotHitCount++;
                        } else {
                            attackerData.bodyHitCount++;
                        }
                    }
                }
            }
        }

        // === 玩家受到攻击 ===
        if (event.getHurtEntity() instanceof ServerPlayer player) {
            // This block is independent of the one above, so a single event can update both the
            // attacker's and the hurt player's records.
            ItemStack weaponStack = player.m_21205_();

            if (isTaczWeaponOfficial(weaponStack)) {
                PlayerData data = playerDataMap.get(player.m_20148_());
                if (data != null) {
                    // damageCount rises on every gun hit the player takes. TAKE_DAMAGE and
                    // LOW_HEALTH fire only while the player's stack passes the gun check; hits
                    // taken without such a gun still advance the count.
                    data.damageCount++;
                    SkillManager.getInstance().triggerSkills(player, TriggerType.TAKE_DAMAGE, data.damageCount);

                    // 血量低触发逻辑：传递当前血量占最大血量的比例（Float，0到1）
                    float currentHealth = player.m_21223_();
                    // DamageHealthTrigger compares this fraction with value / 100: 5 of 20 health is 0.25.
                    SkillManager.getInstance().triggerSkills(player, TriggerType.LOW_HEALTH, currentHealth / player.m_21233_());
                }
            } else {
                PlayerData data = playerDataMap.get(player.m_20148_());
                if (data != null) {
                    data.damageCount++;
                }
            }
        }
    }


    /**
     * 监听 EntityKillByGunEvent 事件
     * 该事件在实体被枪械击杀时触发（服务器端）
     * 功能：记录击杀数，触发 KILL_MOBS 和 KILL_PROBABILITY 事件，
     * 并在近距离且3秒内有过近战攻击时触发 MELEE_KILL
     */
    @SubscribeEvent
    public static void onEntityKillByGun(EntityKillByGunEvent event) {
        // 确保只在服务器端执行逻辑，避免客户端执行和事件重复
        if (event.getLogicalSide() != LogicalSide.SERVER) {
            return;
        }

        // Unlike the other gun handlers, this one checks no gun stack; the event alone decides.
        LivingEntity attacker = event.getAttacker();
        // 确保攻击者是玩家
        if (attacker instanceof ServerPlayer player) {

            LivingEntity killedEntity = event.getKilledEntity();
            if (killedEntity == null) {
                return;
            }

            PlayerData data = playerDataMap.get(player.m_20148_());
            if (data == null) {
                return;
            }

            // 记录击杀数
            data.killCount++;

            // 获取死亡实体的位置
            Vec3 killedEntityPos = killedEntity.m_20182_();

            // 判断是否为近战击杀（通过距离和近战攻击时间启发式）
            double distance = player.m_20270_(killedEntity);
            long currentTime = System.currentTimeMillis();
            // lastMeleeTime starts at 0, so before any melee the difference equals the whole epoch
            // time and the check fails.
            boolean isRecentMelee = (currentTime - data.lastMeleeTime) <= 3000; // 3秒内

            // 如果符合近战击杀的条件
            if (distance <= 2.5 && isRecentMelee) {
                // Both conditions must hold. A kill at distance 2.0 one second after a melee
                // counts, while the same kill 4 seconds later, or at distance 3.0, does not.
                // MELEE_KILL fires before KILL_MOBS and KILL_PROBABILITY, and all three get the
                // same entity and captured position.
                data.meleeKillCount++;
                SkillManager.getInstance().triggerSkills(player, TriggerType.MELEE_KILL, data.meleeKillCount, killedEntity, killedEntityPos);
            }

            // 触发 KILL_MOBS 事件
            SkillManager.getInstance().triggerSkills(player, TriggerType.KILL_MOBS, data.killCount, killedEntity, killedEntityPos);

            // 触发 KILL_PROBABILITY 事件
            SkillManager.getInstance().triggerSkills(player, TriggerType.KILL_PROBABILITY, data.killCount, killedEntity, killedEntityPos);
        }
    }

    /**
     * 检测是否是官方TACZ枪械
     */
    private static boolean isTaczWeaponOfficial(ItemStack stack) {
        // Rejects null and empty stacks first. It then accepts a registry key whose text contains
        // "tacz:", or failing that, a tag holding a GunId key.
        if (stack == null || stack.m_41619_()) {
            return false;
        }

        // 检查方法1：通过注册名检查物品ID
        try {
            // Any exception in this lookup, including a null key being turned into text, is
            // swallowed and the NBT check still runs.
            String registryName = ForgeRegistries.ITEMS.getKey(stack.m_41720_()).toString();
            if (registryName.contains("tacz:")) {
                return true;
            }
        } catch (Exception e) {
            // 忽略异常，继续其他检查
        }

        // 检查方法2：检查NBT中是否有TACZ相关的枪械ID标签
        if (stack.m_41782_()) {
            CompoundTag tag = stack.m_41783_();
            if (tag != null) {
                // TACZ枪械通常在NBT中有"GunId"或类似标识
                if (tag.m_128441_("GunId")) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 备用方案：使用启发式方法检测爆头
     */
    private static boolean isLikelyHeadshot(ServerPlayer attacker, LivingEntity target) {
        // Applies two rules in order. Below distance 10, it is a headshot when attackerEyeY is
        // within 0.5 of targetHeadY. At 10 or more, it is a headshot when attackerEyeY is above
        // the value the target returns from the same call.
        if (target == null) {
            return false;
        }

        // 比较攻击者眼睛与目标头部的高度
        double attackerEyeY = attacker.m_20188_();
        // For target values 64 and 1.8, targetHeadY is 64 + 1.53 = 65.53. An attackerEyeY of 65.62
        // five blocks away differs by 0.09 and passes.
        double targetHeadY = target.m_20186_() + (target.m_20206_() * 0.85); // 头部大约在实体高度的85%处

        // 如果攻击者的眼睛在目标头部附近，可能会爆头
        double heightDiff = Math.abs(attackerEyeY - targetHeadY);

        // 距离也会影响爆头判定
        double distance = attacker.m_20270_(target);

        // 近距离且高度差小为爆头
        if (distance < 10 && heightDiff < 0.5) {
            return true;
        }

        // 远距离从上方攻击也视为爆头
        if (distance >= 10 && attackerEyeY > target.m_20188_()) {
            return true;
        }

        return false;
    }

    /**
     * 从NBT获取当前弹药数
     */
    private static int getCurrentAmmo(ItemStack gunStack) {
        // Tries AmmoCount, then CurrentAmmoCount. It returns 0 for a stack that is not a gun, a
        // missing tag, or neither key, which reads the same as an empty magazine.
        if (!isTaczWeaponOfficial(gunStack)) {
            return 0;
        }

        CompoundTag tag = gunStack.m_41783_();
        if (tag != null) {
            // 检查可能的弹药标签名
            if (tag.m_128441_("AmmoCount")) {
                return tag.m_128451_("AmmoCount");
            } else if (tag.m_128441_("CurrentAmmoCount")) {
                return tag.m_128451_("CurrentAmmoCount");
            }
        }
        return 0;
    }

    /**
     * 从NBT获取最大弹药数
     */
    private static int getMaxAmmo(ItemStack gunStack) {
        // The first present key wins, in the order MaxAmmoCount, MaxAmmo, then maxAmmo inside
        // GunData. A stack that is not a gun gives 0, but a gun with none of these keys, including
        // a GunData without maxAmmo, gives 30.
        if (!isTaczWeaponOfficial(gunStack)) {
            return 0;
        }

        CompoundTag tag = gunStack.m_41783_();
        if (tag != null) {
            // 检查可能的最大弹药标签名
            if (tag.m_128441_("MaxAmmoCount")) {
                return tag.m_128451_("MaxAmmoCount");
            } else if (tag.m_128441_("MaxAmmo")) {
                return tag.m_128451_("MaxAmmo");
            } else if (tag.m_128441_("GunData")) {
                CompoundTag gunData = tag.m_128469_("GunData");
                if (gunData.m_128441_("maxAmmo")) {
                    return gunData.m_128451_("maxAmmo");
                }
            }
        }

        // 未找到最大弹药数时的默认值
        return 30;
    }

    /**
     * 查找玩家看向的目标
     * 使用射线检测，为射击相关事件提供目标
     */
    private static LivingEntity findPlayerLookTarget(ServerPlayer player, double maxDistance) {
        // Builds a segment of length maxDistance from start along the look vector, shortens it at
        // the first collidable block, and then scores living entities near that segment.
        Vec3 start = player.m_146892_();
        Vec3 end = start.m_82549_(player.m_20154_().m_82490_(maxDistance));

        // 使用射线检测方块
        ClipContext clipContext = new ClipContext(
                start,
                end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player
        );

        BlockHitResult blockHit = player.m_9236_().m_45547_(clipContext);

        // 如果击中方块，更新结束距离
        if (blockHit.m_6662_() != HitResult.Type.MISS) {
            // Clipping at the block keeps entities behind a wall out, because maxDistance becomes
            // the distance to the hit point and later projections beyond it are skipped.
            end = blockHit.m_82450_();
            maxDistance = start.m_82554_(end);
        }

        // 检测实体
        AABB searchBox = new AABB(start, end).m_82400_(1.0); // 稍微扩大搜索范围
        // Only entities returned for this box, the segment's bounds grown by 1 on every side, are
        // scored at all.
        List<LivingEntity> entities = player.m_284548_().m_45976_(
                LivingEntity.class,
                searchBox
        );

        LivingEntity bestTarget = null;
        double bestScore = Double.MAX_VALUE;

        for (LivingEntity entity : entities) {
            if (entity == player || !entity.m_6084_()) {
                continue;
            }

            // The aim point is the entity's position raised by half of m_20206_().
            Vec3 entityPos = entity.m_20182_().m_82520_(0, entity.m_20206_() / 2, 0);
            Vec3 toEntity = entityPos.m_82546_(start);
            Vec3 lookDir = player.m_20154_();

            // 计算点到射线的距离（使用投影计算）
            double projection = toEntity.m_82526_(lookDir);
            if (projection < 0 || projection > maxDistance) {
                continue;
            }

            Vec3 closestPoint = start.m_82549_(lookDir.m_82490_(projection));
            double distanceToRay = entityPos.m_82554_(closestPoint);

            // 结合偏离射线的距离和沿射线的距离选择最佳目标
            double score = distanceToRay + (projection * 0.1);

            // Adding a tenth of the distance along the ray favours nearer entities. One 1.0 off
            // the ray at 10 scores 2.0 and beats one 0.5 off at 20, which scores 2.5. Anything
            // more than 2.0 off the ray is rejected, and null is returned when nothing qualifies.
            if (distanceToRay <= 2.0 && score < bestScore) {
                bestScore = score;
                bestTarget = entity;
            }
        }

        return bestTarget;
    }

    /**
     * 玩家数据类
     */
    private static class PlayerData {
        // 数量统计（技能触发用）
        int shootCount = 0;
        /**
         * Like shootCount, these counters start at 0 per login and are only incremented, so the
         * first event of each kind passes 1.
         */
        int killCount = 0;
        int meleeKillCount = 0; // 近战击杀计数
        int meleeAttackCount = 0;
        int damageCount = 0;
        int reloadCount = 0;
        int hitCount = 0;
        int headshotHitCount = 0;
        int bodyHitCount = 0;

        // 移动检测
        double lastX = 0, lastY = 0, lastZ = 0;
        boolean isMoving = false;
        /**
         * stillStartTime holds milliseconds from System.currentTimeMillis, while lastStillTrigger
         * holds whole seconds, such as 6 after the six-second trigger.
         */
        long stillStartTime = 0; // 开始静止的时间
        long lastStillTrigger = 0; // 上次触发时的静止秒数

        // 移动tick计数（用于每5个tick记录一次）
        int moveTickCount = 0;

        // 记录上次近战攻击的时间，用于近战击杀判定
        long lastMeleeTime = 0;
    }
}

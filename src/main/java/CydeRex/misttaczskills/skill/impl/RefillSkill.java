/*
 * Tops up the ammunition of the held TACZ weapon and plays particles and sounds around the player.
 * execute validates the stack, reads the current and maximum ammo, reads an optional
 * RefillSkillConfig compound from the weapon's NBT, works out how many rounds to add, writes the
 * new count, then calls showRefillEffects, which ends by calling playRefillSounds. Each TACZ
 * access first calls com.tacz.guns.api.util.GunUtils through reflection and falls back to plain
 * NBT keys on an exception; the readers also fall back when the result has the wrong type. Nothing
 * is stored between calls.
 */
package CydeRex.misttaczskills.skill.impl;

import java.lang.reflect.Method;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 回流技能实现
 * 为TACZ手持武器补充弹药，应用粒子效果并支持NBT自定义配置
 */
public class RefillSkill {

    /**
     * 执行回流技能
     *
     * @param player   释放技能的玩家
     * @param args     额外参数
     */
    public static void execute(Player player, Object... args) {
        // Any player that is not a ServerPlayer returns here with no message and no change.
        if (!(player instanceof ServerPlayer serverPlayer)) return;

        Level level = player.m_9236_();
        // A null level ends the call before the weapon is touched.
        if (level == null) return;

        // 获取手持武器
        ItemStack weaponStack = player.m_21205_();
        // An empty stack is rejected before the TACZ check, with its own message.
        if (weaponStack.m_41619_()) {
            serverPlayer.m_213846_(Component.m_237113_("§c手中没有武器！"));
            return;
        }

        // 检查是否为TACZ武器
        if (!isTaczWeaponAPI(weaponStack)) {
            serverPlayer.m_213846_(Component.m_237113_("§c只能为TACZ武器补充弹药！"));
            return;
        }

        // 获取当前弹药数量
        int currentAmmo = getCurrentAmmoAPI(weaponStack);

        // 检查NBT配置
        RefillConfig config = getRefillConfig(weaponStack);

        // 确定最大弹药数量
        int maxAmmo = config.maxAmmo;
        // A configured maxAmmo of zero or less counts as unset, so the weapon's own capacity is
        // used instead.
        if (maxAmmo <= 0) {
            // 如果没有自定义最大弹药，使用TACZ武器的最大弹药
            maxAmmo = getMaxAmmoAPI(weaponStack);
        }

        // getMaxAmmoAPI ends in an NBT fallback that yields 100 when no key is found, so this
        // branch is reached only when TACZ or a tag key reports zero or less.
        if (maxAmmo <= 0) {
            serverPlayer.m_213846_(Component.m_237113_("§c无法获取武器弹夹信息！"));
            return;
        }

        // 检查是否已满
        if (currentAmmo >= maxAmmo) {
            // Also covers a count above the maximum, e.g. a config maxAmmo of 20 on a gun holding
            // 30; nothing is written in that case.
            serverPlayer.m_213846_(Component.m_237113_("§e弹夹已满！当前弹药：" + currentAmmo + "/" + maxAmmo));
            return;
        }

        // 计算补充数量
        int ammoToAdd;
        // An empty string is handled like a missing one and fills to the maximum;
        // parseRefillAmount gets the free room as its cap, so it returns between 0 and that room.
        if (config.refillAmount != null && !config.refillAmount.isEmpty()) {
            // 解析refillAmount NBT值
            ammoToAdd = parseRefillAmount(config.refillAmount, maxAmmo - currentAmmo);
        } else {
            // 默认补充到满
            ammoToAdd = maxAmmo - currentAmmo;
        }

        // 确保不超过最大弹药容量
        int finalAmmo = Math.min(currentAmmo + ammoToAdd, maxAmmo);
        // Recomputes the added count from the clamped total so the message shows what was really
        // added, e.g. current 12, max 30 and refillAmount "10" give a final 22 and 10 added.
        ammoToAdd = finalAmmo - currentAmmo;

        // 应用弹药补充
        setCurrentAmmoAPI(weaponStack, finalAmmo);

        // 生成补充粒子效果
        showRefillEffects(serverPlayer, ammoToAdd);

        // 发送消息反馈
        String configInfo = config.hasCustomConfig() ?
                " §7(自定义配置)" :
                " §7(默认配置)";
        // configInfo follows hasCustomConfig, so a config holding only a non-positive maxAmmo and
        // no refillAmount is reported with the default label.
        serverPlayer.m_5661_(
                Component.m_237113_("§a⚡ 回流激活！ §f补充了 §b" + ammoToAdd + " §f发子弹" + configInfo),
                true
        );
    }

    /**
     * 显示补充效果（粒子效果与音效）
     */
    private static void showRefillEffects(ServerPlayer player, int ammoAdded) {
        ServerLevel world = player.m_284548_();
        // The centre point is the player's position raised by half of m_20206_; all four patterns
        // below are placed relative to it.
        Vec3 playerPos = player.m_20182_().m_82520_(0, player.m_20206_() * 0.5, 0);

        ThreadLocalRandom random = ThreadLocalRandom.current();

        // 创建螺旋状的粒子效果
        int totalParticles = 30;

        // 粒子效果1：螺旋分布的粒子
        for (int i = 0; i < totalParticles; i++) {
            // Angle steps 0.3 radians per particle plus up to 0.5 of random jitter, so the 30
            // particles wind about 1.4 turns.
            double angle = i * 0.3 + random.nextDouble() * 0.5;
            // Grows from 0.5 at i=0 to 1.08 at i=29.
            double radius = 0.5 + i * 0.02; // 半径逐渐增大
            // Runs from 1.5 below the centre at i=0 to 1.4 above it at i=29.
            double height = (i * 0.1) - 1.5; // 高度逐渐升高

            double offsetX = Math.cos(angle) * radius;
            double offsetZ = Math.sin(angle) * radius;
            double offsetY = height;

            world.m_8767_(
                    ParticleTypes.f_123809_,
                    playerPos.f_82479_ + offsetX,
                    playerPos.f_82480_ + offsetY,
                    playerPos.f_82481_ + offsetZ,
                    1,
                    0.0, 0.1, 0.0,
                    0.08
            );
        }

        // 粒子效果2：随机分布的上升粒子，数量随补充弹药数增加
        for (int i = 0; i < Math.min(ammoAdded, 20); i++) {
            // The loop count follows the rounds added, capped at 20: 7 rounds give 7 particles, 45
            // give 20, and 0 give none.
            double angle = random.nextDouble() * Math.PI * 2;
            // Horizontal distance from the centre is anywhere from 0 to 2.
            double radius = random.nextDouble() * 2.0;
            // Spans from 0.5 below the centre to 2.0 above it.
            double height = random.nextDouble() * 2.5 - 0.5; // 从脚下到头顶的范围

            double offsetX = Math.cos(angle) * radius;
            double offsetZ = Math.sin(angle) * radius;
            double offsetY = height;

            world.m_8767_(
                    ParticleTypes.f_123748_,
                    playerPos.f_82479_ + offsetX,
                    playerPos.f_82480_ + offsetY,
                    playerPos.f_82481_ + offsetZ,
                    1,
                    0.0, 0.05, 0.0,
                    0.03
            );
        }

        // 粒子效果3：随机分布的粒子
        for (int i = 0; i < 15; i++) {
            // Offsets fall in a 2-by-2 square around the centre and from 0 to 2 above it.
            double offsetX = (random.nextDouble() - 0.5) * 2.0;
            double offsetY = random.nextDouble() * 2.0;
            double offsetZ = (random.nextDouble() - 0.5) * 2.0;

            world.m_8767_(
                    ParticleTypes.f_123790_,
                    playerPos.f_82479_ + offsetX,
                    playerPos.f_82480_ + offsetY,
                    playerPos.f_82481_ + offsetZ,
                    1,
                    0.0, 0.1, 0.0,
                    0.1
            );
        }

        // 粒子效果4：环绕玩家的圆环粒子
        for (int i = 0; i < 12; i++) {
            // Twelve evenly spaced points, 30 degrees apart, on a flat ring of radius 1.5 at
            // centre height.
            double angle = i * Math.PI * 2 / 12;
            double radius = 1.5;
            double offsetX = Math.cos(angle) * radius;
            double offsetZ = Math.sin(angle) * radius;

            world.m_8767_(
                    ParticleTypes.f_123810_,
                    playerPos.f_82479_ + offsetX,
                    playerPos.f_82480_,
                    playerPos.f_82481_ + offsetZ,
                    1,
                    0.0, 0.2, 0.0,
                    0.05
            );
        }

        // 播放音效
        playRefillSounds(world, player);
    }

    /**
     * 播放补充音效
     */
    private static void playRefillSounds(ServerLevel world, ServerPlayer player) {
        // 主音效
        world.m_5594_(null, player.m_20183_(),
                SoundEvents.f_11871_, SoundSource.PLAYERS,
                0.8F, 1.2F + ThreadLocalRandom.current().nextFloat() * 0.4F);

        // 辅助音效
        world.m_5594_(null, player.m_20183_(),
                SoundEvents.f_11739_, SoundSource.PLAYERS,
                0.6F, 1.5F + ThreadLocalRandom.current().nextFloat() * 0.3F);

        // 补充音效
        world.m_5594_(null, player.m_20183_(),
                SoundEvents.f_12019_, SoundSource.PLAYERS,
                0.5F, 0.8F + ThreadLocalRandom.current().nextFloat() * 0.4F);
    }

    // ========== TACZ API 兼容方法 ==========

    /**
     * 使用TACZ原生API检查是否为TACZ武器
     */
    private static boolean isTaczWeaponAPI(ItemStack stack) {
        // An empty stack is never a weapon and skips the reflective call.
        if (stack.m_41619_()) return false;

        try {
            // The class is looked up by name on each call; if it is absent, or isGun is missing or
            // throws, the exception is swallowed and the NBT checks decide.
            Class<?> gunUtilsClass = Class.forName("com.tacz.guns.api.util.GunUtils");
            Method isGunMethod = gunUtilsClass.getMethod("isGun", ItemStack.class);
            Object result = isGunMethod.invoke(null, stack);
            // A null or non-Boolean result also falls through to the NBT checks.
            if (result instanceof Boolean isGun) {
                return isGun;
            }
        } catch (Exception e) {
            // TACZ API不可用，使用备用方案
        }

        // 备用方案：检查注册名和TACZ相关的NBT标签
        return isTaczWeaponFallback(stack);
    }

    /**
     * 使用TACZ原生API获取当前弹药数量
     */
    private static int getCurrentAmmoAPI(ItemStack gunStack) {
        // An empty stack reads as 0 rounds.
        if (gunStack.m_41619_()) return 0;

        try {
            Class<?> gunUtilsClass = Class.forName("com.tacz.guns.api.util.GunUtils");
            Method getCurrentAmmoMethod = gunUtilsClass.getMethod("getCurrentAmmoCount", ItemStack.class);
            Object result = getCurrentAmmoMethod.invoke(null, gunStack);
            // A non-Integer result, like an exception, drops to the NBT lookup, which yields 0
            // when none of its keys exist.
            if (result instanceof Integer currentAmmo) {
                return currentAmmo;
            }
        } catch (Exception e) {
            // TACZ API不可用，使用备用方案
        }

        // 备用方案：从NBT标签获取
        return getCurrentAmmoFallback(gunStack);
    }

    /**
     * 使用TACZ原生API获取最大弹药数量
     */
    private static int getMaxAmmoAPI(ItemStack gunStack) {
        if (gunStack.m_41619_()) return 0;

        try {
            // 尝试直接调用getMaxAmmoCount方法
            Class<?> gunUtilsClass = Class.forName("com.tacz.guns.api.util.GunUtils");
            // The getGunData route in the catch runs only when this first lookup throws, e.g. when
            // getMaxAmmoCount does not exist; a non-Integer result skips it and goes straight to
            // the NBT fallback.
            Method getMaxAmmoMethod = gunUtilsClass.getMethod("getMaxAmmoCount", ItemStack.class);
            Object result = getMaxAmmoMethod.invoke(null, gunStack);
            if (result instanceof Integer maxAmmo) {
                return maxAmmo;
            }
        } catch (Exception e) {
            // 尝试从枪支数据中获取
            try {
                Class<?> gunUtilsClass = Class.forName("com.tacz.guns.api.util.GunUtils");
                Method getGunDataMethod = gunUtilsClass.getMethod("getGunData", ItemStack.class);
                Object optionalResult = getGunDataMethod.invoke(null, gunStack);
                if (optionalResult != null) {
                    // 检查Optional是否存在值
                    Method isPresentMethod = optionalResult.getClass().getMethod("isPresent");
                    // getGunData's result is treated as an Optional-like object through reflective
                    // isPresent and get, so an empty one falls through to the NBT fallback.
                    boolean isPresent = (boolean) isPresentMethod.invoke(optionalResult);
                    if (isPresent) {
                        Method getMethod = optionalResult.getClass().getMethod("get");
                        Object gunData = getMethod.invoke(optionalResult);

                        Method getAmmoAmountMethod = gunData.getClass().getMethod("getAmmoAmount");
                        Object ammoAmount = getAmmoAmountMethod.invoke(gunData);
                        if (ammoAmount instanceof Integer maxAmmo) {
                            return maxAmmo;
                        }
                    }
                }
            } catch (Exception e2) {
                // 所有API尝试都失败
            }
        }

        // 备用方案：从NBT标签获取
        return getMaxAmmoFallback(gunStack);
    }

    /**
     * 使用TACZ原生API设置当前弹药数量
     */
    private static void setCurrentAmmoAPI(ItemStack gunStack, int ammoCount) {
        if (gunStack.m_41619_()) return;

        try {
            Class<?> gunUtilsClass = Class.forName("com.tacz.guns.api.util.GunUtils");
            Method setCurrentAmmoMethod = gunUtilsClass.getMethod("setCurrentAmmoCount", ItemStack.class, int.class);
            setCurrentAmmoMethod.invoke(null, gunStack, ammoCount);
            // Success returns at once; only an exception, including one thrown inside
            // setCurrentAmmoCount and wrapped by reflection, leads to the NBT write.
            return;
        } catch (Exception e) {
            // TACZ API不可用，使用备用方案
        }

        // 备用方案：直接修改NBT标签
        setCurrentAmmoFallback(gunStack, ammoCount);
    }

    /**
     * 备用的TACZ武器检查方法
     */
    private static boolean isTaczWeaponFallback(ItemStack stack) {
        if (stack.m_41619_()) return false;

        String registryName = "";
        try {
            // If the registry lookup throws, the item's own toString text is matched instead.
            registryName = ForgeRegistries.ITEMS.getKey(stack.m_41720_()).toString();
        } catch (Exception e) {
            registryName = stack.m_41720_().toString();
        }

        // 检查TACZ武器的特征
        boolean isTacz = registryName.contains("tacz:") || registryName.contains("guns:") ||
                registryName.contains("timelessandclassics");

        // 检查NBT标签中的TACZ标记
        if (!isTacz && stack.m_41782_()) {
            CompoundTag tag = stack.m_41783_();
            if (tag != null) {
                // Tags are read only when the name did not match; either GunId or
                // GunCurrentAmmoCount marks the stack as a TACZ weapon.
                isTacz = tag.m_128441_("GunId") || tag.m_128441_("GunCurrentAmmoCount");
            }
        }

        return isTacz;
    }

    /**
     * 备用的获取当前弹药数量方法
     */
    private static int getCurrentAmmoFallback(ItemStack gunStack) {
        // Keys are tried in a fixed order and the first one present wins; a stack with no tag, or
        // with none of these keys, reads as 0.
        CompoundTag tag = gunStack.m_41783_();
        if (tag != null) {
            // 尝试多种可能的弹药数量键名
            if (tag.m_128441_("GunCurrentAmmoCount")) {
                return tag.m_128451_("GunCurrentAmmoCount");
            }
            if (tag.m_128441_("CurrentAmmoCount")) {
                return tag.m_128451_("CurrentAmmoCount");
            }
            if (tag.m_128441_("AmmoCount")) {
                return tag.m_128451_("AmmoCount");
            }
        }
        return 0;
    }

    /**
     * 备用的获取最大弹药数量方法
     */
    private static int getMaxAmmoFallback(ItemStack gunStack) {
        // Explicit capacity keys come first, then a guess from the current count, then further
        // keys, then the nested GunData compound; if none applies the result is 100.
        CompoundTag tag = gunStack.m_41783_();
        if (tag != null) {
            // 尝试多种可能的最大弹药数量键名
            if (tag.m_128441_("MaxAmmoCount")) {
                return tag.m_128451_("MaxAmmoCount");
            }
            if (tag.m_128441_("GunMaxAmmoCount")) {
                return tag.m_128451_("GunMaxAmmoCount");
            }

            if (tag.m_128441_("GunCurrentAmmoCount")) {
                // 根据当前弹药数量推断弹夹大小
                int current = tag.m_128451_("GunCurrentAmmoCount");
                // A current count above 70 gives 75, and 26 to 70 gives 30; at 25 or less the
                // search moves on to the remaining keys.
                if (current > 70) return 75;
                if (current > 25) return 30;
            }

            // 检查其他可能的键名
            if (tag.m_128441_("AmmoCapacity")) {
                return tag.m_128451_("AmmoCapacity");
            }
            if (tag.m_128441_("MagazineSize")) {
                return tag.m_128451_("MagazineSize");
            }
            if (tag.m_128441_("MaxAmmo")) {
                return tag.m_128451_("MaxAmmo");
            }

            // 尝试从GunData获取
            if (tag.m_128441_("GunData")) {
                CompoundTag gunData = tag.m_128469_("GunData");
                if (gunData.m_128441_("ammoAmount")) {
                    return gunData.m_128451_("ammoAmount");
                }
                if (gunData.m_128441_("maxAmmo")) {
                    return gunData.m_128451_("maxAmmo");
                }
                if (gunData.m_128441_("ammoCapacity")) {
                    return gunData.m_128451_("ammoCapacity");
                }
            }
        }
        return 100; // 默认最大弹药
    }

    /**
     * 备用的设置当前弹药数量方法
     */
    private static void setCurrentAmmoFallback(ItemStack gunStack, int ammoCount) {
        CompoundTag tag = gunStack.m_41784_();

        // 同时设置多个可能的弹药数量键名
        boolean wasSet = false;

        // Every ammo key already present is updated, so whichever key getCurrentAmmoFallback finds
        // first holds the new value.
        if (tag.m_128441_("GunCurrentAmmoCount")) {
            tag.m_128405_("GunCurrentAmmoCount", ammoCount);
            wasSet = true;
        }
        if (tag.m_128441_("CurrentAmmoCount")) {
            tag.m_128405_("CurrentAmmoCount", ammoCount);
            wasSet = true;
        }
        if (tag.m_128441_("AmmoCount")) {
            tag.m_128405_("AmmoCount", ammoCount);
            wasSet = true;
        }

        // 如果都没有设置过，使用TACZ标准键名
        if (!wasSet) {
            // With no key present, GunCurrentAmmoCount is created, which is the first key
            // getCurrentAmmoFallback checks.
            tag.m_128405_("GunCurrentAmmoCount", ammoCount);
        }

        // 将修改后的NBT写回物品
        gunStack.m_41751_(tag);
    }

    // ========== 辅助方法 ==========

    /**
     * 获取回流技能配置
     */
    private static RefillConfig getRefillConfig(ItemStack weaponStack) {
        // Starts with the unset defaults; keys missing from RefillSkillConfig leave them as they
        // are.
        RefillConfig config = new RefillConfig();

        if (weaponStack.m_41782_()) {
            CompoundTag weaponNbt = weaponStack.m_41783_();

            // 检查是否有RefillSkillConfig NBT节点
            if (weaponNbt != null && weaponNbt.m_128441_("RefillSkillConfig")) {
                CompoundTag refillConfig = weaponNbt.m_128469_("RefillSkillConfig");

                if (refillConfig.m_128441_("maxAmmo")) {
                    config.maxAmmo = refillConfig.m_128451_("maxAmmo");
                }

                if (refillConfig.m_128441_("refillAmount")) {
                    // refillAmount可以是数字或"min-max"格式
                    config.refillAmount = refillConfig.m_128461_("refillAmount");
                }
            }
        }

        return config;
    }

    /**
     * 解析refillAmount NBT值
     * 支持两种格式：
     *   - 固定数字："30"
     *   - 范围格式："10-30"（随机值）
     *
     * @param refillAmountValue NBT中的refillAmount值
     * @param maxPossible 默认最大可能值（用于限制）
     * @return 解析后的补充数量
     */
    private static int parseRefillAmount(String refillAmountValue, int maxPossible) {
        if (refillAmountValue == null || refillAmountValue.isEmpty()) {
            return maxPossible;
        }

        // 检查是否是范围格式 "min-max"
        if (refillAmountValue.contains("-")) {
            // Splits on every '-': "10-30" gives two parts; "-5" gives an empty first part that
            // fails to parse; "5-" gives one part and "1-2-3" gives three, and both of those reach
            // the final return of maxPossible.
            String[] parts = refillAmountValue.split("-");
            if (parts.length == 2) {
                try {
                    int min = Integer.parseInt(parts[0].trim());
                    int max = Integer.parseInt(parts[1].trim());

                    // 生成随机值
                    Random random = new Random();
                    // Picks uniformly from min to max inclusive, e.g. "10-30" gives 10 to 30, then
                    // caps it; a max below min makes nextInt throw, and the catch returns
                    // maxPossible instead.
                    int randomAmount = min + random.nextInt(max - min + 1);

                    // 确保不超过最大可能值
                    return Math.min(randomAmount, maxPossible);
                } catch (IllegalArgumentException e) {
                    // 解析失败或范围无效，使用默认
                    return maxPossible;
                }
            }
        } else {
            // 固定数字格式
            try {
                // Reached only for strings without '-'; e.g. "30" with 12 free rounds returns 12,
                // "0" returns 0, and "abc" returns maxPossible.
                int fixedAmount = Integer.parseInt(refillAmountValue);
                // 确保不超过最大可能值
                return Math.min(fixedAmount, maxPossible);
            } catch (NumberFormatException e) {
                return maxPossible;
            }
        }

        return maxPossible;
    }

    /**
     * 回流配置类
     */
    private static class RefillConfig {
        /**
         * Zero or less means no custom capacity; execute then asks the weapon for its own.
         */
        int maxAmmo = 0;
        /**
         * Stays null unless RefillSkillConfig has a refillAmount key; it holds either a number or
         * a "min-max" range as text.
         */
        String refillAmount = null;

        boolean hasCustomConfig() {
            // True when either field holds a usable value; a non-positive maxAmmo and an empty
            // refillAmount both count as unset.
            return maxAmmo > 0 || (refillAmount != null && !refillAmount.isEmpty());
        }
    }
}

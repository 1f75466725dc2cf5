/*
 * Picks targets for skills and reads skill trigger arguments. getSmartTarget first takes a valid
 * LivingEntity from the trigger arguments and otherwise falls back to a cube-shaped search through
 * findNearestEnemy. findNearbyEnemies collects up to ten other entities around a centre, nearest
 * first. Each selection path filters through isValidTarget, so changing that one check changes
 * what every skill can hit. The remaining helpers inspect trigger arguments or format them as
 * text, and one adds a distance cap to the validity check.
 */
package CydeRex.misttaczskills.skill;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/**
 * 技能工具类
 * 提供技能系统的统一使用方法
 */
public class SkillUtils {

    /**
     * 通用触发次数技能的智能目标获取方法
     * 优先使用受击实体，否则寻找最近敌人
     * @param player 玩家
     * @param args 触发参数
     * @return 目标实体，可能为null
     */
    public static LivingEntity getSmartTarget(Player player, Object... args) {
        // Anything other than a ServerPlayer gets no target at all, not even from the arguments.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return null;
        }

        // 首先尝试从参数中获取受击实体
        for (Object arg : args) {
            // The first valid LivingEntity in argument order wins. Invalid ones are skipped, not
            // treated as the end of the search, and if none qualifies the search falls back to a
            // 10-block radius.
            if (arg instanceof LivingEntity livingEntity && isValidTarget(livingEntity, serverPlayer)) {
                return livingEntity;
            }
        }

        // 如果没有受击实体，寻找最近的敌人
        return findNearestEnemy(serverPlayer, 10.0);
    }

    /**
     * 寻找最近的敌人
     * @param player 玩家
     * @param range 搜索范围
     * @return 最近的敌人实体，可能为null
     */
    public static LivingEntity findNearestEnemy(ServerPlayer player, double range) {
        // The search area is a cube of half-size range, not a sphere. With range 10, an entity
        // near a corner, about 17.3 blocks away, can still be returned.
        AABB searchArea = new AABB(
                player.m_20185_() - range, player.m_20186_() - range, player.m_20189_() - range,
                player.m_20185_() + range, player.m_20186_() + range, player.m_20189_() + range
        );

        List<LivingEntity> entities = player.m_284548_().m_45976_(
                LivingEntity.class,
                searchArea
        );

        LivingEntity nearestEnemy = null;
        // Starting at Double.MAX_VALUE lets the first valid entity always take the slot. If none
        // is valid, null is returned.
        double nearestDistance = Double.MAX_VALUE;

        for (LivingEntity entity : entities) {
            if (!isValidTarget(entity, player)) {
                continue;
            }

            double distance = player.m_20270_(entity);
            // The strict comparison keeps the earlier entity in list order when two distances tie.
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearestEnemy = entity;
            }
        }

        return nearestEnemy;
    }

    /**
     * 查找指定目标周围的敌人
     * @param centerEntity 中心实体
     * @param range 搜索范围
     * @param excludePlayer 排除的玩家
     * @return 周围敌人列表
     */
    public static List<LivingEntity> findNearbyEnemies(LivingEntity centerEntity, double range, Player excludePlayer) {
        // Uses the same cube shape as findNearestEnemy, centred on the given entity and queried in
        // that entity's level.
        AABB searchArea = new AABB(
                centerEntity.m_20185_() - range, centerEntity.m_20186_() - range, centerEntity.m_20189_() - range,
                centerEntity.m_20185_() + range, centerEntity.m_20186_() + range, centerEntity.m_20189_() + range
        );

        List<LivingEntity> entities = centerEntity.m_9236_().m_45976_(
                LivingEntity.class,
                searchArea
        );

        // Drops the centre entity itself, sorts the rest by m_20270_ from the centre, nearest
        // first, and keeps at most ten. If excludePlayer is null, only the m_6084_ and m_20147_
        // checks filter.
        return entities.stream()
                .filter(entity -> entity != centerEntity && isValidTarget(entity, excludePlayer))
                .sorted((a, b) -> Double.compare(centerEntity.m_20270_(a), centerEntity.m_20270_(b)))
                .limit(10) // 最多10个目标
                .toList();
    }

    /**
     * 检查实体是否为有效目标
     * @param entity 要检查的实体
     * @param player 排除的玩家
     * @return 是否为有效目标
     */
    public static boolean isValidTarget(LivingEntity entity, Player player) {
        // Checks run in order and the first failure rejects, so an entity failing m_6084_ never
        // reaches the later tests.
        if (!entity.m_6084_()) {
            return false;
        }

        if (entity.m_20147_()) {
            return false;
        }

        // Compares identity, so a null player excludes nobody at this step.
        if (entity == player) {
            return false;
        }

        // 可以在这里添加更多验证条件，比如队伍检查等

        return true;
    }

    /**
     * 检查事件是否基于受击触发
     * @param args 触发参数
     * @return 是否基于受击触发
     */
    public static boolean isHitBasedTrigger(Object... args) {
        // 检查参数中是否包含LivingEntity（通常是目标实体）
        for (Object arg : args) {
            // Unlike getSmartTarget, any LivingEntity counts here, even an invalid one. Empty
            // arguments give false.
            if (arg instanceof LivingEntity) {
                return true;
            }
        }
        return false;
    }

    /**
     * 从参数中提取目标实体
     * @param args 触发参数
     * @return 目标实体，可能为null
     */
    public static LivingEntity extractTargetEntity(Object... args) {
        for (Object arg : args) {
            // Returns the first LivingEntity without any isValidTarget check, so the result may be
            // dead or be the caster.
            if (arg instanceof LivingEntity livingEntity) {
                return livingEntity;
            }
        }
        return null;
    }

    /**
     * 获取技能触发事件的描述信息
     * @param args 触发参数
     * @return 事件描述字符串
     */
    public static String getTriggerDescription(Object... args) {
        // A call with no arguments gets a fixed label instead of an empty string.
        if (args.length == 0) {
            return "无参数触发";
        }

        StringBuilder description = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            // A separator goes before every item except the first. For example, (entity, 3, 1.5f)
            // gives "目标实体: <name>, 计数: 3, 数值: 1.50".
            if (i > 0) {
                description.append(", ");
            }

            Object arg = args[i];
            if (arg instanceof LivingEntity entity) {
                description.append("目标实体: ").append(entity.m_7755_().getString());
            } else if (arg instanceof Integer) {
                description.append("计数: ").append(arg);
            } else if (arg instanceof Float || arg instanceof Double) {
                // Only Float and Double are rounded to two decimals. Other Number types, such as
                // Long, fall through to the generic toString branch.
                description.append("数值: ").append(String.format("%.2f", ((Number) arg).doubleValue()));
            } else {
                description.append("参数: ").append(arg.toString());
            }
        }

        return description.toString();
    }

    /**
     * 检查玩家是否在技能范围内
     * @param caster 施法者
     * @param target 目标
     * @param maxRange 最大范围
     * @return 是否在范围内
     */
    public static boolean shouldAffectTarget(Player caster, LivingEntity target, double maxRange) {
        // Validity is checked before distance. The range test rejects only when the distance is
        // strictly greater, so a target exactly at maxRange still counts.
        if (!isValidTarget(target, caster)) {
            return false;
        }

        double distance = caster.m_20270_(target);
        if (distance > maxRange) {
            return false;
        }

        return true;
    }
}

/*
 * Builds the admin-only /misttacz command tree on a Brigadier dispatcher and implements each leaf
 * as a static handler that reads its parsed arguments and inspects the target player's held item.
 * It then either forwards the change to SkillManager or edits keys in the item's tag directly.
 * Skill install, remove and list, and both sanctify commands, go through SkillManager; the refill
 * handlers write a RefillSkillConfig compound themselves, and the chain-lightning handlers load,
 * rebuild and save a ChainLightningSkill.ChainLightningConfig. The sanctify, refill and
 * chain-lightning writers share one guard order: held-stack check, then isTaczWeapon, then
 * validation, then the write and a feedback line. Handlers return 0 only after sending an error
 * through m_81352_; informational ones return 1 even when there is nothing to show.
 */
package CydeRex.misttaczskills.command;

import CydeRex.misttaczskills.skill.SkillManager;
import CydeRex.misttaczskills.skill.SkillType;
import CydeRex.misttaczskills.skill.impl.ChainLightningSkill;
import CydeRex.misttaczskills.skill.impl.MeteorRingSkill;
import CydeRex.misttaczskills.skill.trigger.TriggerType;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * MistTacz技能系统指令处理器
 * 包含技能管理、圣化、回流技能配置、连锁闪电配置及测试指令
 */
public class MistTaczSkillsCommand {

    /**
     * 触发器类型自动补全
     */
    private static final SuggestionProvider<CommandSourceStack> TRIGGER_SUGGESTIONS = (context, builder) -> {
        // Offers every TriggerType constant as a completion whose tooltip is built from
        // getDescription plus a mode word chosen by isProbabilityMode, so the list follows the
        // enum with no edits here. Completion only helps typing; the argument itself is a free
        // string, and an unknown name is caught later by the null check after
        // TriggerType.fromString in the handlers.
        for (TriggerType triggerType : TriggerType.values()) {
            // hit_headshot和hit_body暂不可用，在补全中额外标注
            if (triggerType == TriggerType.HIT_HEADSHOT || triggerType == TriggerType.HIT_BODY) {
                // Both branches derive the mode word the same way; the only difference is the
                // extra bracketed suffix appended for HIT_HEADSHOT and HIT_BODY, which are still
                // offered rather than filtered out.
                String modeText = triggerType.isProbabilityMode() ? "概率" : "计数";
                builder.suggest(triggerType.getName(), Component.m_237113_(triggerType.getDescription() + " (" + modeText + "模式) [等待TACZ 1.1.6+]"));
            } else {
                String modeText = triggerType.isProbabilityMode() ? "概率" : "计数";
                builder.suggest(triggerType.getName(), Component.m_237113_(triggerType.getDescription() + " (" + modeText + "模式)"));
            }
        }
        // buildFuture hands the collected suggestions back to Brigadier as an already completed
        // future; nothing in this provider runs asynchronously.
        return builder.buildFuture();
    };

    /**
     * 技能类型自动补全
     */
    private static final SuggestionProvider<CommandSourceStack> SKILL_SUGGESTIONS = (context, builder) -> {
        // Mirrors the trigger provider for SkillType: each constant's getName becomes the
        // insertable text and "display name - description" becomes the tooltip, so a new enum
        // constant appears here, in the help list and in the install error hint without touching
        // this class.
        for (SkillType skillType : SkillType.values()) {
            builder.suggest(skillType.getName(), Component.m_237113_(skillType.getDisplayName() + " - " + skillType.getDescription()));
        }
        return builder.buildFuture();
    };

    /**
     * 注册指令
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Registers a single literal root; the requires predicate sits on that root, so every
        // subcommand below inherits the permission gate. Numeric bounds on the arguments (slots
        // 1-5, maxAmmo 1-999, damage 0.1-50.0, reduction 0.1-1.0, range 1.0-32.0, maxHops and
        // delay 1-20, value at least 1, cooldown at least 0) are checked by Brigadier while
        // parsing, so "sanctify inlay <player> 6" never reaches a handler. String arguments carry
        // no such check and are validated inside the handlers. Only "skills help" takes no player
        // argument.
        dispatcher.register(
                Commands.m_82127_("misttacz")
                        .requires(source -> source.m_6761_(2)) // 需要OP权限等级2（管理员）
                        // 技能管理指令
                        .then(Commands.m_82127_("skills")
                                .then(Commands.m_82127_("install")
                                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                                .then(Commands.m_82129_("trigger", StringArgumentType.string())
                                                        .suggests(TRIGGER_SUGGESTIONS)
                                                        .then(Commands.m_82129_("skill", StringArgumentType.string())
                                                                .suggests(SKILL_SUGGESTIONS)
                                                                .then(Commands.m_82129_("value", IntegerArgumentType.integer(1))
                                                                        .then(Commands.m_82129_("cooldown", IntegerArgumentType.integer(0))
                                                                                .executes(MistTaczSkillsCommand::installSkill)
                                                                        )))))
                                )
                                .then(Commands.m_82127_("remove")
                                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                                .then(Commands.m_82129_("trigger", StringArgumentType.string())
                                                        .suggests(TRIGGER_SUGGESTIONS)
                                                        .then(Commands.m_82129_("skill", StringArgumentType.string())
                                                                .suggests(SKILL_SUGGESTIONS)
                                                                .executes(MistTaczSkillsCommand::removeSkill))))
                                )
                                .then(Commands.m_82127_("list")
                                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                                .executes(MistTaczSkillsCommand::listSkills))
                                )
                                .then(Commands.m_82127_("help")
                                        .executes(MistTaczSkillsCommand::showHelp))
                                .then(Commands.m_82127_("debug")
                                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                                .executes(MistTaczSkillsCommand::debugWeapon)))
                        )
                        // 圣化系统指令
                        .then(Commands.m_82127_("sanctify")
                                .then(Commands.m_82127_("inlay")
                                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                                .then(Commands.m_82129_("slots", IntegerArgumentType.integer(1, 5))
                                                        .executes(MistTaczSkillsCommand::sanctifyInlay))))
                                .then(Commands.m_82127_("remove")
                                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                                .executes(MistTaczSkillsCommand::sanctifyRemove)))
                        )
                        // 回流技能配置指令
                        .then(Commands.m_82127_("refill")
                                .then(Commands.m_82127_("setmax")
                                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                                .then(Commands.m_82129_("maxAmmo", IntegerArgumentType.integer(1, 999))
                                                        .executes(MistTaczSkillsCommand::refillSetMax))))
                                .then(Commands.m_82127_("setamount")
                                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                                .then(Commands.m_82129_("amount", StringArgumentType.string())
                                                        .executes(MistTaczSkillsCommand::refillSetAmount))))
                                .then(Commands.m_82127_("remove")
                                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                                .executes(MistTaczSkillsCommand::refillRemove)))
                                .then(Commands.m_82127_("info")
                                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                                .executes(MistTaczSkillsCommand::refillInfo)))
                        )
                        // 连锁闪电配置指令
                        .then(Commands.m_82127_("chainlightning")
                                .then(Commands.m_82127_("setdamage")
                                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                                .then(Commands.m_82129_("damage", DoubleArgumentType.doubleArg(0.1, 50.0))
                                                        .executes(MistTaczSkillsCommand::chainLightningSetDamage))))
                                .then(Commands.m_82127_("setreduction")
                                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                                .then(Commands.m_82129_("reduction", DoubleArgumentType.doubleArg(0.1, 1.0))
                                                        .executes(MistTaczSkillsCommand::chainLightningSetReduction))))
                                .then(Commands.m_82127_("setrange")
                                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                                .then(Commands.m_82129_("range", DoubleArgumentType.doubleArg(1.0, 32.0))
                                                        .executes(MistTaczSkillsCommand::chainLightningSetRange))))
                                .then(Commands.m_82127_("setmaxhops")
                                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                                .then(Commands.m_82129_("maxHops", IntegerArgumentType.integer(1, 20))
                                                        .executes(MistTaczSkillsCommand::chainLightningSetMaxHops))))
                                .then(Commands.m_82127_("setdelay")
                                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                                .then(Commands.m_82129_("delay", IntegerArgumentType.integer(1, 20))
                                                        .executes(MistTaczSkillsCommand::chainLightningSetDelay))))
                                .then(Commands.m_82127_("remove")
                                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                                .executes(MistTaczSkillsCommand::chainLightningRemove)))
                                .then(Commands.m_82127_("info")
                                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                                .executes(MistTaczSkillsCommand::chainLightningInfo)))
                        )
                        // 测试指令
                        .then(Commands.m_82127_("test")
                                .then(Commands.m_82127_("meteorring")
                                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                                .executes(MistTaczSkillsCommand::testMeteorRing)))
                        )
        );
    }

    /**
     * 安装技能指令实现
     */
    private static int installSkill(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Reads all five parsed arguments before any check; a CommandSyntaxException from
        // resolving the player propagates out of the handler, as the throws clause allows, before
        // the held-item test runs.
        ServerPlayer player = EntityArgument.m_91474_(context, "player");
        String triggerStr = StringArgumentType.getString(context, "trigger");
        String skillStr = StringArgumentType.getString(context, "skill");
        int value = IntegerArgumentType.getInteger(context, "value");
        int cooldown = IntegerArgumentType.getInteger(context, "cooldown");

        // 获取目标玩家主手武器
        ItemStack mainHandItem = player.m_21205_();
        // The held-stack check comes before parsing the trigger and skill names, so a player with
        // nothing in hand gets the hand error even when the names are also wrong. The stack
        // fetched here is used only for the weapon name in the success message; the install call
        // itself receives the player.
        if (mainHandItem.m_41619_()) {
            context.getSource().m_81352_(Component.m_237113_("§c目标玩家必须手持武器才能安装技能！"));
            return 0;
        }

        // 解析参数
        TriggerType triggerType = TriggerType.fromString(triggerStr);
        // The checks below treat a null result from fromString as an unknown name; parsing both
        // before checking means a bad trigger is reported first even if the skill name is bad too.
        SkillType skillType = SkillType.fromString(skillStr);

        // 验证输入（解析成功表示有效）
        if (triggerType == null) {
            // The error is followed by a plain line listing every valid trigger name from
            // getAvailableTriggerTypes, so the caller can retype without opening help.
            context.getSource().m_81352_(Component.m_237113_("§c无效的触发器类型: " + triggerStr));
            context.getSource().m_243053_(Component.m_237113_("可用触发器类型: " + getAvailableTriggerTypes()));
            return 0;
        }

        // Same handling for the skill name, with the hint list taken from getAvailableSkillTypes.
        if (skillType == null) {
            context.getSource().m_81352_(Component.m_237113_("无效的技能类型: " + skillStr));
            context.getSource().m_243053_(Component.m_237113_("可用技能类型: " + getAvailableSkillTypes()));
            return 0;
        }

        // 安装技能
        boolean success = SkillManager.getInstance().installSkill(player, triggerType, skillType, value, cooldown);

        // The success message is built only after SkillManager returns true; a false result gets a
        // generic failure line, since the boolean carries no reason.
        if (success) {
            String weaponName = getWeaponDisplayName(mainHandItem);
            // The value is formatted per trigger mode: with value 25, a probability-mode trigger
            // prints "25%" and a count-mode trigger prints "25". The argument enforces only a
            // lower bound of 1; any upper limit such as the 1-100 in the help text is not enforced
            // by this command's argument.
            String valueDesc = triggerType.isProbabilityMode() ? value + "%" : String.valueOf(value);
            // The message supplier is a lambda, so player, weaponName, triggerType, skillType,
            // valueDesc and cooldown must be effectively final locals; the cooldown is printed as
            // seconds, matching the help text's cooldown-seconds argument.
            context.getSource().m_288197_(() ->
                    Component.m_237113_(String.format(
                            "§a成功为玩家 %s 的武器 §f[%s] §a安装技能: %s -> %s (值: %s, 冷却: %d秒)",
                            player.m_7755_().getString(),
                            weaponName,
                            triggerType.getDescription(),
                            skillType.getDisplayName(),
                            valueDesc,
                            cooldown
                    )), true);
        } else {
            context.getSource().m_81352_(Component.m_237113_("安装技能失败"));
        }

        return success ? 1 : 0;
    }

    /**
     * 移除技能指令实现
     */
    private static int removeSkill(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Follows installSkill's order of checks, without the value and cooldown arguments and
        // without the list of valid names on bad input.
        ServerPlayer player = EntityArgument.m_91474_(context, "player");
        String triggerStr = StringArgumentType.getString(context, "trigger");
        String skillStr = StringArgumentType.getString(context, "skill");

        // 获取目标玩家主手武器
        ItemStack mainHandItem = player.m_21205_();
        if (mainHandItem.m_41619_()) {
            context.getSource().m_81352_(Component.m_237113_("§c目标玩家必须手持武器才能移除技能！"));
            return 0;
        }

        // 解析技能参数
        TriggerType triggerType = TriggerType.fromString(triggerStr);
        SkillType skillType = SkillType.fromString(skillStr);

        if (triggerType == null) {
            context.getSource().m_81352_(Component.m_237113_("无效的触发器类型: " + triggerStr));
            return 0;
        }

        if (skillType == null) {
            context.getSource().m_81352_(Component.m_237113_("无效的技能类型: " + skillStr));
            return 0;
        }

        // 移除技能
        boolean success = SkillManager.getInstance().removeSkill(player, triggerType, skillType);

        if (success) {
            String weaponName = getWeaponDisplayName(mainHandItem);
            context.getSource().m_288197_(() ->
                    Component.m_237113_(String.format(
                            "§a成功从玩家 %s 的武器 §f[%s] §a移除技能: %s -> %s",
                            player.m_7755_().getString(),
                            weaponName,
                            triggerType.getDescription(),
                            skillType.getDisplayName()
                    )), true);
        } else {
            // The message assumes the trigger and skill pair was not installed; the boolean from
            // SkillManager.removeSkill is the only information returned.
            context.getSource().m_81352_(Component.m_237113_("移除技能失败 - 未找到指定的技能"));
        }

        return success ? 1 : 0;
    }

    /**
     * 列出技能指令实现
     */
    private static int listSkills(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Informational command: every outcome, including an empty hand or an unsanctified weapon,
        // returns 1 and is sent as ordinary feedback rather than through m_81352_.
        ServerPlayer player = EntityArgument.m_91474_(context, "player");

        // 获取目标玩家主手武器
        ItemStack mainHandItem = player.m_21205_();
        if (mainHandItem.m_41619_()) {
            context.getSource().m_288197_(() ->
                    Component.m_237113_("§e玩家 " + player.m_7755_().getString() + " 当前没有手持武器"), false);
            return 1;
        }

        // getWeaponSkills groups the installed configs by trigger; the loop below prints one
        // header per key and one line per config, in whatever iteration order that map provides.
        Map<TriggerType, List<SkillManager.SkillConfig>> weaponSkills =
                SkillManager.getInstance().getWeaponSkills(mainHandItem);

        String weaponName = getWeaponDisplayName(mainHandItem);
        // Slots come from sanctification and the count from installed skills; together they print
        // as current/available, e.g. two skills on a three-slot weapon shows 2/3.
        int availableSlots = SkillManager.getInstance().getAvailableSkillSlots(mainHandItem);
        int currentSkills = SkillManager.getInstance().getCurrentSkillCount(mainHandItem);

        context.getSource().m_288197_(() ->
                Component.m_237113_("§b========== 武器 [" + weaponName + "] 的技能信息 ==========")
                , false);

        // 显示圣化状态和技能槽信息
        if (availableSlots <= 0) {
            // A slot count of zero or below is treated as an unsanctified weapon: the handler
            // prints the hint to run sanctify inlay and stops before the slot line or any skill
            // listing.
            context.getSource().m_288197_(() ->
                    Component.m_237113_("§c此武器未圣化，无法安装技能"), false);
            context.getSource().m_288197_(() ->
                Component.m_237113_("§e使用 /misttacz sanctify inlay <玩家> <1-5> 进行圣化"), false);
            return 1;
        }

        context.getSource().m_288197_(() ->
                Component.m_237113_(String.format("§6技能槽：§f%d/%d", currentSkills, availableSlots)), false);

        // Reached only with at least one slot, so a sanctified weapon with nothing installed still
        // shows its slot line (e.g. 0/3) before this notice.
        if (weaponSkills.isEmpty()) {
            context.getSource().m_288197_(() ->
                    Component.m_237113_("§e武器没有安装任何技能"), false);
            return 1;
        }

        // triggerType and skillList are declared fresh each iteration, which lets the per-line
        // lambdas capture them.
        for (Map.Entry<TriggerType, List<SkillManager.SkillConfig>> entry : weaponSkills.entrySet()) {
            TriggerType triggerType = entry.getKey();
            List<SkillManager.SkillConfig> skillList = entry.getValue();

            context.getSource().m_288197_(() ->
                    Component.m_237113_("§6触发器: " + triggerType.getDescription() +
                            " (" + triggerType.getModeDescription() + ")"), false);

            for (SkillManager.SkillConfig config : skillList) {
                // threshold is shown with the same mode-based format installSkill uses, so a
                // probability trigger with threshold 40 lists as "40%" and a count trigger as
                // "40"; cooldown prints as seconds.
                String valueDesc = triggerType.isProbabilityMode() ?
                        config.threshold + "%" : String.valueOf(config.threshold);
                context.getSource().m_288197_(() ->
                        Component.m_237113_(String.format(
                                "  §a- %s (值: %s, 冷却: %d秒)",
                                config.skillType.getDisplayName(),
                                valueDesc,
                                config.cooldown
                        )), false);
            }
        }

        return 1;
    }

    /**
     * 显示帮助信息
     */
    private static int showHelp(CommandContext<CommandSourceStack> context) {
        // Prints a fixed sequence of feedback lines grouped by command family, with empty-string
        // lines as separators. The trigger mode lists below are literal text and do not read
        // isProbabilityMode, so they must be edited by hand when TriggerType changes; the
        // trigger-name line and the skill loop further down are generated from the enums.
        context.getSource().m_288197_(() ->
                Component.m_237113_("§b========== MistTacz技能系统帮助 =========="), false);
        context.getSource().m_288197_(() ->
                Component.m_237113_("§6=== 圣化命令 ==="), false);
        context.getSource().m_288197_(() ->
                Component.m_237113_("§e/misttacz sanctify inlay <玩家> <槽位数1-5> - 为手持武器圣化，开放技能槽"), false);
        context.getSource().m_288197_(() ->
                Component.m_237113_("§e/misttacz sanctify remove <玩家> - 移除手持武器圣化，清除所有技能槽和技能"), false);

        context.getSource().m_288197_(() ->
                Component.m_237113_(""), false);
        context.getSource().m_288197_(() ->
                Component.m_237113_("§6=== 回流技能配置命令 ==="), false);
        context.getSource().m_288197_(() ->
                Component.m_237113_("§e/misttacz refill setmax <玩家> <上限> - 设置回流技能弹药上限"), false);
        context.getSource().m_288197_(() ->
                Component.m_237113_("§e/misttacz refill setamount <玩家> <数量> - 设置补充数量 (30固定 或 1-50随机)"), false);
        context.getSource().m_288197_(() ->
                Component.m_237113_("§e/misttacz refill remove <玩家> - 移除回流技能自定义配置"), false);
        context.getSource().m_288197_(() ->
                Component.m_237113_("§e/misttacz refill info <玩家> - 查看回流技能配置信息"), false);
        context.getSource().m_288197_(() ->
                Component.m_237113_("§7示例: /misttacz refill setamount Steve 1-50 (随机补充1-50发)"), false);
        context.getSource().m_288197_(() ->
                Component.m_237113_("§7示例: /misttacz refill setamount Steve 30 (固定补充30发)"), false);

        context.getSource().m_288197_(() ->
                Component.m_237113_(""), false);
        context.getSource().m_288197_(() ->
                Component.m_237113_("§6=== 连锁闪电配置命令 ==="), false);
        context.getSource().m_288197_(() ->
                Component.m_237113_("§e/misttacz chainlightning setdamage <玩家> <伤害> - 设置基础伤害(0.1-50.0)"), false);
        context.getSource().m_288197_(() ->
                Component.m_237113_("§e/misttacz chainlightning setreduction <玩家> <衰减> - 设置伤害衰减(0.1-1.0)"), false);
        context.getSource().m_288197_(() ->
                Component.m_237113_("§e/misttacz chainlightning setrange <玩家> <范围> - 设置连锁范围(1.0-32.0格)"), false);
        context.getSource().m_288197_(() ->
                Component.m_237113_("§e/misttacz chainlightning setmaxhops <玩家> <跳数> - 设置最大跳数(1-20次)"), false);
        context.getSource().m_288197_(() ->
                Component.m_237113_("§e/misttacz chainlightning setdelay <玩家> <延迟> - 设置连锁延迟(1-20 tick)"), false);
        context.getSource().m_288197_(() ->
                Component.m_237113_("§e/misttacz chainlightning remove <玩家> - 移除连锁闪电自定义配置"), false);
        context.getSource().m_288197_(() ->
                Component.m_237113_("§e/misttacz chainlightning info <玩家> - 查看连锁闪电配置信息"), false);
        context.getSource().m_288197_(() ->
                Component.m_237113_("§7示例: /misttacz chainlightning setdamage Steve 12.5 (设置基础伤害12.5)"), false);
        context.getSource().m_288197_(() ->
                Component.m_237113_("§7示例: /misttacz chainlightning setmaxhops Steve 8 (设置最大连锁8次)"), false);

        context.getSource().m_288197_(() ->
                Component.m_237113_(""), false);
        context.getSource().m_288197_(() ->
                Component.m_237113_("§6=== 技能命令 ==="), false);
        context.getSource().m_288197_(() ->
                Component.m_237113_("§e/misttacz skills install <玩家> <触发器> <技能> <值> <冷却秒数> - 为手持武器安装技能"), false);
        context.getSource().m_288197_(() ->
                Component.m_237113_("§e/misttacz skills remove <玩家> <触发器> <技能> - 从手持武器移除技能"), false);
        context.getSource().m_288197_(() ->
                Component.m_237113_("§c注意: 武器必须先圣化才能安装技能，使用英文触发器名称"), false);
        context.getSource().m_288197_(() ->
                Component.m_237113_("§e/misttacz skills list <玩家> - 查看手持武器的技能槽和技能"), false);
        context.getSource().m_288197_(() ->
                Component.m_237113_("§e/misttacz skills debug <玩家> - 查看手持武器的详细信息"), false);
        context.getSource().m_288197_(() ->
                Component.m_237113_("§e/misttacz skills help - 显示此帮助"), false);

        context.getSource().m_288197_(() ->
                Component.m_237113_(""), false);
        context.getSource().m_288197_(() ->
                Component.m_237113_("§6触发器模式说明:"), false);
        context.getSource().m_288197_(() ->
                Component.m_237113_("§f计数模式: kill_mobs, low_ammo, consume_ammo, melee_kill, melee_count, take_damage, low_health"), false);
        context.getSource().m_288197_(() ->
                Component.m_237113_("§f计数模式: hit_enemy"), false);
        context.getSource().m_288197_(() ->
                Component.m_237113_("§e框架已完成但暂不可用: hit_headshot, hit_body (等待TACZ 1.1.6+ API支持)"), false);
        context.getSource().m_288197_(() ->
                Component.m_237113_("§f概率模式: reload, melee_attack, switch_away, switch_to (值为1-100的概率)"), false);
        context.getSource().m_288197_(() ->
                Component.m_237113_("§f概率模式: fire_weapon, move_distance, stay_still (值为1-100的概率)"), false);

        context.getSource().m_288197_(() ->
                Component.m_237113_(""), false);
        // Generated from TriggerType.values(), unlike the hand-written mode lines above.
        context.getSource().m_288197_(() ->
                Component.m_237113_("§6可用触发器类型: " + getAvailableTriggerTypes()), false);
        context.getSource().m_288197_(() ->
                Component.m_237113_("§6可用技能类型:"), false);

        // One line per SkillType constant with its command name and description, so new skills
        // appear here without editing the help text.
        for (SkillType skillType : SkillType.values()) {
            context.getSource().m_288197_(() ->
                    Component.m_237113_(String.format("  §a%s §7- §f%s",
                            skillType.getName(),
                            skillType.getDescription())), false);
        }

        context.getSource().m_288197_(() ->
                Component.m_237113_(""), false);
        context.getSource().m_288197_(() ->
                Component.m_237113_("§c重要提醒:"), false);
        context.getSource().m_288197_(() ->
                Component.m_237113_("§c1. 武器必须先圣化才能安装技能"), false);
        context.getSource().m_288197_(() ->
                Component.m_237113_("§c2. 安装/移除技能时目标玩家必须手持对应武器"), false);
        context.getSource().m_288197_(() ->
                Component.m_237113_("§c3. 技能槽数量限制可安装的技能数量"), false);

        return 1;
    }

    /**
     * 圣化武器
     */
    private static int sanctifyInlay(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // After the held-stack and isTaczWeapon checks, the slot count (already limited to 1-5 by
        // the argument) is passed with the player to SkillManager.sanctifyWeapon, which decides
        // success.
        ServerPlayer player = EntityArgument.m_91474_(context, "player");
        int slots = IntegerArgumentType.getInteger(context, "slots");

        // 获取目标玩家主手武器
        ItemStack mainHandItem = player.m_21205_();
        if (mainHandItem.m_41619_()) {
            context.getSource().m_81352_(Component.m_237113_("§c目标玩家必须手持武器才能进行圣化！"));
            return 0;
        }

        // 检查是否为TACZ武器
        if (!isTaczWeapon(mainHandItem)) {
            // Unlike skills install, sanctifying refuses items that isTaczWeapon does not
            // recognise, so a non-weapon held item never reaches SkillManager from this handler.
            context.getSource().m_81352_(Component.m_237113_("§c只能为TACZ武器进行圣化！"));
            return 0;
        }

        // 圣化武器
        boolean success = SkillManager.getInstance().sanctifyWeapon(player, slots);

        // The reported slot count is the requested argument, not a value read back from the weapon
        // after SkillManager ran.
        if (success) {
            String weaponName = getWeaponDisplayName(mainHandItem);
            context.getSource().m_288197_(() ->
                    Component.m_237113_(String.format(
                            "§a成功为玩家 %s 的武器 §f[%s] §a圣化，开放 %d 个技能槽！",
                            player.m_7755_().getString(),
                            weaponName,
                            slots
                    )), true);
        } else {
            context.getSource().m_81352_(Component.m_237113_("圣化失败"));
        }

        return success ? 1 : 0;
    }

    /**
     * 移除武器圣化
     */
    private static int sanctifyRemove(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Same two guards as sanctifyInlay; removal is delegated to
        // SkillManager.removeSanctification with the player, and the success text states that all
        // slots and skills are cleared, matching the help description.
        ServerPlayer player = EntityArgument.m_91474_(context, "player");

        // 获取目标玩家主手武器
        ItemStack mainHandItem = player.m_21205_();
        if (mainHandItem.m_41619_()) {
            context.getSource().m_81352_(Component.m_237113_("§c目标玩家必须手持武器才能移除圣化！"));
            return 0;
        }

        // 检查是否为TACZ武器
        if (!isTaczWeapon(mainHandItem)) {
            context.getSource().m_81352_(Component.m_237113_("§c只能为TACZ武器移除圣化！"));
            return 0;
        }

        // 移除圣化
        boolean success = SkillManager.getInstance().removeSanctification(player);

        if (success) {
            String weaponName = getWeaponDisplayName(mainHandItem);
            context.getSource().m_288197_(() ->
                    Component.m_237113_(String.format(
                            "§a成功移除玩家 %s 的武器 §f[%s] §a的圣化，所有技能槽和技能已清除！",
                            player.m_7755_().getString(),
                            weaponName
                    )), true);
        } else {
            context.getSource().m_81352_(Component.m_237113_("移除圣化失败"));
        }

        return success ? 1 : 0;
    }

    /**
     * 调试武器信息
     */
    private static int debugWeapon(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Diagnostic dump of the held item: display name, registry name, each top-level tag entry
        // and the isTaczWeapon verdict, all as ordinary feedback. It returns 1 in every path,
        // including an empty hand, and writes nothing to the item.
        ServerPlayer player = EntityArgument.m_91474_(context, "player");

        // 获取目标玩家主手物品
        ItemStack mainHandItem = player.m_21205_();
        if (mainHandItem.m_41619_()) {
            context.getSource().m_288197_(() ->
                    Component.m_237113_("§e玩家 " + player.m_7755_().getString() + " 没有手持任何物品"), false);
            return 1;
        }

        context.getSource().m_288197_(() ->
                Component.m_237113_("§b========== 武器调试信息 =========="), false);

        // 基本信息
        String itemName = getWeaponDisplayName(mainHandItem);
        context.getSource().m_288197_(() ->
                Component.m_237113_("§e物品名称: " + itemName), false);

        // 注册名
        String registryName = "";
        // Same lookup-with-fallback as isTaczWeapon: if the registry lookup or its toString
        // throws, the item's own toString is printed instead, so the dump still shows something.
        try {
            registryName = ForgeRegistries.ITEMS.getKey(mainHandItem.m_41720_()).toString();
        } catch (Exception e) {
            registryName = mainHandItem.m_41720_().toString();
        }
        // registryName is assigned in both the try and the catch, so it is not effectively final
        // and cannot be captured by the feedback lambda; this copy exists only to make the capture
        // legal.
        String finalRegistryName = registryName;
        context.getSource().m_288197_(() ->
                Component.m_237113_("§e注册名: " + finalRegistryName), false);

        // 检查NBT数据
        if (mainHandItem.m_41782_()) {
            // Each top-level key is printed on its own line with the value m_128423_ returns for
            // it, concatenated through its toString.
            context.getSource().m_288197_(() ->
                    Component.m_237113_("§e有NBT数据:"), false);
            // Null is tested again although the guard above already passed, so a null tag only
            // skips the listing rather than throwing.
            CompoundTag tag = mainHandItem.m_41783_();
            if (tag != null) {
                for (String key : tag.m_128431_()) {
                    context.getSource().m_288197_(() ->
                            Component.m_237113_("  §f" + key + ": " + tag.m_128423_(key)), false);
                }
            }
        } else {
            context.getSource().m_288197_(() ->
                    Component.m_237113_("§e无NBT数据"), false);
        }

        // TACZ武器检查
        boolean isTacz = isTaczWeapon(mainHandItem);
        // Reports the same verdict that gates the sanctify, refill and chain-lightning commands,
        // which makes this the quickest way to see why one of them refuses an item.
        context.getSource().m_288197_(() ->
                Component.m_237113_("§e是否为TACZ武器: " + (isTacz ? "§a是" : "§c否")), false);

        return 1;
    }

    /**
     * 检查是否为TACZ武器
     */
    private static boolean isTaczWeapon(ItemStack stack) {
        // Gate for the sanctify, refill and chain-lightning commands. A stack counts when its
        // registry name contains one of three substrings, e.g. "tacz:some_gun" passes on the
        // first; otherwise the tag is consulted. An empty stack short-circuits to false before any
        // lookup.
        if (stack.m_41619_()) return false;

        String registryName = "";
        // If the registry lookup or its toString throws, the fallback uses the item's own
        // toString, and the substring tests below then run on that text instead.
        try {
            registryName = ForgeRegistries.ITEMS.getKey(stack.m_41720_()).toString();
        } catch (Exception e) {
            registryName = stack.m_41720_().toString();
        }

        // contains, not startsWith, so a match anywhere in the name counts; "tacz:" and "guns:"
        // include the namespace separator, while "timelessandclassics" matches with or without
        // one.
        boolean isTacz = registryName.contains("tacz:") ||
                registryName.contains("guns:") ||
                registryName.contains("timelessandclassics");

        // Tag keys are checked only when no name matched and the stack has a tag; presence of any
        // one of GunId, tacz or AmmoCount at the top level is enough, whatever its value or type,
        // so an item from another namespace that carries an AmmoCount key is accepted too.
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
     * 获取可用的触发器类型列表
     */
    private static String getAvailableTriggerTypes() {
        // Joins every TriggerType name with ", " and no trailing separator: for three constants a,
        // b, c it yields "a, b, c", because the i > 0 test adds the separator before every element
        // except the first. An empty enum would give "".
        StringBuilder sb = new StringBuilder();
        TriggerType[] types = TriggerType.values();
        for (int i = 0; i < types.length; i++) {
            if (i > 0) sb.append(", ");
            sb.append(types[i].getName());
        }
        return sb.toString();
    }

    /**
     * 获取可用的技能类型列表
     */
    private static String getAvailableSkillTypes() {
        // Same joining scheme as getAvailableTriggerTypes, over SkillType; used only in the
        // installSkill error hint.
        StringBuilder sb = new StringBuilder();
        SkillType[] types = SkillType.values();
        for (int i = 0; i < types.length; i++) {
            if (i > 0) sb.append(", ");
            sb.append(types[i].getName());
        }
        return sb.toString();
    }

    /**
     * 设置回流技能弹药上限
     */
    private static int refillSetMax(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Writes the weapon's refill limit straight into the item tag rather than through
        // SkillManager; maxAmmo is already limited to 1-999 by the argument.
        ServerPlayer player = EntityArgument.m_91474_(context, "player");
        int maxAmmo = IntegerArgumentType.getInteger(context, "maxAmmo");

        ItemStack mainHandItem = player.m_21205_();
        if (mainHandItem.m_41619_()) {
            context.getSource().m_81352_(Component.m_237113_("§c目标玩家必须手持武器！"));
            return 0;
        }

        if (!isTaczWeapon(mainHandItem)) {
            context.getSource().m_81352_(Component.m_237113_("§c只能为TACZ武器设置回流技能配置！"));
            return 0;
        }

        // 设置自定义弹药上限
        CompoundTag weaponNbt = mainHandItem.m_41784_();
        // Starts from whatever compound m_128469_ returns for RefillSkillConfig, so keys it
        // already holds, such as refillAmount written by setamount, are kept; only maxAmmo is
        // overwritten.
        CompoundTag refillConfig = weaponNbt.m_128469_("RefillSkillConfig");
        refillConfig.m_128405_("maxAmmo", maxAmmo);
        // Storing the compound back under the same key keeps the update in the item tag whether or
        // not the compound from m_128469_ was already attached to it; dropping this line could
        // leave the edit on a detached copy.
        weaponNbt.m_128365_("RefillSkillConfig", refillConfig);

        String weaponName = getWeaponDisplayName(mainHandItem);
        context.getSource().m_288197_(() ->
                Component.m_237113_(String.format(
                        "§a成功为玩家 %s 的武器 §f[%s] §a设置回流技能弹药上限: §b%d",
                        player.m_7755_().getString(),
                        weaponName,
                        maxAmmo
                )), true);

        return 1;
    }

    /**
     * 设置回流技能补充数量
     */
    private static int refillSetAmount(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // The amount stays a string because it may be a fixed count like "30" or a range like
        // "1-50"; isValidAmountFormat checks it, it is stored verbatim under refillAmount, and
        // refillInfo reads it back the same way.
        ServerPlayer player = EntityArgument.m_91474_(context, "player");
        String amount = StringArgumentType.getString(context, "amount");

        ItemStack mainHandItem = player.m_21205_();
        if (mainHandItem.m_41619_()) {
            context.getSource().m_81352_(Component.m_237113_("§c目标玩家必须手持武器！"));
            return 0;
        }

        if (!isTaczWeapon(mainHandItem)) {
            context.getSource().m_81352_(Component.m_237113_("§c只能为TACZ武器设置回流技能配置！"));
            return 0;
        }

        // 验证数量格式
        if (!isValidAmountFormat(amount)) {
            // Rejected input never touches the tag, so a previous valid amount stays as it was.
            context.getSource().m_81352_(Component.m_237113_("§c无效的补充数量格式！支持格式: 30 (固定值) 或 1-50 (随机范围)"));
            return 0;
        }

        // 设置自定义补充数量
        CompoundTag weaponNbt = mainHandItem.m_41784_();
        // Same fetch-modify-store as refillSetMax, so an existing maxAmmo in the compound is kept.
        CompoundTag refillConfig = weaponNbt.m_128469_("RefillSkillConfig");
        refillConfig.m_128359_("refillAmount", amount);
        weaponNbt.m_128365_("RefillSkillConfig", refillConfig);

        String weaponName = getWeaponDisplayName(mainHandItem);
        // Any dash marks a range: "1-50" is labelled random and "30" fixed. Validation has already
        // rejected negatives such as "-5", so a dash here can only come from the range form.
        String amountDesc = amount.contains("-") ? amount + " (随机)" : amount + " (固定)";
        context.getSource().m_288197_(() ->
                Component.m_237113_(String.format(
                        "§a成功为玩家 %s 的武器 §f[%s] §a设置回流技能补充数量: §b%s",
                        player.m_7755_().getString(),
                        weaponName,
                        amountDesc
                )), true);

        return 1;
    }

    /**
     * 移除回流技能自定义配置
     */
    private static int refillRemove(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Deletes the whole RefillSkillConfig compound, maxAmmo and refillAmount at once;
        // refillInfo then reports default behaviour.
        ServerPlayer player = EntityArgument.m_91474_(context, "player");

        ItemStack mainHandItem = player.m_21205_();
        if (mainHandItem.m_41619_()) {
            context.getSource().m_81352_(Component.m_237113_("§c目标玩家必须手持武器！"));
            return 0;
        }

        if (!isTaczWeapon(mainHandItem)) {
            context.getSource().m_81352_(Component.m_237113_("§c只能为TACZ武器移除回流技能配置！"));
            return 0;
        }

        // The next line tests for null before looking up the key, so a stack without a tag takes
        // the error branch and returns 0 just like one without the key.
        CompoundTag weaponNbt = mainHandItem.m_41783_();
        if (weaponNbt != null && weaponNbt.m_128441_("RefillSkillConfig")) {
            weaponNbt.m_128473_("RefillSkillConfig");

            String weaponName = getWeaponDisplayName(mainHandItem);
            context.getSource().m_288197_(() ->
                    Component.m_237113_(String.format(
                            "§a成功移除玩家 %s 的武器 §f[%s] §a的回流技能自定义配置",
                            player.m_7755_().getString(),
                            weaponName
                    )), true);

            return 1;
        } else {
            // A second remove, or a remove on a weapon never configured, lands here.
            context.getSource().m_81352_(Component.m_237113_("§c该武器没有回流技能自定义配置！"));
            return 0;
        }
    }

    /**
     * 查看回流技能配置信息
     */
    private static int refillInfo(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Read-only view of the refill settings. Like listSkills it returns 1 for every outcome,
        // including no held item and a non-weapon, reporting those as ordinary feedback.
        ServerPlayer player = EntityArgument.m_91474_(context, "player");

        ItemStack mainHandItem = player.m_21205_();
        if (mainHandItem.m_41619_()) {
            context.getSource().m_288197_(() ->
                    Component.m_237113_("§e玩家 " + player.m_7755_().getString() + " 没有手持任何物品"), false);
            return 1;
        }

        // The name is computed before the weapon test because both the not-a-weapon line and the
        // detail header use it.
        String weaponName = getWeaponDisplayName(mainHandItem);
        if (!isTaczWeapon(mainHandItem)) {
            context.getSource().m_288197_(() ->
                    Component.m_237113_("§e武器 [" + weaponName + "] 不是TACZ武器"), false);
            return 1;
        }

        context.getSource().m_288197_(() ->
                Component.m_237113_("§b========== 回流技能配置信息 =========="), false);
        context.getSource().m_288197_(() ->
                Component.m_237113_("§6武器: §f[" + weaponName + "]"), false);

        // 检查自定义配置
        CompoundTag weaponNbt = mainHandItem.m_41783_();
        if (weaponNbt != null && weaponNbt.m_128441_("RefillSkillConfig")) {
            // The two keys are reported independently, so a weapon with only setmax applied shows
            // its custom limit alongside the default refill wording.
            CompoundTag refillConfig = weaponNbt.m_128469_("RefillSkillConfig");

            if (refillConfig.m_128441_("maxAmmo")) {
                int maxAmmo = refillConfig.m_128451_("maxAmmo");
                context.getSource().m_288197_(() ->
                        Component.m_237113_("§a自定义弹药上限: §b" + maxAmmo), false);
            } else {
                context.getSource().m_288197_(() ->
                        Component.m_237113_("§7弹药上限: §f使用武器默认容量"), false);
            }

            if (refillConfig.m_128441_("refillAmount")) {
                String refillAmount = refillConfig.m_128461_("refillAmount");
                // Same dash test as refillSetAmount: a stored "1-50" is labelled random and "30"
                // fixed.
                String amountDesc = refillAmount.contains("-") ? refillAmount + " (随机)" : refillAmount + " (固定)";
                context.getSource().m_288197_(() ->
                        Component.m_237113_("§a自定义补充数量: §b" + amountDesc), false);
            } else {
                context.getSource().m_288197_(() ->
                        Component.m_237113_("§7补充数量: §f补充到上限"), false);
            }
        } else {
            // Shown when the compound is absent, which includes after refill remove; these lines
            // describe a default in text only, and nothing here computes it.
            context.getSource().m_288197_(() ->
                    Component.m_237113_("§7该武器没有自定义回流技能配置"), false);
            context.getSource().m_288197_(() ->
                    Component.m_237113_("§7将使用默认行为: 补充到武器默认弹夹容量"), false);
        }

        return 1;
    }

    /**
     * 验证数量格式是否有效
     */
    private static boolean isValidAmountFormat(String amount) {
        // Accepts two forms. A plain integer is valid in 1-999: "30" passes, while "0", "1000" and
        // "-5" fail (the last parses as -5). Anything that does not parse as an integer falls to
        // the range form min-max, where both sides are trimmed and must satisfy 0 < min < max <=
        // 999: "1-50" and " 1 - 50 " pass, "50-1", "5-5" and "0-10" fail.
        try {
            // 尝试解析为整数
            int value = Integer.parseInt(amount);
            return value > 0 && value <= 999; // 合理范围
        } catch (NumberFormatException e) {
            // 检查是否为范围格式 (如: 1-50)
            if (amount.contains("-")) {
                // split drops trailing empty strings and keeps leading ones, so "1-" becomes one
                // part and "-1-5" three; both fail the length test, as does "1-50-80". Numbers too
                // large for an int throw and are rejected in the inner catch.
                String[] parts = amount.split("-");
                if (parts.length == 2) {
                    try {
                        int min = Integer.parseInt(parts[0].trim());
                        int max = Integer.parseInt(parts[1].trim());
                        // min < max together with max <= 999 also bounds min, so the widest
                        // accepted range is 1-999.
                        return min > 0 && max > min && max <= 999;
                    } catch (NumberFormatException ex) {
                        return false;
                    }
                }
            }
            return false;
        }
    }

    /**
     * 获取武器显示名称
     * @param weaponStack 武器物品堆
     * @return 武器的显示名称
     */
    private static String getWeaponDisplayName(ItemStack weaponStack) {
        // Resolves the name used in every feedback line: "无" for an empty stack, the m_41611_ name
        // when m_41788_ holds, and otherwise the name the item supplies for this particular stack
        // via m_7626_; both branches turn the Component into a String with getString.
        if (weaponStack.m_41619_()) {
            return "无";
        }

        if (weaponStack.m_41788_()) {
            return weaponStack.m_41611_().getString();
        } else {
            return weaponStack.m_41720_().m_7626_(weaponStack).getString();
        }
    }

    /**
     * 设置连锁闪电基础伤害
     */
    private static int chainLightningSetDamage(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Each chain-lightning setter changes one of the five config fields. The handler loads the
        // current config from the weapon, copies the other four fields into a new
        // ChainLightningConfig with the new value in its position, and saves the whole config
        // back. So setting damage to 12.5 after maxHops was set to 8 leaves maxHops at 8.
        ServerPlayer player = EntityArgument.m_91474_(context, "player");
        double damage = DoubleArgumentType.getDouble(context, "damage");
        
        ItemStack mainHandItem = player.m_21205_();
        if (mainHandItem.m_41619_()) {
            context.getSource().m_81352_(Component.m_237113_("§c目标玩家必须手持武器！"));
            return 0;
        }
        
        if (!isTaczWeapon(mainHandItem)) {
            context.getSource().m_81352_(Component.m_237113_("§c只能为TACZ武器设置连锁闪电配置！"));
            return 0;
        }
        
        // fromWeaponNBT supplies the starting values, so on a weapon without a custom config the
        // four untouched fields are whatever that method returns, and they are saved to the weapon
        // together with the new damage.
        ChainLightningSkill.ChainLightningConfig currentConfig = ChainLightningSkill.ChainLightningConfig.fromWeaponNBT(mainHandItem);
        // Constructor argument order is damage, reduction, range, max hops, delay; the sibling
        // setters rely on the same order with a different position replaced.
        ChainLightningSkill.ChainLightningConfig newConfig = new ChainLightningSkill.ChainLightningConfig(
                damage, currentConfig.damageReduction, currentConfig.chainRange, currentConfig.maxChainHops, currentConfig.chainDelay);
        
        // The whole rebuilt config is saved, not just the changed field.
        newConfig.saveToWeaponNBT(mainHandItem);
        
        String weaponName = getWeaponDisplayName(mainHandItem);
        // %.1f affects only the echo, so a value like 12.34 is shown as 12.3 while the config
        // received the parsed double unchanged.
        context.getSource().m_288197_(() ->
                Component.m_237113_(String.format(
                        "§a成功为玩家 %s 的武器 §f[%s] §a设置连锁闪电基础伤害: §b%.1f",
                        player.m_7755_().getString(),
                        weaponName,
                        damage
                )), true);

        return 1;
    }

    /**
     * 设置连锁闪电伤害衰减
     */
    private static int chainLightningSetReduction(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.m_91474_(context, "player");
        double reduction = DoubleArgumentType.getDouble(context, "reduction");
        
        ItemStack mainHandItem = player.m_21205_();
        if (mainHandItem.m_41619_()) {
            context.getSource().m_81352_(Component.m_237113_("§c目标玩家必须手持武器！"));
            return 0;
        }
        
        if (!isTaczWeapon(mainHandItem)) {
            context.getSource().m_81352_(Component.m_237113_("§c只能为TACZ武器设置连锁闪电配置！"));
            return 0;
        }
        
        // Same load-copy-save pattern as chainLightningSetDamage with the second position
        // replaced; the 0.1-1.0 range is enforced by the argument, and %.2f echoes two decimals,
        // e.g. 0.75.
        ChainLightningSkill.ChainLightningConfig currentConfig = ChainLightningSkill.ChainLightningConfig.fromWeaponNBT(mainHandItem);
        ChainLightningSkill.ChainLightningConfig newConfig = new ChainLightningSkill.ChainLightningConfig(
                currentConfig.baseDamage, reduction, currentConfig.chainRange, currentConfig.maxChainHops, currentConfig.chainDelay);
        
        newConfig.saveToWeaponNBT(mainHandItem);
        
        String weaponName = getWeaponDisplayName(mainHandItem);
        context.getSource().m_288197_(() ->
                Component.m_237113_(String.format(
                        "§a成功为玩家 %s 的武器 §f[%s] §a设置连锁闪电伤害衰减: §b%.2f",
                        player.m_7755_().getString(),
                        weaponName,
                        reduction
                )), true);

        return 1;
    }

    /**
     * 设置连锁闪电范围
     */
    private static int chainLightningSetRange(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.m_91474_(context, "player");
        double range = DoubleArgumentType.getDouble(context, "range");
        
        ItemStack mainHandItem = player.m_21205_();
        if (mainHandItem.m_41619_()) {
            context.getSource().m_81352_(Component.m_237113_("§c目标玩家必须手持武器！"));
            return 0;
        }
        
        if (!isTaczWeapon(mainHandItem)) {
            context.getSource().m_81352_(Component.m_237113_("§c只能为TACZ武器设置连锁闪电配置！"));
            return 0;
        }
        
        // Same pattern with the third position replaced by the range, limited to 1.0-32.0 by the
        // argument.
        ChainLightningSkill.ChainLightningConfig currentConfig = ChainLightningSkill.ChainLightningConfig.fromWeaponNBT(mainHandItem);
        ChainLightningSkill.ChainLightningConfig newConfig = new ChainLightningSkill.ChainLightningConfig(
                currentConfig.baseDamage, currentConfig.damageReduction, range, currentConfig.maxChainHops, currentConfig.chainDelay);
        
        newConfig.saveToWeaponNBT(mainHandItem);
        
        String weaponName = getWeaponDisplayName(mainHandItem);
        context.getSource().m_288197_(() ->
                Component.m_237113_(String.format(
                        "§a成功为玩家 %s 的武器 §f[%s] §a设置连锁闪电范围: §b%.1f 格",
                        player.m_7755_().getString(),
                        weaponName,
                        range
                )), true);

        return 1;
    }

    /**
     * 设置连锁闪电最大跳数
     */
    private static int chainLightningSetMaxHops(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.m_91474_(context, "player");
        int maxHops = IntegerArgumentType.getInteger(context, "maxHops");
        
        ItemStack mainHandItem = player.m_21205_();
        if (mainHandItem.m_41619_()) {
            context.getSource().m_81352_(Component.m_237113_("§c目标玩家必须手持武器！"));
            return 0;
        }
        
        if (!isTaczWeapon(mainHandItem)) {
            context.getSource().m_81352_(Component.m_237113_("§c只能为TACZ武器设置连锁闪电配置！"));
            return 0;
        }
        
        // Same pattern with the fourth position replaced; the hop count is limited to 1-20 by the
        // argument.
        ChainLightningSkill.ChainLightningConfig currentConfig = ChainLightningSkill.ChainLightningConfig.fromWeaponNBT(mainHandItem);
        ChainLightningSkill.ChainLightningConfig newConfig = new ChainLightningSkill.ChainLightningConfig(
                currentConfig.baseDamage, currentConfig.damageReduction, currentConfig.chainRange, maxHops, currentConfig.chainDelay);
        
        newConfig.saveToWeaponNBT(mainHandItem);
        
        String weaponName = getWeaponDisplayName(mainHandItem);
        context.getSource().m_288197_(() ->
                Component.m_237113_(String.format(
                        "§a成功为玩家 %s 的武器 §f[%s] §a设置连锁闪电最大跳数: §b%d",
                        player.m_7755_().getString(),
                        weaponName,
                        maxHops
                )), true);

        return 1;
    }

    /**
     * 设置连锁闪电延迟
     */
    private static int chainLightningSetDelay(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.m_91474_(context, "player");
        int delay = IntegerArgumentType.getInteger(context, "delay");
        
        ItemStack mainHandItem = player.m_21205_();
        if (mainHandItem.m_41619_()) {
            context.getSource().m_81352_(Component.m_237113_("§c目标玩家必须手持武器！"));
            return 0;
        }
        
        if (!isTaczWeapon(mainHandItem)) {
            context.getSource().m_81352_(Component.m_237113_("§c只能为TACZ武器设置连锁闪电配置！"));
            return 0;
        }
        
        // Same pattern with the last position replaced by the delay in ticks, limited to 1-20 by
        // the argument.
        ChainLightningSkill.ChainLightningConfig currentConfig = ChainLightningSkill.ChainLightningConfig.fromWeaponNBT(mainHandItem);
        ChainLightningSkill.ChainLightningConfig newConfig = new ChainLightningSkill.ChainLightningConfig(
                currentConfig.baseDamage, currentConfig.damageReduction, currentConfig.chainRange, currentConfig.maxChainHops, delay);
        
        newConfig.saveToWeaponNBT(mainHandItem);
        
        String weaponName = getWeaponDisplayName(mainHandItem);
        context.getSource().m_288197_(() ->
                Component.m_237113_(String.format(
                        "§a成功为玩家 %s 的武器 §f[%s] §a设置连锁闪电延迟: §b%d tick",
                        player.m_7755_().getString(),
                        weaponName,
                        delay
                )), true);

        return 1;
    }

    /**
     * 移除连锁闪电自定义配置
     */
    private static int chainLightningRemove(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Deletes the ChainLightningConfig key, the same key chainLightningInfo tests to choose
        // between its custom and default labels, so afterwards info reports defaults.
        ServerPlayer player = EntityArgument.m_91474_(context, "player");
        
        ItemStack mainHandItem = player.m_21205_();
        if (mainHandItem.m_41619_()) {
            context.getSource().m_81352_(Component.m_237113_("§c目标玩家必须手持武器！"));
            return 0;
        }
        
        if (!isTaczWeapon(mainHandItem)) {
            context.getSource().m_81352_(Component.m_237113_("§c只能为TACZ武器移除连锁闪电配置！"));
            return 0;
        }
        
        CompoundTag weaponNbt = mainHandItem.m_41783_();
        if (weaponNbt != null && weaponNbt.m_128441_("ChainLightningConfig")) {
            weaponNbt.m_128473_("ChainLightningConfig");
            
            String weaponName = getWeaponDisplayName(mainHandItem);
            context.getSource().m_288197_(() ->
                    Component.m_237113_(String.format(
                            "§a成功移除玩家 %s 的武器 §f[%s] §a的连锁闪电自定义配置",
                            player.m_7755_().getString(),
                            weaponName
                    )), true);

            return 1;
        } else {
            // A second remove, or a remove on a weapon never configured, lands here and returns 0.
            context.getSource().m_81352_(Component.m_237113_("§c该武器没有连锁闪电自定义配置！"));
            return 0;
        }
    }

    /**
     * 查看连锁闪电配置信息
     */
    private static int chainLightningInfo(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Read-only view; like refillInfo it returns 1 for every outcome, including no held item
        // and a non-weapon.
        ServerPlayer player = EntityArgument.m_91474_(context, "player");
        
        ItemStack mainHandItem = player.m_21205_();
        if (mainHandItem.m_41619_()) {
            context.getSource().m_288197_(() ->
                    Component.m_237113_("§e玩家 " + player.m_7755_().getString() + " 没有手持任何物品"), false);
            return 1;
        }
        
        String weaponName = getWeaponDisplayName(mainHandItem);
        if (!isTaczWeapon(mainHandItem)) {
            context.getSource().m_288197_(() ->
                    Component.m_237113_("§e武器 [" + weaponName + "] 不是TACZ武器"), false);
            return 1;
        }
        
        context.getSource().m_288197_(() ->
                Component.m_237113_("§b========== 连锁闪电配置信息 =========="), false);
        context.getSource().m_288197_(() ->
                Component.m_237113_("§6武器: §f[" + weaponName + "]"), false);
        
        // 显示当前配置
        ChainLightningSkill.ChainLightningConfig config = ChainLightningSkill.ChainLightningConfig.fromWeaponNBT(mainHandItem);
        // Values come from fromWeaponNBT, while the custom/default label comes only from whether
        // the ChainLightningConfig key exists; the two are computed separately, so all five lines
        // share one label rather than marking individual fields.
        CompoundTag weaponNbt = mainHandItem.m_41783_();
        boolean hasCustomConfig = weaponNbt != null && weaponNbt.m_128441_("ChainLightningConfig");
        
        if (hasCustomConfig) {
            context.getSource().m_288197_(() ->
                    Component.m_237113_("§a=== 自定义配置 ==="), false);
        } else {
            context.getSource().m_288197_(() ->
                    Component.m_237113_("§7=== 默认配置 ==="), false);
        }
        
        // Each line formats one field with that shared label; damage and range use one decimal,
        // reduction two, and hops and delay print as integers.
        context.getSource().m_288197_(() ->
                Component.m_237113_(String.format("§6基础伤害: §f%.1f %s", 
                        config.baseDamage, 
                        hasCustomConfig ? "§a(自定义)" : "§7(默认)")), false);
        
        context.getSource().m_288197_(() ->
                Component.m_237113_(String.format("§6伤害衰减: §f%.2f %s", 
                        config.damageReduction, 
                        hasCustomConfig ? "§a(自定义)" : "§7(默认)")), false);
        
        context.getSource().m_288197_(() ->
                Component.m_237113_(String.format("§6连锁范围: §f%.1f格 %s", 
                        config.chainRange, 
                        hasCustomConfig ? "§a(自定义)" : "§7(默认)")), false);
        
        context.getSource().m_288197_(() ->
                Component.m_237113_(String.format("§6最大跳数: §f%d次 %s", 
                        config.maxChainHops, 
                        hasCustomConfig ? "§a(自定义)" : "§7(默认)")), false);
        
        context.getSource().m_288197_(() ->
                Component.m_237113_(String.format("§6连锁延迟: §f%d tick %s", 
                        config.chainDelay, 
                        hasCustomConfig ? "§a(自定义)" : "§7(默认)")), false);
        
        // The set* hint is printed only when no custom key exists.
        if (!hasCustomConfig) {
            context.getSource().m_288197_(() -> Component.m_237113_(""), false);
            context.getSource().m_288197_(() ->
                    Component.m_237113_("§e提示：该武器使用默认连锁闪电配置"), false);
            context.getSource().m_288197_(() ->
                    Component.m_237113_("§e使用 /misttacz chainlightning set* 命令进行自定义配置"), false);
        }

        return 1;
    }

    /**
     * 测试指令：对指定玩家直接执行陨环技能
     */
    private static int testMeteorRing(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Test hook: runs MeteorRingSkill.execute on the resolved player with none of the
        // held-item or isTaczWeapon checks used elsewhere, then reports success and returns 1 once
        // execute returns; nothing from execute is inspected.
        ServerPlayer player = EntityArgument.m_91474_(context, "player");

        // 直接调用MeteorRingSkill的execute方法
        MeteorRingSkill.execute(player);

        context.getSource().m_288197_(() ->
                Component.m_237113_(String.format("§a成功为玩家 %s 测试陨环技能",
                        player.m_7755_().getString())), true);

        return 1;
    }
}

/*
 * Runs each /misttacz subcommand as the console against Steve's held ak47 and checks three things:
 * the returned code, the printed text, and the NBT left on the gun. A return of 1 is success and 0
 * is a failure the command reports with a message. A return of -1 comes back for out-of-bounds
 * arguments, an unknown player, or a sender without permission level two. Sanctifying writes
 * SkillSlots, installs build MistTaczSkills, and refill and chainlightning settings live in their
 * own compounds, so tests read those keys through tag().
 */
package CydeRex.misttaczskills.command;

import static java.util.stream.Collectors.toMap;
import static java.util.stream.Collectors.toSet;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import CydeRex.misttaczskills.HostTest;
import CydeRex.misttaczskills.skill.SkillType;
import CydeRex.misttaczskills.skill.trigger.TriggerType;

import com.mojang.brigadier.suggestion.Suggestion;

import java.util.Arrays;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 2 to 13: every /misttacz subcommand run from the console, and the rules they rest on. */
class MistTaczSkillsCommandTest extends HostTest {
    /**
     * The live stack Steve holds. tag() reads it again after each command, so every assert sees
     * what the last command wrote.
     */
    private ItemStack gun;

    /**
     * JUnit 5 runs HostTest's setup first, so a fresh host exists before Steve joins with
     * permission level two and takes a gun with AmmoCount 3. That ammo value lets sanctify remove
     * be shown to leave the gun's own data alone.
     */
    @BeforeEach
    void steveHoldsAGun() {
        host.join("Steve", true);
        gun = host.hold("Steve", "tacz:modern_kinetic_gun", Map.of("GunId", "tacz:ak47", "AmmoCount", "3"));
    }

    /**
     * A null sender sends the command as the console.
     */
    private int run(String args) {
        return host.command(null, "/misttacz " + args);
    }

    private CompoundTag tag() {
        return gun.m_41783_();
    }

    /**
     * The MistTaczSkills compound as SNBT text, so a single assert can check the whole layout:
     * upper-case trigger keys, each holding a list of {skill_type, threshold, cooldown}.
     */
    private String skills() {
        return tag().m_128469_("MistTaczSkills").toString();
    }

    private void holdStick() {
        host.hold("Steve", "minecraft:stick", Map.of());
    }

    /**
     * Maps each suggestion's text to its tooltip. Collectors.toMap throws on a duplicate text, so
     * a repeated suggestion fails the test.
     */
    private Map<String, String> complete(String partial) throws Exception {
        return host.complete(partial).stream().collect(toMap(Suggestion::text, s -> s.tooltip().getString()));
    }

    @Test
    void sanctifyInlayOpensSlotsOnAHeldTaczGunOnly() {
        // Inlay accepts 5 and then 2, and the second call replaces the count rather than adding to
        // it, which leaves SkillSlots at 2. A count of 6 is out of bounds and returns -1.
        assertEquals(1, run("sanctify inlay Steve 5"));
        assertEquals(1, run("sanctify inlay Steve 2"));
        assertEquals(2, tag().m_128451_("SkillSlots"));
        assertTrue(said("成功为玩家 Steve 的武器 [modern_kinetic_gun] 圣化，开放 2 个技能槽！"));
        assertEquals(-1, run("sanctify inlay Steve 6"));
        holdStick();
        // A stick gets 0 together with the TACZ-only message, not -1, because the argument is
        // valid but the item is rejected.
        assertEquals(0, run("sanctify inlay Steve 2"));
        assertTrue(said("只能为TACZ武器进行圣化"));
    }

    @Test
    void sanctifyRemoveClearsSlotsSkillsCountsAndCooldowns() {
        run("sanctify inlay Steve 2");
        run("skills install Steve kill_mobs speed_skill 1 60");
        // The kill fires the 60 s pair, which creates both TriggerCounts and SkillCooldowns so
        // that remove has something to clear.
        host.spawn("z", "zombie", 0, 64, 3, 20);
        host.kill("Steve", "z");
        assertTrue(tag().m_128441_("TriggerCounts") && tag().m_128441_("SkillCooldowns"));

        assertEquals(1, run("sanctify remove Steve"));
        for (String key : new String[] {"SkillSlots", "MistTaczSkills", "TriggerCounts", "SkillCooldowns"}) {
            assertFalse(tag().m_128441_(key), key);
        }
        // AmmoCount belongs to the gun rather than the mod, so it survives the removal.
        assertEquals(3, tag().m_128451_("AmmoCount"));
    }

    @Test
    void skillsInstallStoresThePairOnASanctifiedGun() {
        // Installing before any slots are opened fails with 0.
        assertEquals(0, run("skills install Steve kill_mobs speed_skill 1 0"));
        assertTrue(said("此武器未圣化或没有可用的技能槽"));
        run("sanctify inlay Steve 2");
        assertEquals(0, run("skills install Steve kill_mob speed_skill 1 0"));
        assertTrue(said("可用触发器类型: kill_mobs, low_ammo, consume_ammo"));
        assertEquals(0, run("skills install Steve kill_mobs speed 1 0"));
        assertTrue(said("可用技能类型: test_skill, chain_lightning"));

        // Names are matched regardless of case and stored upper-cased, with the value kept as
        // threshold.
        assertEquals(1, run("skills install Steve Kill_Mobs speed_skill 3 4"));
        assertEquals("{KILL_MOBS:[{skill_type:\"SPEED_SKILL\",threshold:3,cooldown:4}]}", skills());
        host.hold("Steve", "air", Map.of());
        assertEquals(0, run("skills install Steve kill_mobs speed_skill 1 0"));
        assertTrue(said("目标玩家必须手持武器才能安装技能"));
    }

    /**
     * With two pairs under kill_mobs, removing one keeps the other. An unknown skill name returns
     * 0, and removing the last pair drops the MistTaczSkills key entirely.
     */
    @Test
    void skillsRemoveTakesOffOnePair() {
        run("sanctify inlay Steve 3");
        run("skills install Steve kill_mobs speed_skill 2 0");
        run("skills install Steve kill_mobs test_skill 2 0");
        assertEquals(1, run("skills remove Steve kill_mobs speed_skill"));
        assertEquals("{KILL_MOBS:[{skill_type:\"TEST_SKILL\",threshold:2,cooldown:0}]}", skills());
        assertEquals(0, run("skills remove Steve kill_mobs nope"));
        assertTrue(said("无效的技能类型: nope"));
        assertEquals(1, run("skills remove Steve kill_mobs test_skill"));
        assertFalse(tag().m_128441_("MistTaczSkills"));
    }

    @Test
    void skillsListShowsSlotsThenEachTriggerWithItsSkills() {
        run("skills list Steve");
        assertTrue(said("此武器未圣化，无法安装技能"));
        run("sanctify inlay Steve 3");
        run("skills list Steve");
        assertTrue(said("武器没有安装任何技能"));
        // reload is a probability trigger, so the list shows its value with a % sign. kill_mobs is
        // a count trigger and shows a plain number. The slot line counts pairs, here 2 of 3.
        run("skills install Steve reload regeneration_skill 40 2");
        run("skills install Steve kill_mobs speed_skill 4 0");
        assertEquals(1, run("skills list Steve"));
        assertTrue(said("技能槽：2/3"));
        assertTrue(said("触发器: 换弹时概率触发 (概率模式)"));
        assertTrue(said("  - 生命恢复 (值: 40%, 冷却: 2秒)"));
        assertTrue(said("触发器: 击杀多少只生物触发 (计数模式)"));
        assertTrue(said("  - 迅捷加速 (值: 4, 冷却: 0秒)"));
    }

    @Test
    void skillsDebugShowsNameIdNbtAndWhetherItIsATaczGun() {
        assertEquals(1, run("skills debug Steve"));
        assertTrue(said("物品名称: modern_kinetic_gun"));
        assertTrue(said("注册名: tacz:modern_kinetic_gun"));
        assertTrue(said("  GunId: \"tacz:ak47\""));
        assertTrue(said("  AmmoCount: 3"));
        assertTrue(said("是否为TACZ武器: 是"));
        // A stick with no tag prints the no-NBT line and is reported as not a TACZ gun.
        holdStick();
        run("skills debug Steve");
        assertTrue(said("无NBT数据"));
        assertTrue(said("是否为TACZ武器: 否"));
    }

    @Test
    void refillCommandsSetReportAndRemoveTheConfig() {
        // A max of 1000 is out of bounds and returns -1. setamount succeeds with no max set, and
        // until a max is set, info reports that the weapon's default capacity is used.
        assertEquals(-1, run("refill setmax Steve 1000"));
        assertEquals(1, run("refill setamount Steve 1-50"));
        run("refill info Steve");
        assertTrue(said("弹药上限: 使用武器默认容量"));
        assertEquals(1, run("refill setmax Steve 60"));
        // The config is stored as refillAmount, a string kept as typed, and maxAmmo, an int.
        assertEquals("{refillAmount:\"1-50\",maxAmmo:60}", tag().m_128469_("RefillSkillConfig").toString());
        run("refill info Steve");
        assertTrue(said("自定义弹药上限: 60"));
        assertTrue(said("自定义补充数量: 1-50 (随机)"));
        assertEquals(1, run("refill remove Steve"));
        assertFalse(tag().m_128441_("RefillSkillConfig"));
        run("refill info Steve");
        assertTrue(said("该武器没有自定义回流技能配置"));
    }

    @Test
    void refillAmountIsAFixedCountOrARangeUpTo999() {
        // Valid amounts are a single count from 1 to 999 or a range lo-hi with 1 ≤ lo < hi ≤ 999.
        // Spaces around the hyphen are accepted when the argument is quoted.
        for (String good : new String[] {"30", "999", "1-50", "\"1 - 50\""}) {
            assertEquals(1, run("refill setamount Steve " + good), good);
        }
        assertTrue(said("设置回流技能补充数量: 30 (固定)"));
        // Rejected amounts: "5-5" fails because the ends are equal, "0-10" and "1-1000" fail on
        // their bounds, and "1-50-3" and "5-" fail on shape. A leading space before a plain count
        // is also rejected. Every rejected amount returns 0 with the format message.
        for (String bad : new String[] {"0", "1000", "-5", "abc", "5-5", "0-10", "1-1000", "1-50-3", "5-", "\" 30\""}) {
            assertEquals(0, run("refill setamount Steve " + bad), bad);
        }
        assertTrue(said("无效的补充数量格式！支持格式: 30 (固定值) 或 1-50 (随机范围)"));
        // Rejected amounts never overwrite the config, so the last accepted value, "1 - 50" with
        // its spaces, is what remains.
        assertEquals("1 - 50", tag().m_128469_("RefillSkillConfig").m_128461_("refillAmount"));
    }

    @Test
    void chainLightningSettersEachChangeOneFieldAndInfoTellsCustomFromDefault() {
        // Without a config, info prints the defaults marked as default, for example a base damage
        // of 8.0. After the setters run, each field is marked custom.
        run("chainlightning info Steve");
        assertTrue(said("基础伤害: 8.0 (默认)"));
        assertEquals(1, run("chainlightning setdamage Steve 12.5"));
        assertEquals(1, run("chainlightning setreduction Steve 0.55"));
        assertEquals(1, run("chainlightning setrange Steve 16"));
        assertEquals(1, run("chainlightning setmaxhops Steve 8"));
        assertEquals(1, run("chainlightning setdelay Steve 2"));
        // A damage of 51 is above the bound and returns -1. The next test shows 50 as the ceiling
        // applied when the config is read.
        assertEquals(-1, run("chainlightning setdamage Steve 51"));
        run("chainlightning info Steve");
        for (String line : new String[] {"基础伤害: 12.5", "伤害衰减: 0.55", "连锁范围: 16.0格", "最大跳数: 8次", "连锁延迟: 2 tick"}) {
            assertTrue(said(line + " (自定义)"), line);
        }
        assertEquals(1, run("chainlightning remove Steve"));
        holdStick();
        // The setter refuses a stick with 0 and the TACZ-only message.
        assertEquals(0, run("chainlightning setdelay Steve 5"));
        assertTrue(said("只能为TACZ武器设置连锁闪电配置"));
    }

    @Test
    void chainLightningConfigIsClampedWhenReadAndASetterKeepsTheOtherFields() {
        // The config is written directly with out-of-range values and no chainDelay, so running
        // any single setter shows how the stored fields are read back.
        CompoundTag config = new CompoundTag();
        config.m_128347_("baseDamage", 80);
        config.m_128347_("damageReduction", 0.01);
        config.m_128347_("chainRange", 40);
        config.m_128405_("maxChainHops", 0);
        tag().m_128365_("ChainLightningConfig", config);

        assertEquals(1, run("chainlightning setrange Steve 4"));
        // Setting the range rewrites every field. Damage 80 is clamped to 50, reduction 0.01 is
        // raised to 0.1, hops 0 becomes 1, and the missing chainDelay is filled with 3 as a long.
        assertEquals("{baseDamage:50.0d,damageReduction:0.1d,chainRange:4.0d,maxChainHops:1,chainDelay:3L}",
                tag().m_128469_("ChainLightningConfig").toString());
    }

    @Test
    void testMeteorRingCastsOnThatPlayerAtOnce() {
        // Alex has no permission level, but he can still be the target of a console command. The
        // ring is cast at once and announced on his action bar, while an offline name like Ghost
        // returns -1.
        host.join("Alex", false);
        assertEquals(1, run("test meteorring Alex"));
        assertTrue(said("[action bar → Alex] ⚡ 陨环降临！ ⚡"));
        assertTrue(said("成功为玩家 Alex 测试陨环技能"));
        assertEquals(-1, run("test meteorring Ghost"));
    }

    @Test
    void triggerAndSkillArgumentsSuggestEveryNameWithItsDescription() throws Exception {
        // The trailing space asks for completions of the trigger argument, which must cover every
        // TriggerType name, each with its description as the tooltip.
        Map<String, String> triggers = complete("/misttacz skills install Steve ");
        assertEquals(Arrays.stream(TriggerType.values()).map(TriggerType::getName).collect(toSet()), triggers.keySet());
        assertEquals("换弹时概率触发 (概率模式)", triggers.get("reload"));
        assertEquals("命中敌人多少发时触发 (计数模式)", triggers.get("hit_enemy"));
        assertEquals("命中敌人头部多少发时触发 (计数模式) [等待TACZ 1.1.6+]", triggers.get("hit_headshot"));
        assertTrue(triggers.get("hit_body").endsWith(" [等待TACZ 1.1.6+]"));

        Map<String, String> skills = complete("/misttacz skills remove Steve reload ");
        assertEquals(Arrays.stream(SkillType.values()).map(SkillType::getName).collect(toSet()), skills.keySet());
        assertEquals("陨环 - 在天空中生成光环，释放强大的能量冲击波", skills.get("meteor_ring"));
        // The prefix "s" narrows the skill suggestions to exactly the two skill names that start
        // with it.
        assertEquals(Map.of("speed_skill", "迅捷加速 - 给予玩家速度2级效果", "saint_rose_blessing", "圣罗的祝福 - 延长玩家身上所有药水效果5秒"),
                complete("/misttacz skills install Steve kill_mobs s"));
    }

    @Test
    void withoutLevelTwoNoSubcommandRunsAndNothingChanges() {
        host.join("Alex", false);
        // Alex lacks level two, so every subcommand returns -1, including help and the test cast.
        // No help text is printed, no ring is announced and no slots are written.
        assertEquals(-1, host.command("Alex", "/misttacz skills help"));
        assertEquals(-1, host.command("Alex", "/misttacz sanctify inlay Steve 2"));
        assertEquals(-1, host.command("Alex", "/misttacz test meteorring Alex"));
        assertFalse(said("MistTacz技能系统帮助") || said("陨环降临") || tag().m_128441_("SkillSlots"));
        // The same inlay sent by Steve, who has level two, succeeds, so player senders with
        // permission work as well as the console does.
        assertEquals(1, host.command("Steve", "/misttacz sanctify inlay Steve 2"));
    }

    @Test
    void slotsLimitNewPairsAcrossTriggersWhileTheSamePairUpdates() {
        run("sanctify inlay Steve 2");
        run("skills install Steve kill_mobs speed_skill 1 0");
        // Installing the same trigger and skill again updates threshold and cooldown in place
        // instead of adding a second entry.
        assertEquals(1, run("skills install Steve kill_mobs speed_skill 6 9"));
        assertTrue(said("更新技能: 击杀多少只生物触发 -> 迅捷加速 (值: 6, 冷却: 9秒)"));
        assertEquals("{KILL_MOBS:[{skill_type:\"SPEED_SKILL\",threshold:6,cooldown:9}]}", skills());
        // The same skill under a different trigger is a new pair and takes the second slot, so
        // test_skill under kill_mobs finds the slots full at 2/2.
        assertEquals(1, run("skills install Steve reload speed_skill 50 0"));
        assertEquals(0, run("skills install Steve kill_mobs test_skill 1 0"));
        assertTrue(said("技能槽已满！当前槽位：2/2"));
        assertEquals(1, run("skills install Steve kill_mobs speed_skill 2 0")); // an update needs no free slot
        // Raising the slots to 3 keeps the installed pairs and frees one slot for the refused
        // pair.
        run("sanctify inlay Steve 3");
        assertEquals(1, run("skills install Steve kill_mobs test_skill 1 0"));
    }

    @Test
    void probabilityValuesRunFrom1To100AndHitHeadshotAndBodyHaveNoTrigger() {
        run("sanctify inlay Steve 5");
        // Probability triggers take values from 1 to 100. The value 101 gets 0 with a message,
        // while 0 under fire_weapon returns -1 instead.
        assertEquals(0, run("skills install Steve reload speed_skill 101 0"));
        assertTrue(said("概率触发器的值必须在1-100之间！"));
        assertEquals(-1, run("skills install Steve fire_weapon speed_skill 0 0"));
        assertEquals(1, run("skills install Steve reload speed_skill 100 0"));
        assertEquals(1, run("skills install Steve fire_weapon speed_skill 1 0"));
        // Count triggers have no 100 ceiling, so kill_mobs accepts 500.
        assertEquals(1, run("skills install Steve kill_mobs speed_skill 500 0"));
        // hit_headshot and hit_body are listed as triggers, but installing under them fails and
        // stores nothing.
        assertEquals(0, run("skills install Steve hit_headshot test_skill 1 0"));
        assertEquals(0, run("skills install Steve hit_body test_skill 1 0"));
        assertFalse(skills().contains("HIT_"));
    }

    @Test
    void removingTwiceFailsTheSecondTimeButSanctifyRemoveAlwaysSucceeds() {
        run("sanctify inlay Steve 1");
        run("skills install Steve reload speed_skill 5 0");
        run("refill setmax Steve 9");
        run("chainlightning setdelay Steve 4");
        // Each removal succeeds once and then returns 0 with its not-found message, because the
        // data it removes is gone.
        for (String remove : new String[] {"skills remove Steve reload speed_skill", "refill remove Steve", "chainlightning remove Steve"}) {
            assertEquals(1, run(remove), remove);
            assertEquals(0, run(remove), remove);
        }
        assertTrue(said("移除技能失败 - 未找到指定的技能"));
        assertTrue(said("该武器没有回流技能自定义配置！"));
        assertTrue(said("该武器没有连锁闪电自定义配置！"));
        assertEquals(1, run("sanctify remove Steve"));
        // sanctify remove returns 1 even when there is nothing left to clear.
        assertEquals(1, run("sanctify remove Steve"));
    }
}

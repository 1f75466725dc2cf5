/*
 * Fires each skill through a trigger on Steve's sanctified ak47 and checks its effects: health,
 * status effects, ammo, and printed or action-bar text. Installs get a cooldown of 0, so repeated
 * triggers fire every time. Timed skills keep acting over server ticks after the cast, so these
 * tests tick the host and check damage at exact tick counts. They also check who is spared: other
 * players, and mobs outside the area.
 */
package CydeRex.misttaczskills.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import CydeRex.misttaczskills.HostTest;

/** Jobs 24-32: each skill fired through a trigger on a sanctified gun, and the rules they rest on. */
class SkillEffectsTest extends HostTest {

    /**
     * Three slots are opened and " 0" is added to each install as the cooldown, so callers pass
     * "trigger skill value" only. Each install must succeed.
     */
    private void gun(String... installs) {
        host.join("Steve", true);
        host.hold("Steve", "tacz:modern_kinetic_gun", Map.of("GunId", "tacz:ak47", "AmmoCount", "3", "MaxAmmoCount", "30"));
        host.command(null, "/misttacz sanctify inlay Steve 3");
        for (String install : installs) {
            assertEquals(1, host.command(null, "/misttacz skills install Steve " + install + " 0"));
        }
    }

    private float hp(String name) {
        return host.entity(name).m_21223_();
    }

    private String status(String name) {
        return host.status(List.of(name)).get(0);
    }

    private int ammo() {
        return host.player("Steve").m_21205_().m_41783_().m_128451_("AmmoCount");
    }

    /**
     * Ticks one at a time until the condition holds or max ticks have passed. It never fails by
     * itself; the asserts after it decide the outcome.
     */
    private void tickUntil(BooleanSupplier done, int max) {
        for (int i = 0; i < max && !done.getAsBoolean(); i++) {
            host.tick(1);
        }
    }

    @Test
    void testSkillMarksTheNearestEnemyOrThePlayersSurroundings() {
        // With no other mob left after the kill, test_skill reports that it has no target and
        // applies a 200-tick effect to Steve himself.
        gun("kill_mobs test_skill 1");
        host.spawn("z1", "zombie", 0, 64, 3, 20);
        host.kill("Steve", "z1");
        assertTrue(said("[action bar → Steve] ⭐ 测试技能触发成功！"));
        assertTrue(said("无可用目标"));
        assertTrue(status("Steve").contains("f_19621_ 200 ticks amplifier 0"));

        host.spawn("z2", "zombie", 0, 64, 6, 20);
        host.spawn("z3", "zombie", 0, 64, 9, 20);
        host.spawn("z4", "zombie", 0, 64, 2, 20);
        // After z4, 2 blocks out, dies, the nearest mob left is z2 at 6.0. The chain affects 2
        // targets, with 100 ticks on z2 and 60 on the more distant z3.
        host.kill("Steve", "z4");
        assertTrue(said("选择目标: z2 (距离: 6.0格)"));
        assertTrue(said("连锁效果触发！影响了 2 个目标"));
        assertTrue(status("z2").contains("f_19619_ 100 ticks"));
        assertTrue(status("z3").contains("f_19619_ 60 ticks"));
    }

    @Test
    void chainLightningHopsThenFollowsUpThenPulsesEachSecond() {
        // Damage 10 and reduction 0.5 make each strike half of the one before: 10, 5, 2.5, 1.25.
        // Alex stands in the field but is a player and stays at 20.
        gun("fire_weapon chain_lightning 100");
        host.command(null, "/misttacz chainlightning setdamage Steve 10");
        host.command(null, "/misttacz chainlightning setreduction Steve 0.5");
        host.join("Alex", false);
        host.tp("Alex", 3, 64, 10);
        for (int i = 1; i <= 5; i++) {
            host.spawn("m" + i, "zombie", 0, 64, new int[] {5, 10, 16, 21, 26}[i - 1], 100);
        }
        host.shoot("Steve");
        // The burst hits m1 at 5 blocks for 10 and m2 at 10 blocks for 5. m3, at 16, is not struck
        // at once.
        assertEquals(90f, hp("m1"));
        assertEquals(95f, hp("m2"));
        assertEquals(100f, hp("m3"));

        // Within 20 ticks a follow-up reaches m3 for 5. Later m4 takes 1.25 (10 × 0.5³), and m5
        // takes the same exactly 20 ticks after m4.
        tickUntil(() -> hp("m3") < 100, 20);
        assertEquals(95f, hp("m3"));
        tickUntil(() -> hp("m4") < 100, 60);
        assertEquals(98.75f, hp("m4"));
        host.tick(19);
        assertEquals(100f, hp("m5"));
        host.tick(1);
        assertEquals(98.75f, hp("m5"));
        assertEquals(20f, hp("Alex"));
    }

    @Test
    void chainLightningBurstKeepsToTheHopBudgetAndHalvesEachStrike() {
        gun("fire_weapon chain_lightning 100");
        // With 3 hops, reduction 0.5 and damage 20, m1, m2 and m3 take 20, 10 and 5. m4 gets
        // nothing because the hop budget is spent, and Alex is spared.
        host.command(null, "/misttacz chainlightning setmaxhops Steve 3");
        host.command(null, "/misttacz chainlightning setreduction Steve 0.5");
        host.command(null, "/misttacz chainlightning setdamage Steve 20");
        host.join("Alex", false);
        host.tp("Alex", 2, 64, 6);
        host.spawn("m1", "zombie", 3, 64, 8, 100);
        host.spawn("m2", "zombie", -4, 64, 8, 100);
        host.spawn("m3", "zombie", 5, 64, 10, 100);
        host.spawn("m4", "zombie", -6, 64, 10, 100);
        host.shoot("Steve");
        host.tick(10);
        assertEquals(List.of(80f, 90f, 95f, 100f, 20f), List.of(hp("m1"), hp("m2"), hp("m3"), hp("m4"), hp("Alex")));
    }

    @Test
    void regenerationSkillGivesRegenerationIIFor20Seconds() {
        gun("reload regeneration_skill 100");
        host.reload("Steve");
        // Amplifier 1 is level II, and 400 ticks is 20 s.
        assertTrue(status("Steve").contains("regeneration 400 ticks amplifier 1"));
        assertTrue(said("生命恢复激活"));
    }

    @Test
    void speedSkillGivesSpeedIIFor20Seconds() {
        gun("melee_attack speed_skill 100");
        host.melee("Steve", null);
        assertTrue(status("Steve").contains("speed 400 ticks amplifier 1"));
        assertTrue(said("迅捷加速激活"));
    }

    @Test
    void refillSkillFillsTheMagazineToItsSize() {
        gun("reload refill_skill 100");
        host.reload("Steve");
        // With MaxAmmoCount 30 and AmmoCount 3, the default refill adds 27 and reports that the
        // default config was used.
        assertEquals(30, ammo());
        assertTrue(said("补充了 27 发子弹 (默认配置)"));
    }

    @Test
    void refillKeepsToTheCapAndTheAmountAndRefusesFullOrNonGuns() {
        gun("reload refill_skill 100");
        host.command(null, "/misttacz refill setmax Steve 50");
        host.command(null, "/misttacz refill setamount Steve 7");
        // Cap 50 and amount 7 take 3 to 10. An amount of 100 is then cut down to the cap, 10 to
        // 50, and a further reload at 50/50 is refused as full.
        host.reload("Steve");
        assertEquals(10, ammo());
        host.command(null, "/misttacz refill setamount Steve 100");
        host.reload("Steve");
        assertEquals(50, ammo());
        host.reload("Steve");
        assertTrue(said("弹夹已满！当前弹药：50/50"));
        host.command(null, "/misttacz refill setmax Steve 80");
        host.command(null, "/misttacz refill setamount Steve 2-4");
        // With max 80 and range 2-4, one reload goes from 50 to somewhere between 52 and 54.
        host.reload("Steve");
        assertTrue(ammo() >= 52 && ammo() <= 54, "got " + ammo());

        // A stick with SkillSlots accepts the install, but the refill skill refuses a non-TACZ
        // item and leaves AmmoCount at 3.
        host.hold("Steve", "minecraft:stick", Map.of("AmmoCount", "3", "SkillSlots", "1"));
        host.command(null, "/misttacz skills install Steve kill_mobs refill_skill 1 0");
        host.spawn("z", "zombie", 0, 64, 3, 20);
        host.kill("Steve", "z");
        assertTrue(said("只能为TACZ武器补充弹药！"));
        assertEquals(3, ammo());
    }

    @Test
    void saintRoseBlessingLengthensEveryEffectBy100Ticks() {
        // The blessing is installed last. The 500-tick results show that regeneration and speed,
        // 400 ticks each, were applied before it added 100 ticks to both.
        gun("fire_weapon regeneration_skill 100", "fire_weapon speed_skill 100", "fire_weapon saint_rose_blessing 100");
        host.shoot("Steve");
        assertTrue(status("Steve").contains("regeneration 500 ticks amplifier 1, speed 500 ticks amplifier 1"));
        assertTrue(said("延长了 2 个药水效果！"));
    }

    @Test
    void saintRoseBlessingWithoutEffectsSaysSo() {
        gun("fire_weapon saint_rose_blessing 100");
        host.shoot("Steve");
        assertTrue(said("圣罗的祝福 🌸 (当前没有药水效果)"));
        assertTrue(status("Steve").contains("effects []"));
    }

    @Test
    void meteorStormFallsAroundTheKillAndSparesPlayers() {
        // The kill happens at z0, next to Alex at 40,64,0. Four mobs stand 6 blocks off on each
        // diagonal, while a mob near Steve stays well outside the storm.
        gun("kill_mobs meteor_storm 1");
        host.join("Alex", false);
        host.tp("Alex", 40, 64, 0);
        host.spawn("z0", "zombie", 40, 64, 1, 20);
        host.spawn("near", "zombie", 0, 64, 3, 1000);
        String[] mobs = {"a", "b", "c", "d"};
        for (int i = 0; i < 4; i++) {
            host.spawn(mobs[i], "zombie", 40 + (i % 2 == 0 ? 6 : -6), 64, i < 2 ? 6 : -6, 1000);
        }
        host.kill("Steve", "z0");
        assertTrue(said("天火降临"));
        // Ticks until the level has counted the explosion sound, at most 100 ticks, and then adds
        // up the health lost by the four mobs.
        BooleanSupplier exploded = () -> host.level().getSoundCounts().containsKey("f_11913_");
        assertFalse(exploded.getAsBoolean());

        tickUntil(exploded, 100);
        float lost = 0;
        for (String mob : mobs) {
            lost += 1000 - hp(mob);
        }
        assertTrue(lost >= 60, "lost " + lost);
        assertEquals(1000f, hp("near"));
        assertEquals(20f, hp("Alex"));
    }

    @Test
    void dragonSonicWaveFiresTenShotsTenTicksApart() {
        // Each shot deals 80. The first lands at the cast (1000 to 920), the next only at tick 10,
        // and after 100 ticks all ten have landed: 1000 - 10 × 80 = 200.
        gun("melee_attack dragon_sonic_wave 100");
        host.spawn("m", "zombie", -2, 64, 4, 1000);
        host.melee("Steve", null);
        assertTrue(said("狩龙音波"));
        assertEquals(920f, hp("m"));
        host.tick(9);
        assertEquals(920f, hp("m"));
        host.tick(1);
        assertEquals(840f, hp("m"));
        host.tick(90);
        assertEquals(200f, hp("m"));
    }

    @Test
    void sonicWavePiercesAtMostThreeWithFallingDamage() {
        gun("melee_attack dragon_sonic_wave 100");
        for (int i = 1; i <= 4; i++) {
            // Mobs stand in a line at z 4, 7, 10 and 13. The wave deals 80, then 56, then 39, and
            // m4 takes nothing, so it pierces at most three.
            host.spawn("m" + i, "zombie", -2, 64, 1 + 3 * i, 1000);
        }
        host.melee("Steve", null);
        assertEquals(List.of(920f, 944f, 961f, 1000f), List.of(hp("m1"), hp("m2"), hp("m3"), hp("m4")));
    }

    @Test
    void meteorRingHitsHarderNearItsCastPointForTenSeconds() {
        gun("reload meteor_ring 100");
        host.spawn("m1", "zombie", 0, 64, 1, 1000);
        host.spawn("m2", "zombie", 0, 64, 7.5, 1000);
        host.reload("Steve");
        // Steve is teleported away after the cast, yet damage keeps centring on the cast point.
        // After 10 ticks, m1 at 1 block has lost 23 and m2 at 7.5 blocks has lost 12.
        host.tp("Steve", 30, 64, 30);
        host.tick(10);
        assertEquals(977f, hp("m1"));
        assertEquals(988f, hp("m2"));
        // The ring lasts exactly 200 ticks (10 s), and its end message appears on that tick and
        // not before. By then m1 has lost 460 and m2 240, while the caster is unharmed.
        host.tick(189);
        assertFalse(said("陨环消散"));
        host.tick(1);
        assertTrue(said("[action bar → Steve] ⚡ 陨环消散！"));
        assertEquals(540f, hp("m1"));
        assertEquals(760f, hp("m2"));
        assertEquals(20f, hp("Steve"));
    }
}

/*
 * Checks that gameplay events fire the trigger-skill pairs installed on the gun Ann holds, with
 * skill firings counted from her action-bar lines. Count triggers fire when their count reaches
 * the value and then start again. Probability and threshold triggers fire on each event that
 * passes. The tests also cover these rules: cooldowns that stop counting, per-gun and per-trigger
 * counts, the melee-kill window, ignoring client-side and non-player events, and a gun check that
 * depends on GunId. Events come from host actions or are posted directly on the Forge bus.
 */
package CydeRex.misttaczskills.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.tacz.guns.api.event.common.EntityHurtByGunEvent;
import com.tacz.guns.api.event.common.EntityKillByGunEvent;
import com.tacz.guns.api.event.common.GunMeleeEvent;
import com.tacz.guns.api.event.common.GunReloadEvent;
import com.tacz.guns.api.event.common.GunShootEvent;

import CydeRex.misttaczskills.HostTest;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.LogicalSide;

/** Jobs 14-23: gameplay events fire the pairs installed on the held gun. */
class TriggersTest extends HostTest {
    /**
     * Each constant is a substring of the action-bar message its skill shows when it fires.
     */
    static final String SPEED = "迅捷加速激活", REGEN = "生命恢复激活", TEST = "测试技能触发成功", ROSE = "圣罗的祝福";

    /**
     * Ann joins without permission level two, so every setup command is sent from the console.
     */
    @BeforeEach
    void ann() {
        host.join("Ann", false);
    }

    /** A TACZ gun with that NBT in Ann's hand, sanctified for the pairs ("trigger skill value cooldown"), which are installed. */
    ItemStack arm(Map<String, String> nbt, String... pairs) {
        ItemStack gun = host.hold("Ann", "tacz:modern_kinetic_gun", nbt);
        assertEquals(1, host.command(null, "/misttacz sanctify inlay Ann " + pairs.length));
        for (String pair : pairs) {
            assertEquals(1, host.command(null, "/misttacz skills install Ann " + pair));
        }
        return gun;
    }

    /** How often a skill announced itself on Ann's action bar. */
    long fired(String text) {
        // Only lines that start with the action-bar prefix count, so chat replies to commands are
        // never mistaken for a firing.
        return log().stream().filter(line -> line.startsWith("[action bar") && line.contains(text)).count();
    }

    LivingEntity mob(String name, double x, double z) {
        // With 1000 health, hits and skill damage never kill the mob by accident; only host.kill
        // ends it.
        return host.spawn(name, "zombie", x, 64, z, 1000);
    }

    void post(Event event) {
        // Posting events directly lets a test send client-side or non-player variants that host
        // actions never produce.
        MinecraftForge.EVENT_BUS.post(event);
    }

    @Test
    void killsFireKillMobsAtItsCountKillProbabilityEachTimeAndMeleeKillAfterAMelee() {
        // kill_mobs 2 fires on the second kill and then restarts its count. kill_probability at
        // 100 fires on all three kills. melee_kill fires only on the kill that follows a melee,
        // here on c, which is 2 blocks out.
        arm(Map.of(), "kill_mobs speed_skill 2 0", "kill_probability test_skill 100 0", "melee_kill regeneration_skill 1 0");
        mob("a", 0, 5);
        mob("b", 0, 5);
        mob("c", 0, 2);
        host.kill("Ann", "a");
        assertEquals(0, fired(SPEED));
        host.kill("Ann", "b");
        assertEquals(1, fired(SPEED));
        host.melee("Ann", null);
        host.kill("Ann", "c");
        assertEquals(1, fired(REGEN));
        assertEquals(1, fired(SPEED)); // kill_mobs started again after 2
        assertEquals(3, fired(TEST));
    }

    @Test
    void shotsFireFireWeaponOnTheCrosshairTargetConsumeAmmoAtItsCountAndLowAmmoAtOrBelowItsValue() {
        // With AmmoCount 3, the first shot fires the low_ammo pair valued 3 but not the one valued
        // 2. consume_ammo 2 has fired once after three shots.
        arm(Map.of("AmmoCount", "3", "MaxAmmoCount", "30"), "fire_weapon test_skill 100 0",
                "consume_ammo speed_skill 2 0", "low_ammo regeneration_skill 3 0", "low_ammo saint_rose_blessing 2 0");
        mob("z", 0, 8);
        host.shoot("Ann");
        assertEquals(1, fired(TEST));
        assertTrue(said("目标实体: z"));
        assertEquals(1, fired(REGEN)); // 3 rounds left: <= 3, not <= 2
        assertEquals(0, fired(ROSE));
        assertEquals(0, fired(SPEED));
        host.shoot("Ann");
        host.shoot("Ann");
        assertEquals(1, fired(SPEED));
        assertEquals(3, fired(TEST));
    }

    /**
     * At 100 % every one of the 50 reloads fires. The 1 % pair is expected to fire about 0.5
     * times, so the bound below 10 is loose enough that chance does not fail the test.
     */
    @Test
    void reloadFiresReloadAtItsPercent() {
        arm(Map.of(), "reload speed_skill 100 0", "reload regeneration_skill 1 0");
        host.reload("Ann");
        assertEquals(1, fired(SPEED));
        for (int i = 0; i < 49; i++) {
            host.reload("Ann");
        }
        assertEquals(50, fired(SPEED));
        assertTrue(fired(REGEN) < 10, "a 1% pair fired " + fired(REGEN) + " times in 50");
    }

    @Test
    void meleeFiresMeleeAttackOnTheTargetAndMeleeCountAtItsCount() {
        // melee_attack fires on every melee, with or without a target, and names the target when
        // there is one. melee_count 2 fires on the second of the three melees.
        arm(Map.of(), "melee_attack test_skill 100 0", "melee_count speed_skill 2 0");
        mob("z", 0, 2);
        host.melee("Ann", "z");
        assertTrue(said("目标实体: z"));
        host.melee("Ann", null);
        host.melee("Ann", null);
        assertEquals(3, fired(TEST));
        assertEquals(1, fired(SPEED));
    }

    @Test
    void switchingFiresSwitchAwayOnThePutAwayGunAndSwitchToOnTheDrawnOne() {
        // The gun in slot 1 gets switch_to and the gun in slot 0 gets switch_away. Arming does not
        // fire either one.
        host.slot("Ann", 1);
        arm(Map.of(), "switch_to regeneration_skill 100 0");
        host.slot("Ann", 0);
        arm(Map.of(), "switch_away speed_skill 100 0", "switch_away dragon_sonic_wave 100 0", "switch_away meteor_ring 100 0");
        assertEquals(0, fired(REGEN) + fired(SPEED));
        // Moving from slot 0 to slot 1 fires switch_away on the gun being put away and switch_to
        // on the gun being drawn. All three switch_away skills are recognised, so no unknown-skill
        // message appears.
        host.slot("Ann", 1);
        assertEquals(1, fired(SPEED));
        assertEquals(1, fired("狩龙音波"));
        assertEquals(1, fired("陨环降临"));
        assertEquals(1, fired(REGEN));
        assertFalse(said("未知技能类型"));
    }

    @Test
    void hitsFireHitEnemyAtItsCount() {
        arm(Map.of(), "hit_enemy speed_skill 2 0");
        mob("z", 0, 4);
        // With hit_enemy at 2, the second hit fires it and the third starts a new count.
        for (int i = 0; i < 3; i++) {
            host.hit("Ann", "z", 1);
        }
        assertEquals(1, fired(SPEED));
    }

    @Test
    void damageFiresTakeDamageAtItsCountAndLowHealthAtOrBelowItsPercent() {
        arm(Map.of(), "take_damage test_skill 2 0", "low_health regeneration_skill 25 0");
        mob("z", 0, 4);
        // Hits on Ann drive take_damage, which fires on the second hit. low_health 25 does not
        // fire at 6 of 20 health, which is 30 %.
        host.hit("z", "Ann", 10);
        host.hit("z", "Ann", 4); // 6 of 20 = 30 %
        assertEquals(1, fired(TEST));
        assertEquals(0, fired(REGEN));
        // At 5 of 20, which is exactly 25 %, low_health fires, so the check is at or below the
        // value.
        host.hit("z", "Ann", 1); // 5 of 20 = 25 %
        assertEquals(1, fired(REGEN));
        assertEquals(1, fired(TEST)); // take_damage started again after 2
    }

    /** The one test that waits: 3 s standing; the same wait ages a melee past 3 s and a 2 s cooldown. */
    @Test
    void movingFiresMoveDistanceEveryFiveMovingTicksAndStandingFiresStayStill() {
        // melee_kill and the 2 s kill_probability pair are set up now so that the 3 s standing
        // wait below also ages the melee and ends that cooldown.
        arm(Map.of(), "move_distance speed_skill 100 0", "stay_still regeneration_skill 100 0",
                "melee_kill test_skill 1 0", "kill_probability saint_rose_blessing 100 2");
        mob("a", 0, 9);
        host.kill("Ann", "a");
        host.melee("Ann", null);
        for (int i = 1; i <= 9; i++) {
            // Ticks 1 to 4 move Ann 0.2 each time. Tick 5 keeps her at 0.8, tick 6 jumps to 1.2,
            // and ticks 7 to 9 move on. The still tick restarts the move count, so nine ticks give
            // only four moving ticks in a row.
            host.tp("Ann", i == 5 ? 0.8 : i * 0.2, 64, 0); // moving 4 ticks, one still, 4 more
            host.tick(1);
        }
        assertEquals(0, fired(SPEED));
        // The tenth tick is the fifth moving tick in a row since the still one, so move_distance
        // fires now.
        host.tp("Ann", 2, 64, 0);
        host.tick(1);
        assertEquals(1, fired(SPEED));
        // Ticks until stay_still fires, at most 80 ticks. The 10 further ticks below show that it
        // fires once, at the 3 s mark, rather than on every tick after it.
        for (int i = 0; i < 80 && fired(REGEN) == 0; i++) {
            host.tick(1);
        }
        assertEquals(1, fired(REGEN));
        host.tick(10);
        assertEquals(1, fired(REGEN)); // once at the 3 s mark, not on every tick of it
        mob("b", 2, 2);
        mob("c", 2, 2);
        host.kill("Ann", "b"); // the melee is over 3 s old
        assertEquals(0, fired(TEST));
        // The first kill, a, fired the blessing and started its 2 s cooldown. That cooldown has
        // run out, so the kill of b fires it again, while the blessing's second firing on the kill
        // of c is held by the new cooldown.
        assertEquals(2, fired(ROSE)); // its cooldown has ended
        host.melee("Ann", null);
        host.kill("Ann", "c");
        assertEquals(1, fired(TEST));
        assertEquals(2, fired(ROSE));
    }

    @Test
    void aCooldownHoldsItsPairWhileAnotherOnTheGunStillFires() {
        // Both kill pairs have probability 100. speed_skill has a 60 s cooldown and
        // regeneration_skill none, while hit_enemy 1 fires on the first hit and then cools down
        // for 60 s.
        ItemStack gun = arm(Map.of(), "kill_probability speed_skill 100 60", "kill_probability regeneration_skill 100 0",
                "hit_enemy test_skill 1 60");
        mob("a", 0, 4);
        mob("b", 0, 4);
        host.kill("Ann", "a");
        host.kill("Ann", "b");
        // The second kill skips speed_skill, which is cooling down, but regeneration_skill still
        // fires, so a cooldown holds back only its own pair.
        assertEquals(1, fired(SPEED));
        assertEquals(2, fired(REGEN));
        for (int i = 0; i < 3; i++) {
            host.hit("Ann", "b", 1);
        }
        assertEquals(1, fired(TEST));
        // hits while every hit_enemy pair cools down are not counted
        assertEquals(0, gun.m_41783_().m_128469_("TriggerCounts").m_128451_("HIT_ENEMY"));
    }

    @Test
    void sessionUpkeepAdvancesCastsOnServerTicksTracksLoginsAndStopClearsState() {
        // Three area skills, one each on reload, melee and shot. Mobs are placed so the test can
        // tell damage dealt at cast time from damage dealt on later server ticks.
        arm(Map.of(), "reload chain_lightning 100 0", "melee_attack dragon_sonic_wave 100 0", "fire_weapon meteor_ring 100 0");
        LivingEntity z1 = mob("z1", 0, 4);
        mob("z1b", 0, 6); // a second mob keeps the chain alive after its first hops
        host.reload("Ann");
        assertTrue(z1.m_21223_() < 1000);
        // Damage that reaches z2, spawned after the cast, has to come from a later chain pulse
        // rather than from the first burst.
        host.tick(6);
        LivingEntity z2 = mob("z2", 0, 9); // came after the cast: a later chain pulse reaches it
        for (int i = 0; i < 60 && z2.m_21223_() == 1000; i++) {
            host.tick(1);
        }
        assertTrue(z2.m_21223_() < 1000);

        LivingEntity z3 = mob("z3", 2, 20); // in the left halo's path
        // The melee cast hurts z3 at once, and 10 more ticks hurt it again, so the cast keeps
        // advancing on server ticks.
        host.melee("Ann", null);
        float health = z3.m_21223_();
        assertTrue(health < 1000);
        host.tick(10);
        assertTrue(z3.m_21223_() < health);

        LivingEntity z4 = mob("z4", -10, -6); // out of the chain's and the halos' reach
        host.shoot("Ann");
        host.tick(10);
        assertTrue(z4.m_21223_() < 1000);
        // Stopping the host clears the casts in progress, so z4 takes no more damage over the next
        // 10 ticks.
        host.stop();
        health = z4.m_21223_();
        host.tick(10);
        assertEquals(health, z4.m_21223_());
        // After the stop, shooting does not fire the ring again, because the count stays at 1.
        host.shoot("Ann");
        assertEquals(1, fired("陨环降临"));

        ServerPlayer ann = host.player("Ann");
        // A login event lets Ann's shots fire again, raising the ring count to 2. Once she leaves,
        // a posted shoot event for her fires nothing.
        post(new PlayerEvent.PlayerLoggedInEvent(ann));
        host.shoot("Ann");
        assertEquals(2, fired("陨环降临"));
        host.leave("Ann");
        post(new GunShootEvent(ann, ann.m_21205_(), LogicalSide.SERVER));
        assertEquals(2, fired("陨环降临"));
    }

    @Test
    void countsAreKeptPerTriggerAndPerGun() {
        // kill_mobs and hit_enemy each count separately on the first gun, one event apiece, so
        // neither reaches 2.
        arm(Map.of(), "kill_mobs speed_skill 2 0", "hit_enemy speed_skill 2 0");
        mob("a", 0, 4);
        mob("b", 0, 4);
        mob("c", 0, 4);
        host.kill("Ann", "a");
        host.hit("Ann", "b", 1);
        host.slot("Ann", 1);
        // The second gun's kill_mobs count starts from its own zero, so the kill of b raises only
        // that count to 1 and fires nothing.
        arm(Map.of(), "kill_mobs regeneration_skill 2 0");
        host.kill("Ann", "b");
        assertEquals(0, fired(SPEED) + fired(REGEN));
        host.slot("Ann", 0);
        // Back on the first gun, its kill_mobs count goes from 1 to 2 and fires speed_skill, which
        // shows the count was kept on that gun.
        host.kill("Ann", "c");
        assertEquals(1, fired(SPEED));
    }

    @Test
    void meleeKillNeedsAMeleeFirstAndTheKillWithin2point5Blocks() {
        arm(Map.of(), "melee_kill regeneration_skill 1 0");
        // The mobs stand 2.5 and 2.6 blocks out along z. A kill with no melee before it fires
        // nothing, and after a melee a kill at 2.6 still misses the 2.5 limit.
        mob("near", 0, 2.5);
        mob("near2", 0, 2.5);
        mob("far", 0, 2.6);
        host.kill("Ann", "near");
        host.melee("Ann", null);
        host.kill("Ann", "far");
        assertEquals(0, fired(REGEN));
        // The earlier kill at 2.6 did not use up the melee, so this kill at 2.5 fires; the limit
        // includes 2.5 itself.
        host.kill("Ann", "near2");
        assertEquals(1, fired(REGEN));
    }

    @Test
    void clientSideAndNonPlayerEventsAreIgnored() {
        ItemStack gun = arm(Map.of(), "fire_weapon test_skill 100 0", "reload test_skill 100 0", "melee_attack test_skill 100 0",
                "kill_probability test_skill 100 0", "hit_enemy test_skill 1 0");
        ServerPlayer ann = host.player("Ann");
        LivingEntity z = mob("z", 0, 4);
        LivingEntity w = mob("w", 0, 6);
        LogicalSide client = LogicalSide.CLIENT;
        // Each trigger's event is posted once with the client side and once with a non-player
        // shooter w on the server side. None of them fires, and then one real shot from Ann fires
        // once.
        post(new GunShootEvent(ann, gun, client));
        post(new GunReloadEvent(ann, gun, client));
        post(new GunMeleeEvent(ann, gun, z, client));
        post(new EntityHurtByGunEvent.Post(z, ann, client));
        post(new EntityKillByGunEvent(z, ann, client));
        LogicalSide server = LogicalSide.SERVER;
        post(new GunShootEvent(w, gun, server));
        post(new GunReloadEvent(w, gun, server));
        post(new GunMeleeEvent(w, gun, z, server));
        post(new EntityHurtByGunEvent.Post(z, w, server));
        post(new EntityKillByGunEvent(z, w, server));
        assertEquals(0, fired(TEST));
        host.shoot("Ann");
        assertEquals(1, fired(TEST));
    }

    @Test
    void anItemThatIsNoTaczGunFiresNothingUntilItsNbtNamesAGunId() {
        ItemStack gun = arm(Map.of(), "fire_weapon test_skill 100 0", "kill_probability test_skill 100 0",
                "move_distance test_skill 100 0");
        // The stick carries the gun's sanctified tag, yet shots, kills and five moving ticks fire
        // nothing, because without GunId it is not taken as a gun.
        ItemStack stick = host.hold("Ann", "minecraft:stick", Map.of());
        stick.m_41751_(gun.m_41783_());
        mob("z", 0, 4);
        host.shoot("Ann");
        host.kill("Ann", "z");
        for (int i = 1; i <= 5; i++) {
            host.tp("Ann", i, 64, 0);
            host.tick(1);
        }
        assertEquals(0, fired(TEST));
        // Once GunId is on the stick's tag, the same shot fires fire_weapon.
        stick.m_41784_().m_128359_("GunId", "tacz:ak47");
        host.shoot("Ann");
        assertEquals(1, fired(TEST));
    }
}

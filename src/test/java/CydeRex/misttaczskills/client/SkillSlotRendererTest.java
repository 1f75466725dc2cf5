/*
 * Renders the HUD for Steve holding a sanctified gun and compares the exact ordered draw calls
 * against expected strings. For each slot the renderer draws a 30x30 background and then, if the
 * slot has a skill, a half-scale icon; a skill on cooldown adds a dark overlay, red single-pixel
 * fills and a 0.7-scale seconds label. Cooldowns are read as epoch-second end times under
 * SkillCooldowns. The early() wait keeps those whole-second values stable between the kill and the
 * render.
 */
package CydeRex.misttaczskills.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import CydeRex.misttaczskills.HostTest;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;

class SkillSlotRendererTest extends HostTest {
    /**
     * The slot background is drawn at a fixed y of 214 (240 - 26) and an x that moves by 22 for
     * each slot: 309, 331, 353.
     */
    static final String BG = "blit misttaczskills:textures/gui/empty_slot.png at %d,214 size 30x30 texture 30x30 found";
    /** The whole 20x20 icon under a 0.5 scale, at twice its screen position (y 224). */
    static final String ICON = "blit misttaczskills:textures/gui/skills/%s.png at %d,448 size 20x20 texture 20x20 found";

    /** A gun with SkillSlots 3 and the given kill_mobs skills (value 1), held by Steve; returns its tag. */
    CompoundTag gun(String... skills) {
        // Steve joins with the flag that lets console installs target him, and he holds an ak47
        // whose SkillSlots is 3. Each skill string is "skill value cooldown" under the kill_mobs
        // trigger.
        host.join("Steve", true);
        host.hold("Steve", "tacz:modern_kinetic_gun", Map.of("GunId", "tacz:ak47", "SkillSlots", "3"));
        for (String s : skills) host.command(null, "/misttacz skills install Steve kill_mobs " + s);
        // The returned tag is the live one, so changes a test makes to it show up in the next
        // render.
        return host.player("Steve").m_21205_().m_41783_();
    }

    /** Waits until early in a wall-clock second, so whole-second cooldowns don't roll over mid-test. */
    static void early() throws InterruptedException {
        while (System.currentTimeMillis() % 1000 > 600) Thread.sleep(5);
    }

    @Test
    void slotsIconsAndCooldownOverlayAfterAKill() throws Exception {
        // speed_skill gets a 30 s cooldown and regeneration_skill none, so after one kill only the
        // first slot shows a cooldown.
        gun("speed_skill 1 30", "regeneration_skill 1 0");
        host.spawn("z1", "zombie", 0, 64, 3, 20);
        early();
        // The single kill fires both kill_mobs pairs, because each has a threshold of 1.
        host.kill("Steve", "z1");
        List<String> calls = host.render("Steve");
        // 427 wide: hotbar right edge 213 + 91 = 304, start 309, 22 apart; y 240 - 26; icons at +10.
        assertEquals(String.format(BG, 309), calls.get(0));
        // The icon x of 638 is 2 × (309 + 10) and its y of 448 is 2 × (214 + 10), because the icon
        // is drawn under a 0.5 scale.
        assertEquals(String.format(ICON, "speed_skill", 638), calls.get(1));
        // The translucent black overlay covers the icon's 10x10 screen area, from 319,224 to
        // 329,234.
        assertEquals("fill 319,224 to 329,234 #80000000", calls.get(2));
        assertEquals(20, calls.stream().filter(c -> c.endsWith("#FFFF0000")).count());
        // Of the 20 red one-pixel fills that follow the overlay (indices 3 to 22), index 13 is the
        // pixel at the icon area's top-right, 328,224.
        assertEquals("fill 328,224 to 329,225 #FFFF0000", calls.get(13));
        // (309 + (30 - 12 * 0.7) / 2) / 0.7 = 456, (214 + 2) / 0.7 = 308
        assertEquals("text \"30\" at 456,308 #FFFFFF", calls.get(23));
        // Regeneration has a cooldown of 0, so its slot gets no overlay, and its icon x of 682 is
        // 2 × (331 + 10). The third slot holds no skill and draws only its background.
        assertEquals(List.of(String.format(BG, 331), String.format(ICON, "regeneration_skill", 682),
                String.format(BG, 353)), calls.subList(24, 27));
    }

    @Test
    void skillsBeyondTheSlotsAreNotDrawn() {
        // All three installs fit while SkillSlots is 3. The count is then lowered to 2 on the live
        // tag, so test_skill, which is stored third, is left out of the drawing.
        gun("speed_skill 1 0", "regeneration_skill 1 0", "test_skill 1 0").m_128405_("SkillSlots", 2);
        assertEquals(List.of(String.format(BG, 309), String.format(ICON, "speed_skill", 638),
                String.format(BG, 331), String.format(ICON, "regeneration_skill", 682)), host.render("Steve"));
    }

    @Test
    void secondsLeftAreWholeSecondsAndAnEndedCooldownShowsNothing() throws Exception {
        CompoundTag cooldowns = new CompoundTag();
        // An empty SkillCooldowns compound is put on the gun, and the test then writes end times
        // into it directly.
        gun("speed_skill 1 9").m_128365_("SkillCooldowns", cooldowns);
        early();
        long now = System.currentTimeMillis() / 1000;
        // The key joins the upper-cased trigger, skill, value and cooldown with underscores, and
        // it holds an end time 5 s from now.
        cooldowns.m_128356_("KILL_MOBS_SPEED_SKILL_1_9", now + 5);
        // one digit: (309 + (30 - 4.2) / 2) / 0.7 = 459
        assertEquals("text \"5\" at 459,308 #FFFFFF", host.render("Steve").get(23));
        // An end time equal to now counts as ended, so the render is only 3 backgrounds plus 1
        // icon, with no overlay or text.
        cooldowns.m_128356_("KILL_MOBS_SPEED_SKILL_1_9", now);
        assertEquals(4, host.render("Steve").size());
    }

    @Test
    void nothingWithoutSlotsWithAnEmptyHandOrWithAScreenOpen() {
        CompoundTag tag = gun("speed_skill 1 0");
        // While this Screen is set on the client, nothing is drawn at all. The finally block
        // clears it so the checks below and later tests see no screen.
        Minecraft.m_91087_().f_91080_ = new Screen();
        try {
            assertEquals(List.of(), host.render("Steve"));
        } finally {
            Minecraft.m_91087_().f_91080_ = null;
        }
        // After this call on the SkillSlots key, the render has to be empty, just as it is with
        // the empty hand below.
        tag.m_128473_("SkillSlots");
        assertEquals(List.of(), host.render("Steve"));
        host.hold("Steve", "air", Map.of());
        assertEquals(List.of(), host.render("Steve"));
    }
}

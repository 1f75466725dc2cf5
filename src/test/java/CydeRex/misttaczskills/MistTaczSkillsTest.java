/*
 * Checks that the mod loader yields an instance of the mod class, and that the registered command
 * answers a console help request with 1 and prints both the help header and the sanctify inlay
 * usage line.
 */
package CydeRex.misttaczskills;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Loader;

class MistTaczSkillsTest extends HostTest {

    @Test
    void loaderConstructsTheModAndItsCommandAnswersHelp() {
        assertTrue(Loader.loadMods().stream().anyMatch(mod -> mod instanceof MistTaczSkills));

        assertEquals(1, host.command(null, "/misttacz skills help"));
        assertTrue(said("MistTacz技能系统帮助"));
        assertTrue(said("/misttacz sanctify inlay"));
    }
}

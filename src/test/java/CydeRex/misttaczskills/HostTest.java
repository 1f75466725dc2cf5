package CydeRex.misttaczskills;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import standin.Host;
import standin.Log;

/**
 * Starts the stand-in host (which loads the mod as Forge would) before each test and stops it after.
 */
public abstract class HostTest {
    protected Host host;

    @BeforeEach
    void startHost() {
        // Log is shared static state, so it is cleared before each host start to keep said() and
        // log() from matching lines left by an earlier test.
        Log.clear();
        host = Host.start();
    }

    @AfterEach
    void stopHost() {
        host.stop();
    }

    protected List<String> log() {
        return Log.lines();
    }

    /** Whether any printed line holds that text. */
    protected boolean said(String text) {
        return Log.lines().stream().anyMatch(line -> line.contains(text));
    }
}

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class StartTest {
    private HostHarness host;

    @After
    public void stop() {
        if (host != null) {
            host.stop();
        }
    }

    @Test
    public void startsTheGameThreadAndTheScreen() {
        host = HostHarness.start(360, 640);
        Thread thread = (Thread) host.getStaticField("gameThread");
        assertNotNull("GameScreen.gameThread", thread);
        assertTrue("GameScreen.gameThread is alive", thread.isAlive());
        assertNotNull("GameScreen.instance", host.getStaticField("instance"));
    }
}

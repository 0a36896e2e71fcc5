import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

/** The generated resources carry the real game from its loading screen through the title and the
 * sound question to the main menu. */
public class ResourcesTest {
    private HostHarness host;

    @After
    public void stop() {
        if (host != null) {
            host.stop();
        }
    }

    @Test
    public void gameReachesTheMainMenu() throws Exception {
        host = HostHarness.start(360, 640);
        // initMenu on the title asks item 9 (sound on?) through checkConfirm: confirmOpen is set.
        HostHarness.waitFor("the sound question", 20000, () -> (Boolean) host.getStaticField("confirmOpen"));
        screenshot("question");
        host.toMainMenu(HostHarness.KEY_FIRE);   // select = Yes (item 14), then leave the title

        int[] menuStack = (int[]) host.getStaticField("menuIdStack");
        int depth = (Integer) host.getStaticField("menuDepth");
        int rows = (Integer) host.getStaticField("menuItemCount");
        int[] itemIds = (int[]) host.getStaticField("itemIds");
        assertEquals("menu depth", 0, depth);
        assertEquals("main menu on top", 0, menuStack[depth]);
        // New game, Second mode, Options, High scores, Achievements, Exit: Play shows once there is
        // progress, the Bonus level once it is earned.
        assertEquals("rows", 6, rows);
        // A fresh save has no progress, so Play is absent and New game (item 1) comes first.
        assertEquals("first row", 1, itemIds[0]);
        // Exit (item 5) is the last row.
        assertEquals("last row", 5, itemIds[rows - 1]);
        screenshot("main-menu");
        assertTrue("problems: " + host.problems(), host.problems().isEmpty());
    }

    /** GameScreen.paint draws only when the game asked for a frame (repaintPending), so ask; the
     * game's own repaint may take the request first, so retry until the tiled background shows. */
    private void screenshot(String name) throws Exception {
        BufferedImage image = null;
        // A white top-left pixel means the frame has not been drawn yet; up to 50 requests are
        // made.
        for (int i = 0; i < 50 && (image == null || (image.getRGB(0, 0) & 0xFFFFFF) == 0xFFFFFF); i++) {
            host.setStaticField("repaintPending", true);
            host.setStaticField("fullRedraw", true);
            image = host.screenshot();
        }
        File file = new File("target/screenshots/" + name + ".png");
        // target/screenshots may not exist yet, and ImageIO cannot write into a missing directory.
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
    }
}

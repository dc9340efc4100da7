/*
 * Renders the launcher at 360x640 dp and extra-high density with native graphics, draws its decor
 * view into a bitmap and writes it to target/screenshots/launcher.png. The test fails unless
 * compressing to PNG succeeds and the file comes out larger than a trivial size.
 */
package quavonix.anime.radio.ws;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** Starts the program as a user would: opens the launcher and saves what it shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    @Test
    public void launcherStartsAndShowsItsScreen() throws Exception {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets queued main-thread work run first, so the decor view has a laid-out size;
        // createBitmap throws on a zero width or height.
        ShadowLooper.idleMainLooper();
        View root = launcher.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));

        File out = new File("target/screenshots", "launcher.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos));
        }
        // 1000 bytes is the threshold below which the written image is treated as too small to
        // hold the rendered screen.
        assertTrue(out.length() > 1000);
    }
}

/*
 * Launches StrangeEscape with a MAIN/LAUNCHER intent, as a home screen would, and prints whether
 * the activity reports itself online and the title of any startup AlertDialog that is showing. It
 * then renders the activity's window, with that dialog drawn centered over it, into
 * target/strangeescape-start.png.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import jp.renriria.StrangeEscape.StrangeEscape;

/**
 * Launches the game app as a phone's launcher would and saves a PNG of its screen.
 * Run it with: mvn -q test -Dtest=StrangeEscapeStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StrangeEscapeStart {
    @Test
    public void launch() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        StrangeEscape game = Robolectric.buildActivity(StrangeEscape.class, launcher).setup().get();
        System.out.println("online: " + game.isOnline());
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("startup popup: " + (popup != null && popup.isShowing() ? shadowOf(popup).getTitle() : "none"));

        View screen = game.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        // A dialog has its own window, so drawing the activity's decor view leaves it out. It is
        // drawn onto the same canvas, shifted to the center: for a screen 480 wide and a dialog
        // 400 wide, the x offset is 40.
        if (popup != null && popup.isShowing()) {
            View dialog = popup.getWindow().getDecorView();
            canvas.translate((screen.getWidth() - dialog.getWidth()) / 2f, (screen.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
        }
        File png = new File("target/strangeescape-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved: " + png.getAbsolutePath());
    }
}

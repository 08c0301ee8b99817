/*
 * Runs the app inside Robolectric to show one screen. It calls StandIns.cloud() and
 * StandIns.transcribe(), grants the runtime permissions the app asks for and creates the chosen
 * activity. It then lets replies from background threads land on the main looper, prints every
 * visible text and saves a PNG of the window, with any showing dialog drawn over its centre. Any
 * screen other than GuideActivity first needs VPRCSDK initialised with the app's own config from
 * BaseActivity.getConfig.
 */
package launch;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lansalia.voiceaiexperience.App;
import com.lansalia.voiceaiexperience.ui.BaseActivity;
import com.lansalia.vprcjavasdk.VPRCSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import testsupport.StandIns;
import testsupport.Wait;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start (README): the stand-ins come up, Robolectric creates App and the activity named by
 * -Dactivity (GuideActivity by default; a screen behind the activation gate starts after VPRCSDK.init),
 * then the screen's visible texts are printed and a PNG of it is written to target/screen.png.
 * It runs only when asked for with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        StandIns.cloud();
        StandIns.transcribe();
        String name = System.getProperty("activity", "GuideActivity");
        // The -Dactivity value is resolved in the ui package and must name an Activity subclass; a
        // wrong name fails with ClassNotFoundException or ClassCastException.
        Class<? extends Activity> type = Class.forName("com.lansalia.voiceaiexperience.ui." + name).asSubclass(Activity.class);
        shadowOf(App.getApp()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (!name.equals("GuideActivity")) {
            VPRCSDK.getInstance().init(App.getApp(), BaseActivity.getConfig(App.getApp()), (result, e) -> { });
            // getUsers turning non-null marks init as done; the wait gives up after 10000 ms.
            Wait.until("VPRCSDK.init", 10000, () -> VPRCSDK.getInstance().getUsers() != null);
        }
        Activity activity = Robolectric.buildActivity(type).setup().get();
        // answers of the stand-ins arrive from other threads: let them in for a moment
        for (int i = 0; i < 20; i++) {
            // Twenty rounds advance the looper clock by 2 s in all, while the sleeps give other
            // threads about 1 s of real time.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(50);
        }
        View root = activity.getWindow().getDecorView();
        // The screenshot takes the decor view's laid-out size.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        root.draw(canvas);
        System.out.println("== " + name + " ==");
        printTexts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View d = dialog.getWindow().getDecorView();
            System.out.println("== dialog ==");
            printTexts(d);
            canvas.save();
            // The dialog has its own window, so it is drawn on top after shifting by half the size
            // difference: a 400x300 dialog on a 480x800 screen is drawn at (40, 250).
            canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
            canvas.drawARGB(0, 0, 0, 0);
            d.draw(canvas);
            canvas.restore();
        }
        // The path is relative to the working directory, and the target directory must already
        // exist or the stream cannot be opened.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG written: target/screen.png (" + root.getWidth() + "x" + root.getHeight() + ")");
    }

    private static void printTexts(View v) {
        // A hidden view hides its whole subtree, so nothing under it is printed; the non-empty
        // TextView texts are printed depth-first in child order.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
        }
    }
}

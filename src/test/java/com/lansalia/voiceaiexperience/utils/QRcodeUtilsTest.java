/*
 * Checks QRcodeUtils' three outputs, a returned Bitmap, a JPEG file and an ImageView's drawable,
 * by decoding each one with zxing from its real pixels; GraphicsMode NATIVE makes Robolectric draw
 * actual bitmaps. The logo variants also check that the logo sits at the centre, that it is kept
 * smaller than its own size, and that the code still reads. The empty-content test checks that
 * every form then gives nothing.
 */
package com.lansalia.voiceaiexperience.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

/** Each QR form is read back by zxing from the real bitmap pixels. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRcodeUtilsTest {
    /**
     * Mixes non-ASCII characters with ASCII, so a wrong character encoding on either side would
     * break the round trip.
     */
    private static final String CONTENT = "设备码 3f2a9c-声纹 https://docs.example/code?id=42";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void bitmapAndImageViewHoldReadableCodes() throws Exception {
        assertEquals(CONTENT, read(QRcodeUtils.getQRcodeImage(220, 220, CONTENT)));

        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 260, 260);
        // The view is laid out first because the code image takes the view's size: a view 260 wide
        // gives a bitmap 260 wide.
        QRcodeUtils.createQRcodeImage(view, CONTENT);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(260, shown.getWidth());
        assertEquals(CONTENT, read(shown));
    }

    @Test
    public void fileAndImageViewWithCentredLogoAreReadable() throws Exception {
        Bitmap logo = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.RED);
        File file = new File(folder.getRoot(), "qr.jpg");

        // createQRImage returns true once the file is written.
        assertTrue(QRcodeUtils.createQRImage(CONTENT, 400, 400, logo, file.getPath()));

        byte[] jpeg = Files.readAllBytes(file.toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        int centre = saved.getPixel(200, 200);
        // JPEG is lossy, so the centre is tested within margins (red above 200, green and blue
        // under 60) and not against exact Color.RED.
        assertTrue(Color.red(centre) > 200 && Color.green(centre) < 60 && Color.blue(centre) < 60);
        // A 100 px logo drawn at full size would reach 50 px from the centre, so white or black at
        // 45 px shows that the logo is drawn smaller.
        int beyondLogo = saved.getPixel(200 + 45, 200);
        assertTrue(Color.green(beyondLogo) > 200 || Color.red(beyondLogo) < 60);
        assertEquals(CONTENT, read(saved));

        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 280, 280);
        QRcodeUtils.createQRcodeImage(view, CONTENT, logo);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // The ImageView's bitmap is not compressed, so its centre must be exactly red.
        assertEquals(Color.RED, shown.getPixel(140, 140));
        assertEquals(CONTENT, read(shown));
    }

    @Test
    public void emptyContentGivesNoCode() throws Exception {
        assertNull(QRcodeUtils.getQRcodeImage(200, 200, ""));
        // The empty content gives null, false and no drawable in each form; the file form is
        // passed a null logo.
        assertFalse(QRcodeUtils.createQRImage("", 200, 200, null, new File(folder.getRoot(), "none.jpg").getPath()));
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 200, 200);
        QRcodeUtils.createQRcodeImage(view, "");
        assertNull(view.getDrawable());
    }

    private static String read(Bitmap bitmap) throws Exception {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Luminance taken from the ARGB pixels is binarised and decoded; decode throws if no code
        // is found, which fails the test.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(width, height, pixels)))).getText();
    }
}

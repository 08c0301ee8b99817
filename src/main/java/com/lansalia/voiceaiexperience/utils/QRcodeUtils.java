/*
 * Renders strings as QR code bitmaps with ZXing, using UTF-8 text and the highest error-correction
 * level. A logo can optionally be stamped in the centre, and the result is either shown in an
 * ImageView or saved as a JPEG file. The ImageView variants take their size from the view's
 * current width and height, so they depend on the view having been laid out. getQRcodeImage builds
 * the plain code and addLogo draws a scaled logo over a copy of it. A private reader decodes a QR
 * code back from an image file after downsampling it.
 */
package com.lansalia.voiceaiexperience.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * 二维码的使用和调用工具包
 */
public class QRcodeUtils {

    /**
     * Encoding errors are printed and leave the view's image unchanged; empty content also leaves
     * it unchanged, because getQRcodeImage returns null.
     */
    public static void createQRcodeImage(ImageView qrimage,String content) {

        int width = qrimage.getWidth();
        int height = qrimage.getHeight();

        Bitmap bitmap;
        try {
            bitmap = getQRcodeImage(width,height,content);
            if (bitmap != null)
                qrimage.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    public static Bitmap getQRcodeImage(int width,int height,String contents) throws WriterException {

        // Null or empty content yields null rather than an encoding.
        if (contents == null || "".equals(contents) || contents.length() < 1)
            return null;

        Hashtable<com.google.zxing.EncodeHintType, String> hints = new Hashtable<com.google.zxing.EncodeHintType, String>();
        hints.put(com.google.zxing.EncodeHintType.CHARACTER_SET, "utf-8"); // 文件编码
        // Level H lets roughly 30% of the code be damaged and still read, which leaves room for a
        // centre logo; it is passed here as its name string and as the enum in createQRImage.
        hints.put(com.google.zxing.EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H.name());
        QRCodeWriter writer = new QRCodeWriter();
        BitMatrix matrix = writer.encode(contents, BarcodeFormat.QR_CODE, width, height, hints);

        // Pixels are row-major: (x, y) sits at y * width + x, so with width 200 the point (3, 2)
        // lands at index 403. Set modules become opaque black and the rest opaque white.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                if (matrix.get(x, y))
                    pixels[y * width + x] = 0xff000000;
                else
                    pixels[y * width + x] = 0xffffffff;
            }
        }
        // ARGB_8888 matches the 32-bit ARGB ints written into pixels.
        Bitmap bitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        // 通过像素数组生成bitmap
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        return bitmap;
    }

    /**
     * Unlike the two-argument overload, this passes the code through addLogo; a null icon shows
     * the plain code.
     */
    public static void createQRcodeImage(ImageView qrimage, String content, Bitmap icon) {

        int width = qrimage.getWidth();
        int height = qrimage.getHeight();

        Bitmap bitmap = null;
        try {
            bitmap = getQRcodeImage(width,height,content);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        if (bitmap != null)
            qrimage.setImageBitmap(addLogo(bitmap, icon));
    }

    /**
     * Returns true only when the JPEG is fully written to destFile, which FileOutputStream creates
     * or overwrites. Null or empty content, encoding or I/O errors, and a failed compress all
     * return false.
     */
    public static boolean createQRImage(String content, int reqWidth, int reqHeight, Bitmap icon, String destFile) {
        if (content == null || "".equals(content)) {
            return false;
        }
        try {
            // 设置二维码相关配置
            Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            hints.put(com.google.zxing.EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            BitMatrix bitMatrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, reqWidth, reqHeight, hints);

            int[] pixels = new int[reqWidth * reqHeight];
            for (int y = 0; y < reqHeight; y++) {
                for (int x = 0; x < reqWidth; x++) {
                    if (bitMatrix.get(x, y)) {
                        pixels[y * reqWidth + x] = 0xff000000;
                    } else {
                        pixels[y * reqWidth + x] = 0xffffffff;
                    }
                }
            }
            // 生成二维码图片的格式
            Bitmap bitmap = Bitmap.createBitmap(reqWidth, reqHeight, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, reqWidth, 0, 0, reqWidth, reqHeight);
			
			//*********************Set Logo************************//
			if (icon != null) {
    			// addLogo returns null for a zero-sized source, and the null check below turns
    			// that into a false result.
    			bitmap = addLogo(bitmap, icon);
			}

            // 如果二维码图片不为空，则保存图片
            if (bitmap != null) {
                // try-with-resources closes the stream on success and on failure; quality 100
                // keeps JPEG loss minimal, but JPEG stores no alpha.
                try (FileOutputStream out = new FileOutputStream(destFile)) {
                    if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                        return true;
                    }
                }
            }
        } catch (WriterException | IOException e ) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Draws icon centred over a copy of src, scaled so that its width is one fifth of src's width.
     * It returns src itself when there is no usable icon, and null when src is missing, empty or
     * drawing fails.
     */
    private static Bitmap addLogo(Bitmap src, Bitmap icon) {
        if (src == null) {
            return null;
        }

        if (icon == null) {
            return src;
        }

        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        int logoWidth = icon.getWidth();
        int logoHeight = icon.getHeight();

        if (srcWidth == 0 || srcHeight == 0) {
            return null;
        }

        if (logoWidth == 0 || logoHeight == 0) {
            return src;
        }

        // Example: a 500-pixel code with a 100-pixel-wide logo gives 500 / 5 / 100 = 1.0, so the
        // logo is drawn at 100 pixels; a 50-pixel logo would be doubled.
        float scaleFactor = srcWidth * 1.0f / 5 / logoWidth;
        Bitmap bitmap = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(src, 0, 0, null);
            // Scaling about the centre and then drawing the icon at its unscaled centred position
            // keeps the scaled icon centred, because its centre maps to (srcWidth / 2, srcHeight /
            // 2).
            canvas.scale(scaleFactor, scaleFactor, srcWidth / 2, srcHeight / 2);
            canvas.drawBitmap(icon, (srcWidth - logoWidth) / 2, (srcHeight - logoHeight) / 2, null);
            canvas.save(Canvas.ALL_SAVE_FLAG);
            canvas.restore();
            return bitmap;
        } catch (Exception e) {
            e.getStackTrace();
            return null;
        }
    }

    /**
     * 解析二维码图片方法
     * @param path 解析对象二维码路径
     */
    private Result parseQRcodeBitmap(String path){

        // 解析对象
        Result result = null;
        // 解析二维码
        QRCodeReader reader = new QRCodeReader();
        // 二维码解析设置，文件编码格式为utf-8
        Hashtable<DecodeHintType, String> hints = new Hashtable<DecodeHintType, String>();
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8"); // 文件编码
        //采样率
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds=true;//只读出图片大小
        // This first pass reads only the dimensions and allocates no pixels.
        BitmapFactory.decodeFile(path, opt);
        // Example: a 1600-pixel-tall image gives 4 and decodes at a quarter of its size; anything
        // under 400 gives 0, which is clamped to 1 below. BitmapFactory uses powers of two, so 3
        // acts as 2.
        opt.inSampleSize = opt.outHeight/400;//获取采样率
        if(opt.inSampleSize<=0){
            opt.inSampleSize=1;
        }
        opt.inJustDecodeBounds=false;//读出有效信息
        Bitmap bitmapOld = BitmapFactory.decodeFile(path, opt);

        int[] pixels = new int[bitmapOld.getWidth()*bitmapOld.getHeight()];
        bitmapOld.getPixels(pixels, 0, bitmapOld.getWidth(), 0, 0, bitmapOld.getWidth(), bitmapOld.getHeight());
        // The luminance source takes packed ARGB ints, and HybridBinarizer turns them into black
        // and white using local thresholds.
        RGBLuminanceSource source = new RGBLuminanceSource(bitmapOld.getWidth(), bitmapOld.getHeight(),pixels);
        BinaryBitmap bitmap1 = new BinaryBitmap(new HybridBinarizer(source));
        try {
            result = reader.decode(bitmap1, hints);
        } catch (Exception e) {
            // Any decode failure, including no code being found, yields null.
            result = null;
        }
        return result;
    }

}

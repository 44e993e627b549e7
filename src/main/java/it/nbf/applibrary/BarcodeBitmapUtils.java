/*
 * Static helpers that build and transform Android bitmaps, chiefly to render a barcode or QR code
 * as an image sized from the screen width. createBarcodeWithColor encodes the value with a ZXing
 * writer, copies the bit matrix into a bitmap, can draw the value as a label below it, and pads
 * linear codes with white through combineBitmaps, which lays out via overlayBitmaps. rotateBitmap
 * and resizeBitmap apply a Matrix, and downloadBitmap fetches and decodes an image over HTTP on
 * the calling thread.
 */
package it.nbf.applibrary;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BarcodeBitmapUtils {

    /**
     * Draws bitmap1 first and bitmap2 over it on a new transparent ARGB canvas; whatever falls
     * outside canvasWidth x canvasHeight is clipped.
     */
    public static Bitmap overlayBitmaps(int canvasWidth, int canvasHeight, Bitmap bitmap1, float bmp1Left, float bmp1Top, Bitmap bitmap2, float bmp2Left, float bmp2Top) {
        Bitmap bmOverlay = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bitmap1, bmp1Left, bmp1Top, null);
        canvas.drawBitmap(bitmap2, bmp2Left, bmp2Top, null);
        return bmOverlay;
    }

    /**
     * createBitmap with a matrix sizes the output to the rotated bounds, so a 100x40 bitmap turned
     * 90 degrees comes back 40x100; the true flag turns on filtering.
     */
    public static Bitmap rotateBitmap(Bitmap source, float angle) {
        if (source == null)
            return null;
        Matrix matrix = new Matrix();
        matrix.preRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Each axis is scaled on its own, so aspect ratio is not kept: 200x100 resized to 100x100 uses
     * scales 0.5 and 1.0. On failure the error is logged and the input is returned as is.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        Bitmap retBitmap = bitmap;

        try {

            int origWidth = bitmap.getWidth();
            int origHeight = bitmap.getHeight();
            float scaleWidth = ((float) width) / origWidth;
            float scaleHeight = ((float) height) / origHeight;
            // CREATE A MATRIX FOR THE MANIPULATION
            Matrix matrix = new Matrix();
            // RESIZE THE BIT MAP
            matrix.postScale(scaleWidth, scaleHeight);

            // "RECREATE" THE NEW BITMAP
            retBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                    origWidth, origHeight, matrix, false);

        } catch (Exception iex) {
            Log.e("getResizedBitmap:", iex.getMessage());
        }

        return retBitmap;

    }

    // Centers both bitmaps on a canvas as large as the bigger of the two
    public static Bitmap combineBitmaps(Bitmap top, Bitmap bottom) {

        // Each axis takes the larger size, so a 300x50 and a 100x120 bitmap share a 300x120
        // canvas.
        int h1 = top.getHeight() > bottom.getHeight() ? top.getHeight() : bottom.getHeight();
        int w1 = top.getWidth() > bottom.getWidth() ? top.getWidth() : bottom.getWidth();

        // The int division runs before the float conversion, so odd gaps round down: a gap of 5
        // gives an offset of 2.
        float ptop = (h1 - top.getHeight()) / 2;
        float pbottom = (h1 - bottom.getHeight()) / 2;

        float ltop = (w1 - top.getWidth()) / 2;
        float lbottom = (w1 - bottom.getWidth()) / 2;

        return overlayBitmaps(w1, h1, top, ltop, ptop, bottom, lbottom, pbottom);
    }


    public static Bitmap createBarcode(HostActivity activity, String codetype, String value, boolean labelVisible) {
        return createBarcodeWithColor(activity, codetype, value, labelVisible, Color.BLACK);
    }

    public static Bitmap createBarcodeWithColor(HostActivity activity, String codetype, String value, boolean labelVisible, int color) {

        Writer writer;
        BitMatrix bitMatrix;
        Bitmap imageBitmap = null;

        try {

            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            // On a 1080-pixel-wide screen this gives a 629 x 231 area for linear codes.
            int width = (int) (displayMetrics.widthPixels * 0.583);
            int height = (int) (displayMetrics.widthPixels * 0.214);
            // An unknown codetype keeps these CODE_128 defaults; a null codetype throws at the
            // switch and the outer catch returns null.
            BarcodeFormat barcodeFormat = BarcodeFormat.CODE_128;
            writer = new Code128Writer();

            switch (codetype){
                case "CODE39":
                    barcodeFormat = BarcodeFormat.CODE_39;
                    writer = new Code39Writer();
                    break;
                case "CODE128":
                    barcodeFormat = BarcodeFormat.CODE_128;
                    writer = new Code128Writer();
                    break;
                case "QRCODE":
                    barcodeFormat = BarcodeFormat.QR_CODE;
                    writer = new QRCodeWriter();
                    width = (int) (displayMetrics.widthPixels * 0.39);
                    height = (int) (displayMetrics.widthPixels * 0.39);
                    break;
                case "EAN13":
                    barcodeFormat = BarcodeFormat.EAN_13;
                    writer = new EAN13Writer();
                    break;
            }

            // Content the format rejects, such as a non-numeric EAN13, throws here, and the method
            // returns null. Only the requested width x height area of the matrix is read.
            bitMatrix = writer.encode(value,
                    barcodeFormat,
                    width,
                    height);

            imageBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            // Set modules take the requested color and all other pixels are white, so the image
            // has no transparency.
            for (int i = 0; i < width; i++) {
                for (int j = 0; j < height; j++) {
                    imageBitmap.setPixel(i, j, bitMatrix.get(i, j) ? color : Color.WHITE);
                }
            }

            if (labelVisible) {
                Paint paint = new Paint();
                // The label stays black whatever color the bars use.
                paint.setColor(Color.BLACK);

                int textSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,15,activity.getResources().getDisplayMetrics());
                paint.setTextSize(textSize);
                paint.setFakeBoldText(true);
                paint.setFlags(Paint.ANTI_ALIAS_FLAG);

                // If measuring or drawing the label fails, the error is swallowed and the
                // unlabeled barcode is kept.
                try {
                    Rect textBounds = new Rect();
                    paint.getTextBounds(value, 0, value.length(), textBounds);
                    int textHeight = textBounds.height();
                    int textWidth = textBounds.width();

                    // Width is the barcode width or the text width plus 60 pixels, whichever is
                    // larger; the height adds the text height plus 15 for the label row.
                    Bitmap labeledBitmap = Bitmap.createBitmap(textWidth+60 < imageBitmap.getWidth() ? imageBitmap.getWidth() : textWidth+60,  imageBitmap.getHeight() + textHeight + 15, Bitmap.Config.ARGB_8888);
                    labeledBitmap.eraseColor(Color.WHITE);

                    // barcode centered horizontally at the top, room for the label below
                    labeledBitmap = overlayBitmaps(labeledBitmap.getWidth(), labeledBitmap.getHeight(), labeledBitmap, 0, 0, imageBitmap, (labeledBitmap.getWidth() - imageBitmap.getWidth()) / 2, 0);

                    //inserisci la lettura ricevuta
                    int barcodeFinalHeight = labeledBitmap.getHeight();

                    // drawText places the baseline at y, so the label sits on the bottom edge; QR
                    // codes lift it by 30 pixels.
                    if(codetype.equals("QRCODE"))
                        barcodeFinalHeight -= 30;

                    Canvas cs = new Canvas(labeledBitmap);
                    cs.drawText(value, (cs.getWidth() - textWidth) / 2, barcodeFinalHeight, paint);

                    imageBitmap = labeledBitmap;
                } catch (Exception e) {
                }

            }

            // The placeholder is 60 pixels taller, so combineBitmaps centers the code with 30
            // white pixels above and below.
            if(!codetype.equals("QRCODE")) {
                Bitmap newPlaceHolder = Bitmap.createBitmap(imageBitmap.getWidth(), imageBitmap.getHeight() + 60, Bitmap.Config.ARGB_8888);
                newPlaceHolder.eraseColor(Color.WHITE);
                imageBitmap = combineBitmaps(newPlaceHolder, imageBitmap);
            }

        } catch (Exception iex) {
            imageBitmap = null;
        }

        return imageBitmap;

    }

    /**
     * A failed request logs the IOException and returns null, and BitmapFactory also yields null
     * for undecodable data. The StrictMode change lets the calling thread, including the main
     * thread, do network I/O, and it stays in force after the call.
     */
    public static Bitmap downloadBitmap(String iurl) {

        URL url = null;
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        Bitmap result = null;

        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }

            url = new URL(iurl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();

            inputStream = connection.getInputStream();
            result = BitmapFactory.decodeStream(inputStream);
            inputStream.close();

        } catch (IOException iex) {
            Log.e("SP_GraphicUtility", iex.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return result;
    }

}

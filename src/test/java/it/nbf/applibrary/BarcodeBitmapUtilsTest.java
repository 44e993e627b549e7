/*
 * Checks the barcode and bitmap helpers under Robolectric with native graphics, so that pixels can
 * be read back. Each test gets a fresh activity and the screen width, and the expected barcode
 * sizes are derived from that width. solid builds single-colour bitmaps, and has scans one row for
 * a colour.
 */
package it.nbf.applibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BarcodeBitmapUtilsTest {

    private HostActivity activity;
    private int screenWidth;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(RecordingActivity.class).setup().get();
        screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
    }

    private static Bitmap solid(int width, int height, int colour) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        return bitmap;
    }

    private static boolean has(Bitmap bitmap, int colour, int row) {
        for (int x = 0; x < bitmap.getWidth(); x++) {
            if (bitmap.getPixel(x, row) == colour) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void linearCodeIsSizedFromTheScreenWithWhiteBands() {
        Bitmap code = BarcodeBitmapUtils.createBarcode(activity, "CODE128", "12345", false);
        // Expected code height: for a 320-pixel screen, (int) 68.48 = 68, the width is (int)
        // 186.56 = 186 and the bitmap height is 68 + 60 = 128.
        int height = (int) (screenWidth * 0.214);
        assertEquals((int) (screenWidth * 0.583), code.getWidth());
        assertEquals(height + 60, code.getHeight());
        // Rows 15 and height + 45 lie in the 30-pixel white bands above and below the code, so
        // they hold no black; the middle row of the code does.
        assertTrue(!has(code, Color.BLACK, 15) && !has(code, Color.BLACK, height + 45));
        assertTrue(has(code, Color.BLACK, 30 + height / 2));
    }

    @Test
    public void everyFormatEncodesInItsColourAndLabelsGoUnderTheCode() {
        int height = (int) (screenWidth * 0.214);
        for (String[] c : new String[][] {{"CODE39", "ABC123"}, {"CODE128", "abc-123"}, {"EAN13", "5901234123457"}}) {
            Bitmap code = BarcodeBitmapUtils.createBarcodeWithColor(activity, c[0], c[1], true, Color.BLUE);
            // With labels on, the bitmap must be taller than the unlabelled height plus 15.
            assertTrue(c[0], code.getHeight() > height + 60 + 15);
            assertTrue(c[0], has(code, Color.BLUE, 30 + height / 2));
            // The label text must reach one of two adjacent rows near the bottom.
            assertTrue(c[0], has(code, Color.BLACK, code.getHeight() - 32) || has(code, Color.BLACK, code.getHeight() - 31));
        }
        Bitmap qr = BarcodeBitmapUtils.createBarcode(activity, "QRCODE", "https://example.org", false);
        // QR codes are square and sized from the screen, for example (int)(320 * 0.39) = 124.
        assertEquals((int) (screenWidth * 0.39), qr.getWidth());
        assertEquals(qr.getWidth(), qr.getHeight());
    }

    @Test
    public void contentAFormatRefusesGivesNull() {
        // Letters are not valid EAN13 content and a null format is unknown; both give null rather
        // than an exception.
        assertNull(BarcodeBitmapUtils.createBarcode(activity, "EAN13", "abc", false));
        assertNull(BarcodeBitmapUtils.createBarcode(activity, null, "123", false));
    }

    @Test
    public void bitmapHelpers() {
        Bitmap red = solid(20, 10, Color.RED);
        Bitmap blue = solid(10, 30, Color.BLUE);
        // On a 25 by 25 canvas, blue is drawn second at (5,5) and covers red where they overlap;
        // (24,1) lies past red's 20-pixel width, so it stays transparent 0.
        Bitmap overlay = BarcodeBitmapUtils.overlayBitmaps(25, 25, red, 0, 0, blue, 5, 5);
        assertEquals(Color.RED, overlay.getPixel(1, 1));
        assertEquals(Color.BLUE, overlay.getPixel(6, 6));
        assertEquals(0, overlay.getPixel(24, 1));

        Bitmap combined = BarcodeBitmapUtils.combineBitmaps(red, blue);
        // The result takes the larger width and the larger height, 20 by 30; red is expected below
        // its own 10 rows and blue right of its own 10 columns.
        assertEquals(20, combined.getWidth());
        assertEquals(30, combined.getHeight());
        assertEquals(Color.RED, combined.getPixel(1, 12));
        assertEquals(Color.BLUE, combined.getPixel(10, 1));

        Bitmap rotated = BarcodeBitmapUtils.rotateBitmap(red, 90);
        // A quarter turn swaps width and height, from 20 by 10 to 10 by 20.
        assertEquals(10, rotated.getWidth());
        assertEquals(20, rotated.getHeight());
        assertNull(BarcodeBitmapUtils.rotateBitmap(null, 90));

        Bitmap resized = BarcodeBitmapUtils.resizeBitmap(red, 40, 5);
        assertEquals(40, resized.getWidth());
        assertEquals(5, resized.getHeight());
        // A zero target size returns the input bitmap itself.
        assertEquals(red, BarcodeBitmapUtils.resizeBitmap(red, 0, 5));
    }

    @Test
    public void downloadBitmapReadsAnImageThatAServerServes() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        solid(12, 8, Color.GREEN).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free loopback port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/logo.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            Bitmap logo = BarcodeBitmapUtils.downloadBitmap("http://images.host.example:" + server.getAddress().getPort() + "/logo.png");
            assertEquals(12, logo.getWidth());
            assertEquals(Color.GREEN, logo.getPixel(3, 3));
            // An unregistered path gets the server's 404 answer, and the download then gives null.
            assertNull(BarcodeBitmapUtils.downloadBitmap("http://images.host.example:" + server.getAddress().getPort() + "/missing.png"));
        } finally {
            // Stopping the server in finally means a failed assertion does not leave the port
            // open.
            server.stop(0);
        }
    }
}

/*
 * Exercises the image plugin's actions under Robolectric with native graphics, so bitmaps are
 * really encoded and decoded. Each test writes a generated image into the activity's files folder
 * and sends an action with JSON arguments through execute. It then reads back the first result the
 * callback receives. Results are checked by decoding returned data URLs or stored files and
 * comparing sizes and corner pixels, and by listing the folder after deletes. setUp runs before
 * every test, so each test gets a new activity and plugin.
 */
package com.telbevex.cordova.img;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageToolsPluginTest {
    private ImageToolsPlugin plugin;
    /**
     * Files folder of the test activity; the cleanall test relies on it holding only the files
     * that test writes.
     */
    private File dir;

    // The host's part: the web view would deliver the first result of a callback to JavaScript.
    private static class KeptCallback extends CallbackContext {
        PluginResult result;

        KeptCallback() {
            // No web view is given, so a result goes nowhere but into this object.
            super("ImageTools1", null);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            // If the plugin sends nothing, result stays null and ok() fails with a
            // NullPointerException on getMessage().
            if (result == null) {
                result = pluginResult;
            }
        }
    }

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = new ImageToolsPlugin();
        // Initialized without a web view and with empty preferences; the plugin sees only the
        // activity through the interface.
        plugin.privateInitialize("ImageTools", new CordovaInterfaceImpl(activity), null, new CordovaPreferences());
        dir = activity.getFilesDir();
    }

    private PluginResult run(String action, Object... args) throws JSONException {
        KeptCallback callback = new KeptCallback();
        plugin.execute(action, new JSONArray(Arrays.asList(args)).toString(), callback);
        return callback.result;
    }

    private String ok(String action, Object... args) throws JSONException {
        PluginResult result = run(action, args);
        // The message is the assertion text, so a failing action shows its error reason; status is
        // compared by ordinal.
        assertEquals(result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
        // Strings come back unquoted; other message types, such as the boolean from clean, come
        // back as their JSON text, e.g. "true".
        return result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? result.getStrMessage() : result.getMessage();
    }

    // A blue image with a red 4x4 mark in its top-left corner, written in the format its extension names.
    private String image(String name, int w, int h) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 4; y++) {
                bitmap.setPixel(x, y, Color.RED);
            }
        }
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100; any extension other than .jpg or .webp, including .gif, is written as
            // PNG bytes.
            bitmap.compress(name.endsWith(".jpg") ? Bitmap.CompressFormat.JPEG
                    : name.endsWith(".webp") ? Bitmap.CompressFormat.WEBP : Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file).toString();
    }

    private static Bitmap decode(String dataUrl) {
        // Drops everything up to the first comma, the data URL header; without a comma indexOf
        // gives -1, so the whole string is decoded.
        byte[] bytes = Base64.decode(dataUrl.substring(dataUrl.indexOf(',') + 1), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private static void assertSize(int w, int h, Bitmap bitmap) {
        assertEquals(w + "x" + h, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    @Test
    public void rotateTurnsImageClockwiseAndReturnsItsUri() throws Exception {
        String uri = image("a.png", 40, 20);
        JSONObject json = new JSONObject(ok("rotate", 90, uri));
        assertEquals(uri, json.getString("path"));
        Bitmap bitmap = decode(json.getString("data"));
        // A clockwise turn of 40x20 gives 20x40, and the mark at columns 0-3, rows 0-3 moves to
        // columns 16-19, rows 0-3, hence red at (17,2).
        assertSize(20, 40, bitmap);
        assertEquals(Color.RED, bitmap.getPixel(17, 2));
        assertEquals(Color.BLUE, bitmap.getPixel(2, 2));
    }

    @Test
    public void rotateResizeStoresMarkedJpegBesideSourceAndStoringAgainKeepsOneMark() throws Exception {
        // The 100x50 JPEG turned to 50x100 is fitted into 30x30 at half scale, giving 15x30.
        JSONObject json = new JSONObject(ok("rotate_resize", 90, image("b.jpg", 100, 50), 30, 30, true));
        // The stored name must be the source base name, "from-", digits and "-to.jpg", in the same
        // folder as the source.
        String marked = Pattern.quote(Uri.fromFile(dir) + "/bfrom-") + "\\d+-to\\.jpg";
        String stored = json.getString("path");
        assertTrue(stored, stored.matches(marked));
        assertTrue(json.getString("data").startsWith("data:image/jpeg;base64,"));
        assertSize(15, 30, BitmapFactory.decodeFile(Uri.parse(stored).getPath()));

        // The pattern allows exactly one from-…-to part, so storing the stored file again must not
        // stack a second one.
        String again = new JSONObject(ok("rotate_resize", 0, stored, 30, 30, true)).getString("path");
        assertTrue(again, again.matches(marked));
        assertTrue(new File(Uri.parse(again).getPath()).exists());
    }

    @Test
    public void resizeReturnsImageFittedInsideBox() throws Exception {
        // Scale is min(40/100, 40/50) = 0.4, so 100x50 becomes 40x20.
        assertSize(40, 20, decode(ok("resize", image("c.png", 100, 50), 40, 40)));
    }

    @Test
    public void fittingFollowsAWiderBoxAndLeavesSmallerImagesAlone() throws Exception {
        String uri = image("d.png", 100, 50);
        // Here height limits: min(80/100, 20/50) = 0.4, again 40x20; the 200x200 box never
        // enlarges the image.
        assertSize(40, 20, decode(ok("resize", uri, 80, 20)));
        assertSize(100, 50, decode(ok("resize", uri, 200, 200)));
    }

    @Test
    public void base64EncodesImageAsDataUrl() throws Exception {
        String data = ok("base64", image("e.png", 30, 10));
        assertTrue(data.startsWith("data:image/png;base64,"));
        assertSize(30, 10, decode(data));
    }

    @Test
    public void dataUrlTypeFollowsExtension() throws Exception {
        assertTrue(ok("base64", image("f.jpg", 8, 8)).startsWith("data:image/jpeg;base64,"));
        String webp = ok("base64", image("g.webp", 8, 8));
        assertTrue(webp.startsWith("data:image/webp;base64,"));
        assertSize(8, 8, decode(webp));
        // The .gif file holds PNG bytes, yet the result is an empty string with OK status.
        assertEquals("", ok("base64", image("h.gif", 8, 8)));
    }

    @Test
    public void cleanDeletesTheFile() throws Exception {
        String uri = image("i.png", 4, 4);
        assertEquals("true", ok("clean", uri));
        assertFalse(new File(Uri.parse(uri).getPath()).exists());
    }

    @Test
    public void cleanallDeletesImagesInTheFolderAndKeepsOtherFiles() throws Exception {
        String uri = image("j.jpg", 4, 4);
        image("k.png", 4, 4);
        image("l.webp", 4, 4);
        assertTrue(new File(dir, "m.txt").createNewFile());
        assertEquals("true", ok("cleanall", uri));
        // The .jpg, .png and .webp images are gone and only the text file remains.
        assertArrayEquals(new String[] {"m.txt"}, dir.list());
    }

    @Test
    public void missingFileEndsInError() throws Exception {
        String path = new File(dir, "none.jpg").getPath();
        PluginResult rotate = run("rotate", 90, "file://" + path);
        assertEquals(PluginResult.Status.ERROR.ordinal(), rotate.getStatus());
        assertEquals("File " + path + " is not exist!", rotate.getStrMessage());
        PluginResult clean = run("clean", "file://" + path);
        assertEquals(PluginResult.Status.ERROR.ordinal(), clean.getStatus());
        assertEquals("file not found :" + path, clean.getStrMessage());
    }

    @Test
    public void mainPrintsPathSplittingDemo() {
        // stdout is swapped to capture main's output and restored in finally, even if main throws.
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            ImageToolsPlugin.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        // \R splits on any line break, so the check holds whatever separator println uses.
        assertArrayEquals(new String[] {"@main ", "ay[0]=12313/d", "ay[1]=jpg?asfasf", "12313/d.jpg",
                "21312from-3243-to.jpg", "21312.jpg"}, out.toString().split("\\R"));
    }
}

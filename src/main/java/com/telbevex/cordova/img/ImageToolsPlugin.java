/*
 * Exposes image tools to a Cordova web app: it rotates and scales images, encodes them as base64
 * data URLs, saves altered copies and deletes image files. execute reads the action's arguments,
 * checks the file with fileIsExists, and sends the result back through the CallbackContext.
 * rotate_resize decodes through getFitSampleBitmap, rotates with a Matrix, shrinks to fit with
 * resizeBitmap, then hands the bitmap to encode and, if asked, to saveBitmapFile. The static me
 * and the message field are shared state: the static helpers need initialize to have set me, and
 * each failing step writes message before execute reports it.
 */
package com.telbevex.cordova.img;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageToolsPlugin extends CordovaPlugin {
    private static final String LOG_TAG = "ImageToolsPlugin";

    /**
     * Set in initialize; getFitSampleBitmap and saveBitmapFile reach the activity's
     * ContentResolver through it, so they fail if no instance was initialized.
     */
    private static ImageToolsPlugin me = null;
    public CallbackContext callbackContext;
    /**
     * Last error text; execute clears it on every call and passes it to callbackContext.error, so
     * it must be set before the failing branch reports.
     */
    private String message = ""; // 错误的时候可以来查要件的错误信息

    public ImageToolsPlugin() {
        Log.i(LOG_TAG, "@ImageToolsPlugin () ");
    }

    //设置本类为cordova的插件
    @Override
    public void initialize(final CordovaInterface cordova, final CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.i(LOG_TAG, "@initialize ");
        me = this;
    }

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        // Kept in a field so later code in this call answers the same callback.
        this.callbackContext = callbackContext;
        Log.i(LOG_TAG, "@execute action:" + action);
        boolean bool = false;

        message = "";

        if (action.equals("rotate")) {
            Log.i(LOG_TAG, "@execute args:" + args);
            int degree = args.getInt(0);
            Log.i(LOG_TAG, "@execute degree:" + degree);

            String path = args.getString(1);
            Log.i(LOG_TAG, "@execute path:" + path);

            if (!fileIsExists(path)) {
                this.callbackContext.error(message);
                bool = false;
            } else {
                // Width and height of -1 skip scaling, so the result JSON holds the rotated image
                // as data and the original path as path.
                this.callbackContext.success(rotate_resize(path, degree, -1, -1, false));
                bool = true;
            }
            return bool;

        } else if (action.equals("rotate_resize")) {
            int degree = args.getInt(0);
            Log.i(LOG_TAG, "@execute degree:" + degree);

            String path = args.getString(1);
            Log.i(LOG_TAG, "@execute path:" + path);

            int w = args.getInt(2);
            int h = args.getInt(3);
            // When store is true, the result path is a new file name beside the source, or empty
            // if saving failed.
            boolean store = args.getBoolean(4);

            Log.i(LOG_TAG, "@execute w:" + w);
            Log.i(LOG_TAG, "@execute h:" + h);

            if (!fileIsExists(path)) {
                this.callbackContext.error(message);
                bool = false;
            } else {
                this.callbackContext.success(rotate_resize(path, degree, w, h, store));
                bool = true;
            }
            return bool;

        } else if (action.equals("clean")) {
            Log.i(LOG_TAG, "@execute clean ");
            String path = args.getString(0);
            Log.i(LOG_TAG, "@execute path=" + path);

            // When deletion fails, control falls through to the shared error at the end, carrying
            // the message that clean set.
            if (clean(path)) {
                this.callbackContext.success("true");
                return true;
            }
        } else if (action.equals("cleanall")) {
            Log.i(LOG_TAG, "@execute cleanall ");
            String path = args.getString(0);
            Log.i(LOG_TAG, "@execute cleanall path=" + path);

            if (clean_all(path)) {
                this.callbackContext.success("true");
                return true;
            }
        } else if (action.equals("base64")) {
            String path = args.getString(0);
            // A missing file here returns false without calling success or error on the callback.
            if (!fileIsExists(path)) {
                Log.e(LOG_TAG, "@execute base64,file not exist, path=" + path);
                return bool;
            }
            // Can be null when the file exists but does not decode, and success then gets that
            // null.
            String result = encodeImage(path);
            Log.i(LOG_TAG, "@execute base64 path=" + path);
            this.callbackContext.success(result);
            return true;
        } else if (action.equals("resize")) {
            String path = args.getString(0);
            int w = args.getInt(1);
            int h = args.getInt(2);

            Log.i(LOG_TAG, "@execute resize path=" + path);
            Log.i(LOG_TAG, "@execute resize w=" + w + ",h=" + h);

            if (!fileIsExists(path)) {
                Log.e(LOG_TAG, "@execute resize file not exist, path=" + path);
                this.callbackContext.error(message);
                return false;
            } else {
                // Degree 0 means no rotation. Only the data string is returned, not the JSON
                // object.
                JSONObject data = rotate_resize(path, 0, w, h, false);
                this.callbackContext.success(data.getString("data"));
                return true;
            }
        }
        Log.i(LOG_TAG, "@execute end");
        // Unknown actions reach here with message still empty from the reset above.
        this.callbackContext.error(message);
        return bool;
    }

    // 把图片进行编码
    private String encodeImage(String path) {
        String encodedImage = "";
        // Sets message and returns an empty string for null or empty input, before Uri.parse is
        // reached.
        if (path == null || "".equals(path) || path.length() == 0) {
            message = "@encodeImagepath is null!";
            return encodedImage;
        }

        Uri local_uri = Uri.parse(path);
        String file_path = local_uri.getPath();
        Log.i(LOG_TAG, "ImageToolsPlugin.java.hx:@encodeImage  path:" + file_path);

        // 取文件后缀
        String extend_name = "unknow";
        int index = file_path.lastIndexOf(".");
        Log.i(LOG_TAG, "ImageToolsPlugin.java.hx:@encodeImage  index:" + index);
        if (index != -1) {
            extend_name = file_path.toLowerCase().substring(index + 1);
        }
        Log.i(LOG_TAG, "ImageToolsPlugin.java.hx: bitmap extend_name:" + extend_name);

        Bitmap bitmap = BitmapFactory.decodeFile(file_path);
        if (bitmap == null) {
            Log.e(LOG_TAG, "ImageToolsPlugin.java.hx: cannot load image!");
            return null;
        } else {
            return encode(bitmap, file_path);
        }
    }

    // 清空指定的图片
    private boolean clean(String path) {

        Uri tmp_uri = Uri.parse(path);
        File root = new File(tmp_uri.getPath());
        if (root.exists()) {
            Log.i(LOG_TAG, "@clean file=" + tmp_uri.getPath());
            return root.delete();
        } else {
            Log.i(LOG_TAG, "@clean file not found :" + tmp_uri.getPath());
            message = "file not found :" + tmp_uri.getPath();
            return false;
        }
    }

    //清空该图片所在目录下的所有图片
    private boolean clean_all(String path) {

        Uri tmp_uri = Uri.parse(path);

        // Only used to find the directory; the named file must exist or nothing is deleted.
        File tmp = new File(tmp_uri.getPath()); // 该文件必须要存在

        if (tmp.exists()) {
            File file_parent = tmp.getParentFile();
            File[] ay = file_parent.listFiles();

            for (int i = 0; i < ay.length; i++) {
                File f = ay[i];
                if (!f.isDirectory()) {
                    String f_path = f.getPath().toLowerCase();
                    // Any path containing .jpg, .png or .webp after the first character matches,
                    // so "a.jpg.txt" is deleted too. Subdirectories are skipped and not visited.
                    if ((f_path.indexOf(".jpg") > 0) || (f_path.indexOf(".png") > 0) || (f_path.indexOf(".webp") > 0)) {
                        Log.i(LOG_TAG, "@clean file" + f.getPath());
                        f.delete();
                    } else {
                        Log.e(LOG_TAG, "@clean  the file is not image  type:" + f.getPath());
                    }
                }
            }
            // Returns true even if some deletes failed, because each f.delete() result is ignored.
            return true;
        } else {
            Log.i(LOG_TAG, "@clean file not found :" + tmp_uri.getPath());
            message = "file not found :" + tmp_uri.getPath();
            return false;
        }
    }

    /**
     * Standalone run of the string handling used in getSaveUriPath and encode:
     * "12313/d.jpg?asfasf" splits on "." into "12313/d" and "jpg?asfasf", splitting on "?" gives
     * "12313/d.jpg", and "21312from-3243-to.jpg" loses its marker to become "21312.jpg".
     */
    public static void main(String args[]) {
        System.out.println("@main ");

        String path = "12313/d.jpg?asfasf";

        String ay[] = path.split("\\.");
        System.out.println("ay[0]=" + ay[0]);
        System.out.println("ay[1]=" + ay[1]);

        String path2 = path.split("\\?")[0];
        System.out.println(path2);

        String path5 = "21312from-3243-to.jpg";
        int i1 = path5.indexOf("from-");
        int i2 = path5.indexOf("-to");

        System.out.println(path5);
        if (i1 != -1 && i2 != -1) {
            path5 = path5.substring(0, i1) + path5.substring(i2 + 3);
        }

        System.out.println(path5);
    }

    // 判断文件是否存在
    private boolean fileIsExists(String strFile) {
        Uri local_uri = Uri.parse(strFile);
        File f = new File(local_uri.getPath());
        // message is set whether or not the file exists; callers only report it on a false result.
        message = "File " + local_uri.getPath() + " is not exist!";
        return f.exists();
    }

    /**
     * Returns {data, path}. Both stay empty strings if the bitmap cannot be decoded, so callers
     * get success with empty data, not an error.
     */
    private JSONObject rotate_resize(String file_path, int degree, int w, int h, Boolean bool_store) {
        // 先旋转，再缩放
        Bitmap bitmap_source = getFitSampleBitmap(file_path);
        Bitmap bitmap = null;
        Bitmap bitmap_resized = null;

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("data", "");
            jsonObject.put("path", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (bitmap_source != null) {
            //------旋转
            if (degree != 0) {
                Matrix m = new Matrix();
                m.postRotate(degree);
                // Rotation by a non-multiple of 90 makes the bitmap larger to hold the turned
                // corners, and that larger size is what the scaling below measures.
                bitmap = Bitmap.createBitmap(bitmap_source, 0, 0, bitmap_source.getWidth(), bitmap_source.getHeight(), m, true);
                Log.i(LOG_TAG, "@rotate_resize  rotate ok");
            } else {
                bitmap = bitmap_source;
                // Clearing the reference stops the cleanup below from recycling the same bitmap
                // twice through both variables.
                bitmap_source = null;
            }

            //------压缩
            Uri save_uri = null;
            String save_path = "";
            if (bool_store) {
                // Computed before encoding, but encode still takes its format from the original
                // file_path, not from save_path.
                save_path = getSaveUriPath(file_path);
                save_uri = Uri.parse(save_path);
            }

            String data = "";
            if (w > 0 && h > 0) {
                int w1 = bitmap.getWidth();
                int h1 = bitmap.getHeight();

                Log.i(LOG_TAG, "@rotate_resize w1=" + w1 + ",h1=" + h1);

                // Scaling is skipped only when both sides are strictly smaller than the target; a
                // 100x50 image with target 100x200 is still scaled, to 100x200 rounded as below.
                if (w1 < w && h1 < h) {
                    // 长和宽比原图大的时候，就用原图
                    bitmap_resized = bitmap;
                    // Nulled so the recycle of bitmap_resized and the later recycle of bitmap do
                    // not both hit the same object.
                    bitmap = null;
                    Log.i(LOG_TAG, "@rotate_resize no need resize .");
                } else {
                    // Keeps the aspect ratio by holding the limiting side at its target. Target
                    // 100x100 and source 400x200: r=1 is not above r1=2, so
                    // h2=round(100*200/400)=50, giving 100x50. Target 200x100 and source 300x600:
                    // r=2 is above r1=0.5, so w2=round(100*300/600)=50, giving 50x100.
                    float r = w * 1.0f / h;
                    float r1 = w1 * 1.0f / h1;
                    Log.i(LOG_TAG, "@rotate_resize r=" + r + ",r1=" + r1);


                    int w2 = w;
                    int h2 = h;
                    if (r > r1) {
                        w2 = Math.round(h * w1 * 1.0f / h1);
                    } else {
                        h2 = Math.round(w * h1 * 1.0f / w1);
                    }

                    Log.i(LOG_TAG, "@rotate_resize w2=" + w2 + ",h2=" + h2);

                    bitmap_resized = resizeBitmap(bitmap, w2, h2);
                    Log.i(LOG_TAG, "@rotate_resize  resize ok");
                }

                data = encode(bitmap_resized, file_path);
                if (bool_store && !saveBitmapFile(bitmap_resized, save_uri)) {
                    // An empty path in the result tells the caller that saving failed while data
                    // still holds the image.
                    save_path = "";
                }
                bitmap_resized.recycle();
            } else {
                data = encode(bitmap, file_path);
                if (bool_store && !saveBitmapFile(bitmap, save_uri)) {
                    save_path = "";
                }
            }

            if (bitmap != null) {
                bitmap.recycle();
            }

            if (bitmap_source != null) {
                bitmap_source.recycle();
            }
            try {
                jsonObject.put("data", data);
                if (bool_store) {
                    Log.i(LOG_TAG, "@rotate return store save_uri_path:" + save_path);
                    jsonObject.put("path", save_path);
                } else {
                    jsonObject.put("path", file_path);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonObject;
    }

    private String getSaveUriPath(String uri_path) {
        //去掉旧的 from-...-to 标记
        int i1 = uri_path.indexOf("from-");
        int i2 = uri_path.indexOf("-to");
        String uri_path2 = uri_path;
        if (i1 != -1 && i2 != -1) {
            uri_path2 = uri_path.substring(0, i1) + uri_path.substring(i2 + 3);
        }

        String r = "from-" + Math.round(Math.random() * 100000) + "-to";
        String[] ay = uri_path2.split("\\.");
        if (ay.length >= 2) {
            ay[ay.length - 2] = ay[ay.length - 2] + r;
        }

        uri_path2 = join(ay, ".");
        Log.i(LOG_TAG, "@rotate  uri_path2:" + uri_path2);

        return uri_path2;
    }

    private static String join(String[] ay, String str) {
        StringBuffer sb = new StringBuffer();
        for (String a : ay) {
            sb.append(a + str);
        }

        // Removes exactly one trailing character, which matches the one-character "." separator
        // passed in.
        return sb.toString().substring(0, sb.toString().length() - 1);
    }

    private String encode(Bitmap bitmap, String path) {
        // 取文件后缀
        String extend_name = "jpg";
        // Default is jpg when the path has no dot at all, so such images are JPEG-encoded.
        int index = path.lastIndexOf(".");
        Log.i(LOG_TAG, "@rotate  index:" + index);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if (index != -1) {
            // Drops a query string before reading the extension: "d.jpg?x" gives "d.jpg", then
            // "jpg".
            path = path.split("\\?")[0];
            Log.i(LOG_TAG, "@rotate  path:" + path);
            // 去掉参数后重新定位后缀
            index = path.lastIndexOf(".");
            if (index != -1) {
                extend_name = path.toLowerCase().substring(index + 1);
            }
        }

        String typedata = "data:image/jpeg;base64,";
        if (extend_name.equals("png")) {
            typedata = "data:image/png;base64,";
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        } else if (extend_name.equals("jpg") || extend_name.equals("jpeg")) {
            // JPEG uses quality 80. PNG and WEBP use 100, where PNG ignores the quality value.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        } else if (extend_name.equals("webp")) {
            typedata = "data:image/webp;base64,";
            bitmap.compress(Bitmap.CompressFormat.WEBP, 100, baos);
        } else {
            Log.e(LOG_TAG, "bitmap  unknow extend name:" + extend_name);
            // Unsupported extensions such as gif give an empty string, not a data URL.
            return "";
        }

        byte[] byteArray = baos.toByteArray();
        byte[] encode = Base64.encode(byteArray, Base64.DEFAULT);
        String data = new String(encode);

        if (baos != null) {
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return typedata + data;
    }

    /**
     * @Description: 保存bitmap到指定的路径，文件路径转成Uri
     */

    public boolean saveBitmapFile(Bitmap bitmap, Uri path) {
        BufferedOutputStream bos = null;
        try {
            // The Uri comes from getSaveUriPath; the ContentResolver opens file or content URIs,
            // and this needs me to be initialized.
            OutputStream out = me.cordova.getActivity().getContentResolver().openOutputStream(path);
            bos = new BufferedOutputStream(out);

            String name = path.getPath().toLowerCase();
            // Format follows the extension of the target name, and every format is written at
            // quality 80, unlike encode.
            Bitmap.CompressFormat format = name.endsWith(".png") ? Bitmap.CompressFormat.PNG
                    : name.endsWith(".webp") ? Bitmap.CompressFormat.WEBP : Bitmap.CompressFormat.JPEG;
            bitmap.compress(format, 80, bos);
            bos.flush();
            bos.close();
            Log.e(LOG_TAG, "@saveBitmapFile uri:" + path);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            try {
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        // Reached only after an IOException, once the stream has been closed if it was opened.
        return false;
    }

    /**
     * Decodes the full image through the ContentResolver with no sampling options. The result is
     * null if opening throws IOException or the data does not decode.
     */
    private static Bitmap getFitSampleBitmap(String uri_path) {
        Uri local_uri = Uri.parse(uri_path);
        InputStream input = null;

        Bitmap bitmap = null;
        try {
            input = me.cordova.getActivity().getContentResolver().openInputStream(local_uri);
            bitmap = BitmapFactory.decodeStream(input);
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    private static Bitmap resizeBitmap(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();

        // Width and height are scaled separately. rotate_resize keeps the aspect ratio by how it
        // chooses newWidth and newHeight, and rounding can distort it by up to a pixel.
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        Matrix matrix = new Matrix();

        matrix.postScale(scaleWidth, scaleHeight);

        // Filtering is enabled for smoother scaling. The source bm is left for the caller to
        // recycle.
        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
    }

}

/*
 * Collects device data for a Unity scene and returns it as JSON text, PNG bytes or raw pixel
 * buffers. App lists and icons come from the PackageManager, and photo and video lists come from
 * MediaStore queries written out with JsonWriter. Each Async method does its work in an AsyncTask
 * and then calls UnityPlayer.UnitySendMessage on the "MobileVRPlugin" object. Thumbnail and photo
 * bytes are not sent in the message. They wait in static SparseArray caches keyed by media id
 * until Unity calls getThumbnailFromCache or getOriginalPhotoCache. Each fetch deletes the entry,
 * so a second fetch for the same id finds nothing.
 */
package com.htc.mobilevr.support;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.JsonWriter;
import android.util.Log;
import android.util.SparseArray;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class AndroidHelper {

    /**
     * Holds pixel buffers from getThumbnailAsync until getThumbnailFromCache takes them. Writes
     * happen in doInBackground on a worker thread, so every access synchronizes on this array.
     */
    private static SparseArray<byte[]> thumbnailCache = new SparseArray<>();
    /**
     * Static initializers run in textual order, so this field must stay above
     * CAMERA_IMAGE_BUCKET_ID. If the order were reversed, getBucketId would receive null and throw
     * from toLowerCase during class loading.
     */
    public static final String CAMERA_IMAGE_BUCKET_NAME =
            Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera";
    public static final String CAMERA_IMAGE_BUCKET_ID =
            getBucketId(CAMERA_IMAGE_BUCKET_NAME);
    /**
     * Holds PNG bytes from getOriginalPhotoAsync, keyed by the id the caller passed, until
     * getOriginalPhotoCache removes them.
     */
    private static SparseArray<byte[]> originalPhotoCache = new SparseArray<>();

    /**
     * Keeps only the packages for which getLaunchIntentForPackage returns an intent. Flag 0 asks
     * for no extra metadata, and the result keeps the PackageManager's order.
     */
    public static List<ApplicationInfo> getAllInstalledApplications(Context appContext) {

        PackageManager packageManager = appContext.getPackageManager();
        List<ApplicationInfo> applicationInfos = packageManager.getInstalledApplications(0);
        List<ApplicationInfo> allInstalledApplicationInfos = new ArrayList();

        for (int i = 0; i < applicationInfos.size(); i++)
            if (packageManager.getLaunchIntentForPackage(applicationInfos.get(i).packageName) != null)
                allInstalledApplicationInfos.add(applicationInfos.get(i));

        return allInstalledApplicationInfos;

    }

    /**
     * For each installed package, builds an ACTION_MAIN intent with the hard-coded category and
     * limits it to that package with setPackage. The package is kept only when some activity in it
     * resolves that intent.
     */
    public static List<ApplicationInfo> getAllCardboardApplications(Context appContext) {

        PackageManager packageManager = appContext.getPackageManager();
        List<ApplicationInfo> applicationInfos = packageManager.getInstalledApplications(0);
        List<ApplicationInfo> allCardboardApplicationInfos = new ArrayList();

        for (int i = 0; i < applicationInfos.size(); i++) {
            Intent launchCardboardApp = new Intent(Intent.ACTION_MAIN);
            launchCardboardApp.addCategory("com.google.intent.category.CARDBOARD");
            launchCardboardApp.setPackage(applicationInfos.get(i).packageName);
            if (packageManager.resolveActivity(launchCardboardApp, 0) != null)
                allCardboardApplicationInfos.add(applicationInfos.get(i));
        }

        return allCardboardApplicationInfos;

    }

    /**
     * Returns PNG bytes of the application icon. PNG is lossless, so the quality value of 100 has
     * no effect.
     */
    public static byte[] getIcon(ApplicationInfo appInfo, Context appContext) {

        // Icons that are not a BitmapDrawable (adaptive or vector) are drawn onto a new bitmap.
        Drawable icon = appContext.getPackageManager().getApplicationIcon(appInfo);
        Bitmap bmp;
        if (icon instanceof BitmapDrawable) {
            bmp = ((BitmapDrawable) icon).getBitmap();
        } else {
            // getIntrinsicWidth and getIntrinsicHeight return -1 for drawables that have no fixed
            // size, and createBitmap throws on any dimension below 1. Math.max clamps such a size
            // to a 1 x 1 bitmap.
            bmp = Bitmap.createBitmap(Math.max(1, icon.getIntrinsicWidth()), Math.max(1, icon.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            icon.draw(canvas);
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);

        return stream.toByteArray();

    }

    /**
     * Runs both MediaStore queries off the UI thread. onPostExecute then runs on the main thread
     * and sends Unity one object with "photo" and "video" keys. If the writer throws, the
     * exception is only logged and the message is still sent with the text in strWriter.
     */
    public static void getPhotoVideoFromDeviceAsync(final Context appContext) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {

                StringWriter strWriter = new StringWriter();
                JsonWriter writer = new JsonWriter(strWriter);
                try {
                    writer.beginObject();
                    // The photo list is already JSON text, but it is written here as an escaped
                    // string value, not as a nested object. Unity must parse the inner string a
                    // second time, and that string is empty when the device has no images.
                    writer.name("photo").value(getPhotoFromDevice(appContext));
                    writer.name("video").value(getVideoFromDevice(appContext));
                    writer.endObject();
                    writer.flush();
                    writer.close();
                } catch (Exception e) {
                    Log.d("Unity", "error get video:" + e.toString());
                    e.printStackTrace();
                }
                return strWriter.toString();
            }

            @Override
            protected void onPostExecute(final String message) {
                UnityPlayer.UnitySendMessage("MobileVRPlugin", "OnGetPhotoVideoFromDeviceAsync", message);

            }
        }.execute();

    }

    /**
     * Returns {"media":[...]} with one object per image. When the cursor has no rows, the writer
     * is never created and the method returns an empty string, not an empty JSON array.
     */
    public static String getPhotoFromDevice(Context appContext) {
        String[] projection = {
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.DATE_MODIFIED,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Images.ImageColumns.BUCKET_ID,
                MediaStore.Images.ImageColumns.DISPLAY_NAME
        };
        final Cursor cursor = appContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
        ArrayList<String> result = new ArrayList<String>(cursor.getCount());

        StringWriter strWriter = new StringWriter();
        if (cursor.moveToFirst()) {
            JsonWriter writer = new JsonWriter(strWriter);
            try {
                writer.beginObject();
                writer.name("media");
                writer.beginArray();

                // getColumnIndex returns -1 for a missing column. The five getColumnIndexOrThrow
                // calls instead throw IllegalArgumentException, which the catch below logs.
                final int idIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                final int dataIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
                final int modifiedIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_MODIFIED);
                final int bucketNameIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
                final int bucketIDIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_ID);
                final int displayNameIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME);

                do {
                    int id = cursor.getInt(idIndex);
                    String data = cursor.getString(dataIndex);
                    // MediaStore DATE_MODIFIED is in seconds since the Unix epoch, not
                    // milliseconds.
                    int dateModified = cursor.getInt(modifiedIndex);
                    String bucketDisplayName = cursor.getString(bucketNameIndex);
                    String bucketID = cursor.getString(bucketIDIndex);
                    String name = cursor.getString(displayNameIndex);
                    String folderPath = "";
                    // If the display name does not appear in the path, the ternary keeps the whole
                    // path as folderPath instead of leaving it empty.
                    if (name != null && data != null) {
                        // Strips the display name from the path to leave the folder. Example:
                        // "/sdcard/DCIM/Camera/a.jpg" with name "a.jpg" gives
                        // "/sdcard/DCIM/Camera/". Only the last occurrence of the name is removed.
                        folderPath = data.lastIndexOf(name) >= 0 ? data.substring(0, data.lastIndexOf(name)) : data;
                    }
                    // TextUtils.isEmpty is true for both null and "", so a row is written only
                    // when all five strings have text. Rows that fail this test are skipped
                    // silently, and the id is not checked.
                    if (!TextUtils.isEmpty(data) && !TextUtils.isEmpty(bucketDisplayName) && !TextUtils.isEmpty(bucketID) && !TextUtils.isEmpty(name) && !TextUtils.isEmpty(folderPath)) {
                        writer.beginObject();
                        writer.name("id").value(id);
                        writer.name("data").value(data);
                        writer.name("dateModified").value(dateModified);
                        writer.name("folderName").value(bucketDisplayName);
                        writer.name("folderID").value(bucketID);
                        writer.name("folderPath").value(folderPath);
                        writer.endObject();
                        result.add(data);
                    }
                } while (cursor.moveToNext());
                writer.endArray();
                writer.endObject();
                writer.flush();
                writer.close();
            } catch (Exception e) {
                Log.e("Unity", "error get video:" + e.toString(), e);
                e.printStackTrace();
            }
        }

        // Runs whether or not the cursor had rows, so the cursor is closed on the empty path too.
        cursor.close();
        return strWriter.toString();
    }

    public static String getVideoFromDevice(Context appContext) {
        String[] projection = {
                MediaStore.Video.VideoColumns._ID,
                MediaStore.Video.VideoColumns.DATA,
                MediaStore.Video.VideoColumns.DATE_MODIFIED,
                MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Video.VideoColumns.BUCKET_ID,
                MediaStore.Video.VideoColumns.DISPLAY_NAME
        };
        final Cursor cursor = appContext.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
        ArrayList<String> result = new ArrayList<String>(cursor.getCount());

        StringWriter strWriter = new StringWriter();

        if (cursor.moveToFirst()) {
            JsonWriter writer = new JsonWriter(strWriter);
            try {
                writer.beginObject();
                writer.name("media");
                writer.beginArray();

                final int idIndex = cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID);
                final int dataIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA);
                final int modifiedIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATE_MODIFIED);
                final int bucketNameIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME);
                final int bucketIDIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.BUCKET_ID);
                final int displayNameIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DISPLAY_NAME);

                do {
                    int id = cursor.getInt(idIndex);
                    String data = cursor.getString(dataIndex);
                    int dateModified = cursor.getInt(modifiedIndex);
                    String bucketDisplayName = cursor.getString(bucketNameIndex);
                    String bucketID = cursor.getString(bucketIDIndex);
                    String name = cursor.getString(displayNameIndex);
                    String folderPath = "";
                    if (name != null && data != null) {
                        folderPath = data.lastIndexOf(name) >= 0 ? data.substring(0, data.lastIndexOf(name)) : data;
                    }
                    if (!TextUtils.isEmpty(data) && !TextUtils.isEmpty(bucketDisplayName) && !TextUtils.isEmpty(bucketID) && !TextUtils.isEmpty(name) && !TextUtils.isEmpty(folderPath)) {
                        writer.beginObject();
                        writer.name("id").value(id);
                        writer.name("data").value("file:/" + data);
                        writer.name("dateModified").value(dateModified);
                        writer.name("folderName").value(bucketDisplayName);
                        writer.name("folderID").value(bucketID);
                        writer.name("folderPath").value(folderPath);
                        writer.endObject();
                        result.add(data);
                    }
                } while (cursor.moveToNext());
                writer.endArray();
                writer.endObject();
                writer.flush();
                writer.close();
            } catch (Exception e) {
                Log.d("Unity", "error get video:" + e.toString());
                e.printStackTrace();
            }
        }

        cursor.close();
        return strWriter.toString();
    }

    /**
     * Type 0 reads from the image thumbnail table, and any other value reads from the video table.
     * id is the MediaStore _ID. Returns null when no thumbnail exists. Otherwise it returns a 256
     * x 256 buffer of bare pixels in the bitmap's own format, with no header. For ARGB_8888 that
     * is 256 * 256 * 4 = 262,144 bytes.
     */
    public static byte[] getThumbnail(Context appContext, int id, int type) {
        // 1 = MINI_KIND: 512 x 384, or 384 x 512
        Bitmap bitmap;
        if (type == 0) {
            bitmap = MediaStore.Images.Thumbnails.getThumbnail(appContext.getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);
        } else {
            // The kind argument uses the Images class constant, whose value equals
            // Video.Thumbnails.MINI_KIND.
            bitmap = MediaStore.Video.Thumbnails.getThumbnail(appContext.getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);
        }
        if (bitmap == null) {
            return null;
        }

        // The crop draws onto a new 256 x 256 bitmap. The source bitmap can then be recycled, and
        // only the cropped copy is used after this point.
        Bitmap result = getScaleCenterCropBitmap(bitmap, 256, 256);
        if (result != null) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            bitmap = result;
        }

        //reverse vertical to fit the texture coordinates
        Matrix matrix = new Matrix();
        matrix.preScale(1f, -1f);
        // The 256 x 256 region must match the crop size above. createBitmap throws
        // IllegalArgumentException when the region is larger than the source, so changing one size
        // means changing the other.
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, 256, 256, matrix, false);
        bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        // The buffer is sized by getByteCount, so it holds exactly the bitmap's pixels. array()
        // returns the backing array itself, not a copy.
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        return buffer.array();

    }

    /**
     * On success Unity receives the id as a string, then reads the bytes with
     * getThumbnailFromCache(id). When no thumbnail exists it receives an empty string. If the same
     * id is requested again before a fetch, append replaces the waiting buffer.
     */
    public static void getThumbnailAsync(final Context appContext, final int id, final int type) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                byte[] thumbnail = getThumbnail(appContext, id, type);
                String returnString = "";
                if (thumbnail != null && thumbnail.length > 0) {
                    synchronized (thumbnailCache) {
                        thumbnailCache.append(id, thumbnail);
                    }
                    returnString = String.valueOf(id);
                }
                return returnString;
            }

            @Override
            protected void onPostExecute(final String message) {
                UnityPlayer.UnitySendMessage("MobileVRPlugin", "OnGetThumbnailAsync", message);
            }
        }.execute();
    }

    /**
     * Returns null when the id was never cached or was already taken. Otherwise it removes the
     * entry and returns a clone, so each thumbnail can be taken once.
     */
    public static byte[] getThumbnailFromCache(int id) {
        byte[] thumbnail = null;
        synchronized (thumbnailCache) {
            if (thumbnailCache.get(id) != null) {
                thumbnail = thumbnailCache.get(id).clone();
                thumbnailCache.delete(id);
            }
        }
        return thumbnail;
    }

    /**
     * Shrinks by a whole-number factor so the long edge ends up no larger than newLongEdge. For
     * example, a 3000 px edge with a limit of 1024 gives 3000 / 1024 ≈ 2.93, which rounds up to 3,
     * so the new edge is 1000. Returns null when no shrinking is needed. Otherwise it recycles bm,
     * so the caller must not use bm afterwards.
     */
    public static Bitmap getResizedBitmap(Bitmap bm, int newLongEdge) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        int oldLongEdge = width > height ? width : height;
        if (oldLongEdge > newLongEdge) {
            float scaleRate = (int) Math.ceil((float) oldLongEdge / (float) newLongEdge);
            Log.d("Unity", "scaleRate:" + scaleRate);
            Matrix matrix = new Matrix();
            matrix.postScale(1f / scaleRate, 1f / scaleRate);
            // "RECREATE" THE NEW BITMAP
            Bitmap resizedBitmap = Bitmap.createBitmap(
                    bm, 0, 0, width, height, matrix, false);
            bm.recycle();
            return resizedBitmap;
        }
        return null;
    }

    /**
     * The height comes before the width in the parameter list. For example, a 512 x 384 source and
     * a 256 x 256 target give xScale 0.5 and yScale about 0.667. The larger scale, 0.667, produces
     * a 341.3 x 256 image with left at about -42.7, so about 42.7 px are cut from each side. The
     * source is not recycled here.
     */
    public static Bitmap getScaleCenterCropBitmap(Bitmap source, int newHeight, int newWidth) {

        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        // Compute the scaling factors to fit the new height and width, respectively.
        // To cover the final image, the final scaling will be the bigger
        // of these two.
        float xScale = (float) newWidth / sourceWidth;
        float yScale = (float) newHeight / sourceHeight;
        float scale = Math.max(xScale, yScale);

        // Now get the size of the source bitmap when scaled
        float scaledWidth = scale * sourceWidth;
        float scaledHeight = scale * sourceHeight;

        // Let's find out the upper left coordinates if the scaled bitmap
        // should be centered in the new size give by the parameters
        float left = (newWidth - scaledWidth) / 2;
        float top = (newHeight - scaledHeight) / 2;

        // The target rectangle for the new, scaled version of the source bitmap
        RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);

        // Finally, we create a new bitmap of the specified size and draw our new,
        // scaled bitmap onto it.
        Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, source.getConfig());
        Canvas canvas = new Canvas(dest);
        canvas.drawBitmap(source, null, targetRect, null);

        return dest;

    }

    /**
     * Returns null when the file is missing or its size cannot be read. Returns an empty array
     * when the full decode fails. Otherwise it returns PNG bytes of the image, subsampled by a
     * power of two.
     */
    public static byte[] getOriginalPhoto(String path) {
        File image = new File(path);
        if (!image.exists()) {
            Log.w("Unity", "[getOriginalPhoto] file losts!");
            return null;
        }

        BitmapFactory.Options option = new BitmapFactory.Options();
        // In this bounds-only pass decodeFile returns no bitmap and only fills outWidth and
        // outHeight. It sets them to -1 when the file cannot be decoded, and the next check tests
        // for that.
        option.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image.getPath(), option);
        if (option.outWidth == -1 || option.outHeight == -1) {
            return null;
        }
        int longerEdge = (option.outHeight > option.outWidth) ? option.outHeight : option.outWidth;
        int maxSize = 1024;
        int divider = 0;
        // divider starts at 0, so images already within maxSize keep inSampleSize 1. Example: a
        // 4000 px long edge gives 4000, 2000 and then 1000, so divider is 2, inSampleSize is 4,
        // and the decoded long edge is about 1000. An 800 px image decodes at 800.
        while (longerEdge / Math.pow(2, divider) > maxSize)
            divider++;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = (int) Math.pow(2, divider);
        // RGB_565 uses half the memory of ARGB_8888 but has no alpha channel, so the PNG comes out
        // without transparency.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inJustDecodeBounds = false;
        Bitmap thumbnail = BitmapFactory.decodeFile(image.getPath(), options);

        byte[] photoData = new byte[0];
        if (thumbnail == null) {
            Log.w("Unity", "[getOriginalPhoto] decode image fails, null bitmap");
        } else {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            thumbnail.compress(Bitmap.CompressFormat.PNG, 100, stream);
            photoData = stream.toByteArray();
        }

        return photoData;
    }

    /**
     * Sends the id to Unity even when decoding failed or the file was missing. In those cases
     * nothing is cached, and getOriginalPhotoCache returns an empty array.
     */
    public static void getOriginalPhotoAsync(final int id, final String path) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {

                byte[] data = getOriginalPhoto(path);

                if (data != null && data.length > 0)
                    originalPhotoCache.append(id, data);

                return String.valueOf(id);
            }

            @Override
            protected void onPostExecute(final String message) {
                UnityPlayer.UnitySendMessage("MobileVRPlugin", "OnGetOriginalPhoto", message);
            }
        }.execute();

    }

    /**
     * Never returns null. Returns an empty array when nothing is waiting for this id, and deletes
     * the entry once it is read, so a repeated call also gets an empty array.
     */
    public static byte[] getOriginalPhotoCache(Context appContext, int id) {
        byte[] photo;
        if (originalPhotoCache.get(id) != null) {
            photo = originalPhotoCache.get(id).clone();
            originalPhotoCache.delete(id);
        } else
            photo = new byte[0];

        return photo;
    }

    /**
     * Returns the String.hashCode of the lowercased path as a decimal string, which can be
     * negative. Paths that differ only in letter case therefore get the same id. toLowerCase
     * without an argument uses the default locale.
     */
    public static String getBucketId(String path) {
        String pathLowercase = path.toLowerCase();
        return String.valueOf(pathLowercase.hashCode());
    }

    /**
     * Returns true when the hard-coded package name is installed. GET_ACTIVITIES only adds
     * activity details to the result, and the check depends solely on whether
     * NameNotFoundException is thrown.
     */
    public static boolean checkIsYoukuInstalled(Context appContext) {
        PackageManager packageManager = appContext.getPackageManager();
        try {
            packageManager.getPackageInfo("com.youku.vr.lite", PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Reads the video width and height from the file's metadata and returns nothing.
     * extractMetadata returns null when a key is absent, and Integer.valueOf then throws
     * NumberFormatException. setDataSource throws when the path cannot be opened.
     */
    public static void checkIsPanorama(String path) {
        // Create a MediaMetadataRetriever object
        MediaMetadataRetriever mRetriever = new MediaMetadataRetriever();

        try {
            // Set the data source path
            mRetriever.setDataSource(path);

            // Extract the width and height
            int mWidth = Integer.valueOf(mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)).intValue();

            int mHeight = Integer.valueOf(mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)).intValue();
        } finally {
            // Release the object at the end; newer SDKs declare that release can fail.
            try {
                // Sits in the finally block, so the retriever's native resources are released even
                // when reading or parsing throws.
                mRetriever.release();
            } catch (java.io.IOException e) {
                Log.w("Unity", "release failed", e);
            }
        }
    }
}

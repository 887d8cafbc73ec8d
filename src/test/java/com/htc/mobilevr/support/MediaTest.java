/*
 * Checks that the device's media listing and a photo's original picture reach Unity as messages. A
 * stub content provider, registered under the media store authority, answers every query with one
 * row: a video row when the URI contains "video" and a photo row otherwise. A real PNG is written
 * first so that the photo row points at a file that exists. The test drives AndroidHelper and
 * reads each answer from the messages UnityPlayer collects. The photo request comes second, so its
 * answer is message 1, after the listing's message 0.
 */
package com.htc.mobilevr.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.htc.vpc.testing.StoreStub;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device's photos and videos reach the launcher's scripts as JSON, and a photo as its picture. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    /** The device's media store, holding one photo and one video. */
    public static class DeviceMedia extends ContentProvider {
        /**
         * Path that the photo row reports. It is static because Robolectric builds the provider
         * itself, so the test must set it before the provider is registered.
         */
        static String photo;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Picks the row by the URI's text: a URI containing "video" gets id 8 and dive.mp4,
            // and any other URI gets id 7 and the photo path.
            boolean video = uri.toString().contains("video");
            // The cursor takes the caller's projection, and its six values fill those columns in
            // order. If the projection does not have exactly six columns, addRow throws.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {video ? 8 : 7, video ? "/sdcard/DCIM/Camera/dive.mp4" : photo, 1700000000,
                    "Camera", "cam-1", video ? "dive.mp4" : "reef.png"});
            return cursor;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void photosAndVideosAreListedAndAPhotoIsSentAsItsPicture() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File photo = new File(app.getFilesDir(), "reef.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Any decodable picture will do. A 64x48 PNG gives the cache a non-empty file to hand
            // back.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        DeviceMedia.photo = photo.getPath();
        // Queries to the media store authority now reach DeviceMedia, so the helper's listing sees
        // only the two stub rows.
        Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);

        AndroidHelper.getPhotoVideoFromDeviceAsync(app);
        // The listing is asynchronous, so the test polls until the helper has posted its first
        // message.
        StoreStub.await(() -> !UnityPlayer.getMessages().isEmpty());
        UnityPlayer.Message media = UnityPlayer.getMessages().get(0);
        assertEquals("OnGetPhotoVideoFromDeviceAsync", media.method);
        JSONObject found = new JSONObject(media.argument);
        // The "photo" field holds a JSON string, not an object, so it is parsed a second time to
        // reach its media array.
        JSONObject shot = new JSONObject(found.getString("photo")).getJSONArray("media").getJSONObject(0);
        assertEquals(7, shot.getInt("id"));
        // The expected folder is the directory part of the stub's photo path plus a trailing
        // slash, not the row's "Camera" column.
        assertEquals(app.getFilesDir().getPath() + "/", shot.getString("folderPath"));
        assertTrue(found.getString("video").contains("dive.mp4"));

        // Id 7 is the stub's photo row, and the path is the PNG written above.
        AndroidHelper.getOriginalPhotoAsync(7, photo.getPath());
        StoreStub.await(() -> UnityPlayer.getMessages().size() == 2);
        // The message carries only the photo id as text; the picture itself is read from the
        // cache.
        assertEquals("7", UnityPlayer.getMessages().get(1).argument);
        // The first read returns the picture's bytes, and the next read for the same id returns an
        // empty array, so the cache hands a picture over once.
        assertTrue(AndroidHelper.getOriginalPhotoCache(app, 7).length > 0);
        assertEquals(0, AndroidHelper.getOriginalPhotoCache(app, 7).length);
    }
}

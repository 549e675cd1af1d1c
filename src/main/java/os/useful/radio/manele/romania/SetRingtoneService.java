package os.useful.radio.manele.romania;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the item's audio (an asset under AUDIO_FOLDER, a file:// URI, or an http(s)
 * URL) to the shared Ringtones/Notifications/Alarms folder for RINGTONE_TYPE (1, 2, 4 as in
 * RingtoneManager), enters it in MediaStore as that kind and makes it the default sound of that
 * type. Answers RINGTONE_SET, or ERROR when the audio can't be read or written.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * Checked in order: asset, then public URL; anything else is read as a local file.
     */
    private InputStream open(AudioItem item, String audioFolder) throws IOException {
        String uri = item.uri;
        if (item.isAsset()) {
            // A null or empty folder leaves the asset name relative to the assets root.
            if (audioFolder != null && !"".equals(audioFolder)) {
                uri = audioFolder + "/" + uri;
            }
            return getAssets().open(uri);
        }
        if (item.hasPublicUrl()) {
            return NetworkUtils.openConnection(uri, "audio/*", null, 30000, 60000).getInputStream();
        }
        // A file: URI is reduced to its path; any other string is already taken as a path.
        if (uri.startsWith("file:")) {
            uri = Uri.parse(uri).getPath();
        }
        return new FileInputStream(uri);
    }

    /**
     * Closes target but not in; the caller's try-with-resources closes the input.
     */
    private static void copy(InputStream in, OutputStream target) throws IOException {
        try (OutputStream out = target) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("os.useful.radio.manele.romania.SetRingtoneService.AUDIO_ITEM");
        String audioFolder = intent.getStringExtra("os.useful.radio.manele.romania.SetRingtoneService.AUDIO_FOLDER");
        // Without the extra, the sound becomes the ringtone.
        int type = intent.getIntExtra("os.useful.radio.manele.romania.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless every step below completes; only IOException is caught here.
        String result = "ERROR";
        try (InputStream in = open(item, audioFolder)) {
            // Any type other than notification or alarm goes to the Ringtones folder.
            String folder = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // An asset's uri is a bare name, which guessFileName would turn into "downloadfile.bin".
            String name = item.isAsset() ? new File(item.uri).getName() : URLUtil.guessFileName(item.uri, null, null);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            ContentResolver resolver = getContentResolver();
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Since Android 10 the media store makes the file in the folder it is given; an
                // app may no longer name the path (_data) itself.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder + "/");
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // The row exists before any bytes are written; the media store opens the stream
                // for it.
                copy(in, resolver.openOutputStream(uri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(folder);
                // If the folder can't be made, the FileOutputStream below throws and the answer is
                // ERROR.
                dir.mkdirs();
                // A file of the same name in that folder is overwritten.
                File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                String path = file.getAbsolutePath();
                values.put(MediaStore.MediaColumns.DATA, path);
                // The table is chosen from the path, so the query and insert below use the
                // matching volume.
                Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
                // An entry already made for this file is updated instead of added again.
                try (Cursor cursor = resolver.query(table, new String[]{MediaStore.MediaColumns._ID},
                        MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null)) {
                    // A null cursor counts as no match, so a new row is inserted.
                    if (cursor != null && cursor.moveToFirst()) {
                        uri = ContentUris.withAppendedId(table, cursor.getLong(0));
                        resolver.update(uri, values, null, null);
                    } else {
                        uri = resolver.insert(table, values);
                    }
                }
            }
            // The default is set to the media store row's URI, not to the file path.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = "RINGTONE_SET";
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // The action is this class's name plus RINGTONE_SET or ERROR; receivers filter on it.
        Intent answer = new Intent("os.useful.radio.manele.romania.SetRingtoneService." + result);
        // Every intent category must be in a filter, so receivers must declare CATEGORY_DEFAULT.
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}

package os.useful.radio.manele.romania;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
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
 * Copies the item's audio (an asset under AUDIO_FOLDER, a file path or file:// URI, or an http(s)
 * URL) to the shared Ringtones/Notifications/Alarms folder for RINGTONE_TYPE (1, 2, 4 as in
 * RingtoneManager), enters it in MediaStore as that kind and makes it the default sound of that
 * type. Answers RINGTONE_SET, or ERROR when the audio can't be read or written.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    private InputStream open(AudioItem item, String audioFolder) throws IOException {
        String uri = item.uri;
        if (item.isAsset()) {
            if (audioFolder != null && !"".equals(audioFolder)) {
                uri = audioFolder + "/" + uri;
            }
            return getAssets().open(uri);
        }
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            return NetworkUtils.openConnection(uri, "audio/*", null, 30000, 60000).getInputStream();
        }
        if (uri.startsWith("file:")) {
            uri = Uri.parse(uri).getPath();
        }
        return new FileInputStream(uri);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("os.useful.radio.manele.romania.SetRingtoneService.AUDIO_ITEM");
        String audioFolder = intent.getStringExtra("os.useful.radio.manele.romania.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("os.useful.radio.manele.romania.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "ERROR";
        try {
            String folder = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(folder);
            dir.mkdirs();
            File file = new File(dir, URLUtil.guessFileName(item.uri, null, null));
            try (InputStream in = open(item, audioFolder); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }

            String path = file.getAbsolutePath();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            ContentResolver resolver = getContentResolver();
            Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
            Uri uri;
            // An entry already made for this file is updated instead of added again.
            try (Cursor cursor = resolver.query(table, new String[]{MediaStore.MediaColumns._ID},
                    MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    uri = ContentUris.withAppendedId(table, cursor.getLong(0));
                    resolver.update(uri, values, null, null);
                } else {
                    uri = resolver.insert(table, values);
                }
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = "RINGTONE_SET";
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        Intent answer = new Intent("os.useful.radio.manele.romania.SetRingtoneService." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}

/*
 * Starts the ringtone service with an audio file and a sound type, the way the radio screen does,
 * and takes the local broadcast it answers with. For each type it then checks through
 * `RingtoneManager` and `MediaStore` that the new default sound holds the same bytes, in that
 * type's folder, with only that type's flag set. A file that does not exist must answer ERROR,
 * leave the alarm default unset and add no media entry.
 */
package os.useful.radio.manele.romania;

import static org.junit.Assert.*;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SetRingtoneService as the radio screen starts it, answered by its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Prefix of the service's extras and its answer broadcasts.
     */
    private static final String S = "os.useful.radio.manele.romania.SetRingtoneService.";
    private final AppHost host = new AppHost();
    private final ContentResolver resolver = host.app.getContentResolver();

    @Test
    public void makesTheCopiedFileTheDefaultSoundOfEachType() throws Exception {
        File tone = File.createTempFile("tone", ".mp3");
        tone.deleteOnExit();
        // Arbitrary bytes used as the tone's content; they only need to read back unchanged.
        byte[] audio = {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, (byte) 0xC4, 1, 2, 3};
        Files.write(tone.toPath(), audio);
        // Indexed by the type constant: `TYPE_RINGTONE` is 1, `TYPE_NOTIFICATION` 2 and
        // `TYPE_ALARM` 4, so indexes 0 and 3 are never read.
        String[] folders = {null, "Ringtones/", "Notifications/", null, "Alarms/"};
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertEquals(S + "RINGTONE_SET", setAs(Uri.fromFile(tone).toString(), type));
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
            // Reading the new default back must give the original bytes, so the content was copied
            // into the media entry.
            try (InputStream in = resolver.openInputStream(sound)) {
                assertArrayEquals(audio, in.readAllBytes());
            }
            try (Cursor c = resolver.query(sound, new String[]{MediaStore.MediaColumns.RELATIVE_PATH,
                    MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                    MediaStore.Audio.AudioColumns.IS_ALARM}, null, null, null)) {
                assertTrue(c.moveToFirst());
                assertEquals(folders[type], c.getString(0));
                // Only the flag for the current type is set. For type 2 that gives IS_RINGTONE 0,
                // IS_NOTIFICATION 1 and IS_ALARM 0.
                assertEquals(type + " flags", type == 1 ? 1 : 0, c.getInt(1));
                assertEquals(type + " flags", type == 2 ? 1 : 0, c.getInt(2));
                assertEquals(type + " flags", type == 4 ? 1 : 0, c.getInt(3));
            }
        }
        // Ringtone and alarm end up with different URIs, so each type points at its own media
        // entry rather than sharing one.
        assertNotEquals(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE),
                RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aMissingFileAnswersError() throws Exception {
        File dir = Files.createTempDirectory("tones").toFile();
        dir.deleteOnExit();
        File missing = new File(dir, "missing.mp3");
        assertEquals(S + "ERROR", setAs(Uri.fromFile(missing).toString(), RingtoneManager.TYPE_ALARM));
        // After the error, no alarm default has been set and the external audio table holds no
        // rows.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        try (Cursor c = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    /** Starts the service as setRingtoneFromTrack does and returns the broadcast it answers with. */
    private String setAs(String uri, int type) {
        List<String> answers = new ArrayList<>();
        IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
        filter.addAction(S + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction());
            }
        };
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
        host.app.startService(new Intent(host.app, SetRingtoneService.class)
                .putExtra(S + "AUDIO_ITEM", new AudioItem(uri, "Tone", null, AudioItem.Type.FILE))
                .putExtra(S + "AUDIO_FOLDER", (String) null)
                .putExtra(S + "RINGTONE_TYPE", type));
        host.pumpUntil(() -> !answers.isEmpty(), 10_000);
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        return answers.get(0);
    }
}

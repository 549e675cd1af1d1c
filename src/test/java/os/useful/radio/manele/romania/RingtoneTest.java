package os.useful.radio.manele.romania;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    @Test
    public void explore() throws Exception {
        AppHost host = new AppHost();
        List<String> got = new ArrayList<>();
        IntentFilter f = new IntentFilter("os.useful.radio.manele.romania.SetRingtoneService.RINGTONE_SET");
        f.addAction("os.useful.radio.manele.romania.SetRingtoneService.ERROR");
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { got.add(i.getAction()); }
        }, f);
        File src = File.createTempFile("tone", ".mp3");
        Files.write(src.toPath(), new byte[]{1, 2, 3});
        AudioItem item = new AudioItem(src.getPath(), "Tone", null, AudioItem.Type.FILE);
        Intent intent = new Intent(host.app, SetRingtoneService.class);
        intent.putExtra("os.useful.radio.manele.romania.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("os.useful.radio.manele.romania.SetRingtoneService.AUDIO_FOLDER", "");
        intent.putExtra("os.useful.radio.manele.romania.SetRingtoneService.RINGTONE_TYPE", 2);
        host.app.startService(intent);
        host.pumpUntil(() -> !got.isEmpty(), 5000);
        System.out.println(got + " " + RingtoneManager.getActualDefaultRingtoneUri(host.app, 2));
    }
}

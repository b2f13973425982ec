/*
 * Tests voice recording through the bridge, and Recorder's own start and countdown, on a screen
 * started afresh for each test. The media recorder is shadowed, and each recorded file ends up
 * holding ShadowRecordingMediaRecorder.AUDIO. Recorder's private media recorder is read by
 * reflection to check the limit set and whether recording has ended. Files live in the voice
 * folder under the cache directory, and reads and deletes outside it are refused.
 */
package com.zentanix.wuzhangai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;
import android.util.Base64;

import com.zentanix.wuzhangai.phone.sound.Recorder;
import com.zentanix.wuzhangai.webview.WebViewInterface;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.lang.reflect.Field;

/** Voice recording through the bridge and Recorder's own start and countdown. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowQbSdk.class, ShadowRecordingMediaRecorder.class})
public class RecorderTest {
    MainActivity main;
    WebViewInterface bridge;

    @Before
    public void start() throws Exception {
        main = AppRunner.start();
        bridge = AppRunner.bridge(main.webViewManager.getCurWebViewInfo());
    }

    static ShadowMediaRecorder recording(Recorder recorder) throws Exception {
        Field field = Recorder.class.getDeclaredField("mMediaRecorder");
        field.setAccessible(true);
        // Null means no recording is in progress.
        return field.get(recorder) == null ? null : shadowOf((MediaRecorder) field.get(recorder));
    }

    @Test
    public void recordOneVoiceThenReadAndDeleteIt() throws Exception {
        // The bridge takes seconds, so 10 becomes a 10000 ms limit; a second start while recording
        // is refused.
        assertTrue(bridge.startVoiceRecord(10));
        assertEquals(10000, recording(main.recorder).getMaxDuration());
        assertFalse(bridge.startVoiceRecord(10));

        // stop returns JSON with path, size, mime and durationMs; a second stop returns null.
        JSONObject voice = new JSONObject(bridge.stopVoiceRecord());
        String path = voice.getString("path");
        assertEquals(new File(main.getCacheDir(), "voice").getPath(), new File(path).getParent());
        assertEquals(ShadowRecordingMediaRecorder.AUDIO.length, voice.getLong("size"));
        assertEquals("audio/mp4", voice.getString("mime"));
        assertTrue(voice.getLong("durationMs") >= 0);
        assertNull(bridge.stopVoiceRecord());

        // The text is Base64 without line breaks, which decodes back to the recorded bytes.
        assertArrayEquals(ShadowRecordingMediaRecorder.AUDIO, Base64.decode(bridge.readVoiceBase64(path), Base64.NO_WRAP));
        assertTrue(bridge.deleteVoiceFile(path));
        assertFalse(new File(path).exists());
        // A delete succeeds once and then returns false.
        assertFalse(bridge.deleteVoiceFile(path));
    }

    @Test
    public void defaultLimitCancelAndOldStartStop() throws Exception {
        assertTrue(bridge.startVoiceRecord(0));
        // A limit of 0 falls back to 5000 ms, and cancel leaves no file behind.
        assertEquals(5000, recording(main.recorder).getMaxDuration());
        bridge.cancelVoiceRecord();
        assertEquals(0, new File(main.getCacheDir(), "voice").list().length);

        bridge.startRecord();
        // The older startRecord uses a 60000 ms limit, and stopRecord returns a plain path.
        assertEquals(60000, recording(main.recorder).getMaxDuration());
        assertTrue(new File(bridge.stopRecord()).isFile());
    }

    @Test
    public void pathsOutsideTheVoiceFolderAreRefused() throws Exception {
        File outside = new File(main.getCacheDir(), "secret.txt");
        assertTrue(outside.createNewFile());
        // This path begins inside the voice folder but climbs out with "..", and it is refused
        // like a plain outside path.
        String sneaky = new File(main.getCacheDir(), "voice/../secret.txt").getPath();
        assertNull(bridge.readVoiceBase64(outside.getPath()));
        assertNull(bridge.readVoiceBase64(sneaky));
        assertFalse(bridge.deleteVoiceFile(sneaky));
        // The voice folder itself cannot be deleted.
        assertFalse(bridge.deleteVoiceFile(new File(main.getCacheDir(), "voice").getPath()));
        assertTrue(outside.exists());
    }

    @Test
    public void initCleansDayOldFiles() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "voice");
        File old = new File(dir, "voice_old.m4a");
        File fresh = new File(dir, "voice_new.m4a");
        assertTrue(old.createNewFile() && fresh.createNewFile());
        // Set 25 hours back, past a day, so init removes it and keeps the fresh file.
        old.setLastModified(System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        new Recorder().init(RuntimeEnvironment.getApplication());
        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }

    @Test
    public void runStopsTheRecordingAfterItsCountdown() throws Exception {
        // startVoice takes milliseconds; calling run as the countdown would releases the recorder
        // and keeps the one file.
        assertTrue(main.recorder.startVoice(1000));
        main.recorder.run();
        assertNull(recording(main.recorder));
        assertEquals(1, new File(main.getCacheDir(), "voice").list().length);
    }
}

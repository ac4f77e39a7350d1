/*
 * Tests RecordAudio under Robolectric. Each test loads the module through Example and feeds it the
 * same synthetic 8000-byte microphone input. record grants both permissions, rewinds the input,
 * starts the module with JSON options and returns the config the recorder will use. finish waits
 * until the input is used up, gives any .wav or .mp3 file a 2.5 s duration, then stops and waits
 * for FINISH. Page and stop payloads are collected as JSON strings and compared against exact
 * expected texts, so field order and values matter.
 */
package com.quanovex.uni_recordaudio;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import com.alibaba.fastjson.JSON;
import com.taobao.weex.bridge.JSCallback;
import com.zlw.main.recorderlib.RecordManager;
import com.zlw.main.recorderlib.recorder.RecordConfig;
import com.zlw.main.recorderlib.recorder.RecordHelper.RecordState;

import net.garlenix.www.Example;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordAudioTest {
    /**
     * 8000 bytes are 4000 16-bit samples, a quarter of a second at 16000 Hz mono (32000 B/s).
     */
    private final byte[] mic = new byte[8000];
    private final Example host = new Example();
    private final List<Object> page = Collections.synchronizedList(new ArrayList<>());
    private final List<Object> stops = new ArrayList<>();
    private Activity activity;
    private RecordAudio module;

    @Before
    public void setUp() throws Exception {
        // Only the high byte of each little-endian 16-bit sample is set, so samples peak near 40 ×
        // 256 = 10240, and each low byte stays 0.
        for (int i = 0; i < mic.length; i += 2) {
            mic[i + 1] = (byte) (40 * Math.sin(i / 10.0));
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = Example.load(activity);
        // From here on, every AudioRecord the recorder builds plays the input in real time.
        host.feed(mic);
    }

    private static JSCallback into(List<Object> list) {
        return Example.callback(list::add);
    }

    private RecordConfig record(String options) {
        // With both permissions already granted, start records at once instead of asking for them.
        shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO, WRITE_EXTERNAL_STORAGE);
        host.delivered.set(0);
        module.start(JSON.parseObject(options), into(page));
        // The stub hands back its current config object, so this shows what start set up.
        return RecordManager.getInstance().getRecordConfig();
    }

    /** Stops once the microphone's input is used up, so the file is there; a .wav or .mp3 reads as 2.5 s long. */
    private File finish() {
        // Waiting for the whole input to be consumed makes the file hold all of it.
        Example.waitFor(() -> host.delivered.get() == mic.length, 5000);
        // Files compare by path, and the recorder names them record_yyyyMMdd_HHmmss_SSS, so the
        // newest file sorts last.
        File file = Collections.max(Arrays.asList(new File(RecordManager.getInstance().getRecordConfig().getRecordDir()).listFiles()));
        if (!file.getName().endsWith(".pcm")) {
            ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2500");
        }
        module.stop(into(stops));
        Example.waitFor(() -> RecordManager.getInstance().getState() == RecordState.FINISH, 5000);
        return file;
    }

    @Test
    public void startRecordsTheMicrophoneIntoAWavThatStopReports() throws Exception {
        // 16 kHz mono 16-bit: the 8000 input bytes follow the 44-byte RIFF header unchanged. 8044
        // is that total. The level 77 is 20·log10 of the samples' RMS, about 10240 / √2 ≈ 7240.
        // The reported duration 2 comes from the 2500 ms set by finish.
        record("{\"format\":\"wav\",\"rate\":\"16000\",\"channel\":1}");
        File file = finish();
        byte[] bytes = Files.readAllBytes(file.toPath());
        assertEquals("RIFF", new String(bytes, 0, 4, "US-ASCII"));
        assertArrayEquals(mic, Arrays.copyOfRange(bytes, 44, bytes.length));
        assertTrue(page.contains("{\"msg\":\"录音中\",\"code\":0,\"soundSize\":77}"));
        assertEquals(Arrays.asList("{\"msg\":\"录音结束\",\"duration\":2,\"code\":0,\"fileSize\":8044,\"filePath\":\"" + file + "\"}"), stops);
    }

    @Test
    public void optionsChooseFormatRateEncodingAndChannelsOfTheFile() throws Exception {
        // Each case gives options, then the expected format, rate, encoding and channel mask. An
        // encode of 8 gives ENCODING_PCM_8BIT (3); a missing one gives ENCODING_PCM_16BIT (2).
        // Channel 1 gives CHANNEL_IN_MONO (16); channel 2 or none gives CHANNEL_IN_STEREO (12).
        // Rate "8" becomes 8000 and "44" becomes 44100. With no format the file is WAV at 16000
        // Hz.
        String[][] cases = {
                {"{\"format\":\"MP3\",\"rate\":\"8\",\"encode\":8,\"channel\":1}", "MP3 8000 3 16"},
                {"{\"format\":\"pcm\",\"rate\":\"44\"}", "PCM 44100 2 12"},
                {"{\"encode\":16,\"channel\":2}", "WAV 16000 2 12"},
        };
        List<byte[]> files = new ArrayList<>();
        for (String[] c : cases) {
            RecordConfig config = record(c[0]);
            assertEquals(c[1], config.getFormat() + " " + config.getSampleRate() + " " + config.getEncodingConfig() + " " + config.getChannelConfig());
            files.add(Files.readAllBytes(finish().toPath()));
        }
        // The encoded MP3 starts with the 0xff byte of a frame's sync word.
        assertEquals((byte) 0xff, files.get(0)[0]);
        // A .pcm file is the input as it came, with no header, whatever rate and channels were
        // chosen.
        assertArrayEquals(mic, files.get(1));
        assertEquals("RIFF", new String(files.get(2), 0, 4, "US-ASCII"));
        assertEquals(3, stops.size());
    }

    @Test
    public void permissionsAreAskedForAndTheAnswerStartsOrRefuses() {
        String[] both = {RECORD_AUDIO, WRITE_EXTERNAL_STORAGE};
        // Nothing is granted here, so start shows a refusal toast and asks for both permissions
        // with request code 1006.
        module.start(JSON.parseObject("{\"format\":\"pcm\"}"), into(page));
        assertEquals("录音权限拒绝", ShadowToast.getTextOfLatestToast());
        assertEquals(1006, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(both, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // An empty result array shows no new toast.
        module.onRequestPermissionsResult(1006, both, new int[0]);
        assertEquals(1, ShadowToast.shownToastCount());
        // One denial among the results (0 granted, -1 denied) shows a toast and does not start
        // recording.
        module.onRequestPermissionsResult(1006, both, new int[] {0, -1});
        assertEquals("需要开启权限麦克风权限-才可以正常使用", ShadowToast.getTextOfLatestToast());
        assertTrue(RecordManager.getInstance().getState() != RecordState.RECORDING);
        // All results granted starts the recording, although the shadow application still holds no
        // grant.
        module.onRequestPermissionsResult(1006, both, new int[] {0, 0});
        assertEquals(RecordState.RECORDING, RecordManager.getInstance().getState());
        assertTrue(finish().getName().endsWith(".pcm"));
    }

    @Test
    public void aFailingMicrophoneIsReportedAndBelowAndroid6ItIsCheckedFirst() {
        // Every read now returns -3. The stub recorder ends on that error and goes back to IDLE,
        // and the page gets code -2 with the recorder's message as its only payload.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                return -3;
            }
        });
        record("{\"format\":\"wav\"}");
        Example.waitFor(() -> !page.isEmpty(), 5000);
        assertEquals(Arrays.asList("{\"msg\":\"录音出错~\",\"code\":-2,\"errorMsg\":\"the microphone answered -3\"}"), page);
        // Pretends to be on Android 5.1. The microphone check now reads from the failing source
        // before recording, so start only shows a toast and the recorder stays IDLE.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            module.start(JSON.parseObject("{\"format\":\"wav\"}"), into(page));
            assertTrue(ShadowToast.showedToast("请到设置-应用权限管理中开启应用:麦克风权限，才可正常使用"));
            assertEquals(RecordState.IDLE, RecordManager.getInstance().getState());
            // Restores the working input. delivered is still 0, because the failing reads never
            // moved it, so finish sees the whole input.
            host.feed(mic);
            module.start(JSON.parseObject("{\"format\":\"wav\"}"), into(page));
            assertEquals(RecordState.RECORDING, RecordManager.getInstance().getState());
            finish();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void pauseAndResumeActOnlyInTheirStates() {
        // Only the first pause after start and the first resume after it reach the page. The pause
        // before start, the resume while already recording and the repeated calls add nothing.
        module.pause();
        record("{\"format\":\"wav\"}");
        module.resume();
        module.pause();
        module.pause();
        module.resume();
        module.resume();
        assertEquals(Arrays.asList("{\"msg\":\"暂停中\",\"code\":1}", "{\"msg\":\"录音中\",\"code\":0,\"soundSize\":0}"), page);
        finish();
    }

    @Test
    public void timeTicksWhileRecordingHoldWhilePausedAndComeBackAfterAStopWhilePaused() {
        List<Object> ticks = Collections.synchronizedList(new ArrayList<>());
        module.updateTime(into(ticks));
        record("{\"format\":\"pcm\"}");
        // Ticks arrive about once a second starting at "0"; two ticks mean about one second has
        // passed.
        Example.waitFor(() -> ticks.size() == 2, 5000);
        module.pause();
        // No tick arrives during 1.5 s of pause, so the count holds at "1".
        Example.waitFor(() -> false, 1500);
        assertEquals(Arrays.asList("0", "1"), ticks);
        module.resume();
        Example.waitFor(() -> ticks.size() == 3, 5000);
        // Stops while paused. A fresh updateTime and recording then tick from "0" again.
        module.pause();
        finish();
        module.updateTime(into(ticks));
        record("{\"format\":\"pcm\"}");
        Example.waitFor(() -> ticks.size() == 4, 3000);
        assertEquals(Arrays.asList("0", "1", "2", "0"), ticks);
        finish();
    }

    @Test
    public void setStreamVolumeSetsTheMusicStream() {
        module.setStreamVolume(7);
        assertEquals(7, ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void deleteCacheClearsThePlainFilesOfTheLastStartsFolder() throws Exception {
        File saveDir = Files.createTempDirectory("save").toFile();
        // With a saveDir, files go into its RecordAudio subfolder.
        record("{\"format\":\"pcm\",\"saveDir\":\"" + saveDir + "\"}");
        File file = finish();
        File kept = new File(saveDir, "RecordAudio/sub/kept");
        // Adds a subfolder holding a file next to the recording, to show that deleteCache removes
        // only the folder's plain files.
        assertTrue(kept.getParentFile().mkdir() && kept.createNewFile());
        module.deleteCache();
        Example.waitFor(() -> !file.exists(), 3000);
        assertEquals(Arrays.asList(kept.getParentFile()), Arrays.asList(file.getParentFile().listFiles()));
        assertTrue(kept.exists());

        // Without a saveDir, files go to RecordAudio under the external cache folder, and
        // deleteCache now empties that folder, the one of the last start.
        record("{\"format\":\"pcm\"}");
        File cached = finish();
        assertEquals(new File(activity.getExternalCacheDir(), "RecordAudio"), cached.getParentFile());
        module.deleteCache();
        Example.waitFor(() -> !cached.exists(), 3000);
        assertEquals(0, cached.getParentFile().list().length);
    }
}

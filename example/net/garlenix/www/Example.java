/*
 * Drives the recording module through one whole session under Robolectric, the way a host page
 * would, and prints every payload and toast it produces. load builds the module from the first
 * plugin entry of the dcloud_uniplugins.json asset. feed makes the shadowed microphone play a PCM
 * file in real time. run reads its settings from system properties: "mic" (required), then
 * "options", "grant", "volume" and "clear". Robolectric runs main-looper posts only when the
 * looper is idled, so any wait for the recorder's main-thread callbacks must go through waitFor.
 * RecordAudioTest reuses load, feed, callback, waitFor and the delivered counter.
 */
package net.garlenix.www;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quanovex.uni_recordaudio.RecordAudio;
import com.taobao.weex.WXEnvironment;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.zlw.main.recorderlib.RecordManager;
import com.zlw.main.recorderlib.recorder.RecordHelper.RecordState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** The uni-app host's part, driving the module as a page would; the README tells its options. */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Counts the input bytes handed to the recorder so far and is also the read offset into the
     * input. It never exceeds the input's length. RecordAudioTest sets it back to 0 before each
     * recording so that the same input plays again.
     */
    public final AtomicInteger delivered = new AtomicInteger();
    /**
     * Set on the recorder's thread when each AudioRecord is built, and read on the test thread
     * when the file's duration is computed, hence volatile.
     */
    private volatile int byteRate;
    /**
     * Toasts already printed; printToasts prints only when Robolectric's count has grown past
     * this.
     */
    private int toastsShown;

    /** Creates the module that dcloud_uniplugins.json registers, for a page of the activity. */
    public static RecordAudio load(Activity activity) throws Exception {
        // The WXEnvironment stub's getApplication returns this field, so after this line it gives
        // the activity's application.
        WXEnvironment.sApplication = activity.getApplication();
        // Parses the asset as UTF-8 JSON and takes plugins[0] of nativePlugins[0], so only the
        // first plugin listed is ever loaded.
        JSONObject entry = JSON.parseObject(new String(activity.getAssets().open("dcloud_uniplugins.json").readAllBytes(), "UTF-8"))
                .getJSONArray("nativePlugins").getJSONObject(0).getJSONArray("plugins").getJSONObject(0);
        // Instantiates the class named under "class" through its no-argument constructor; a class
        // that is not a RecordAudio fails here with ClassCastException.
        RecordAudio module = (RecordAudio) Class.forName(entry.getString("class")).getDeclaredConstructor().newInstance();
        // The page instance wraps the activity, which is the context the module gets from it.
        module.mWXSDKInstance = new WXSDKInstance(activity);
        return module;
    }

    /** Feeds the microphone from raw PCM at the recording's byte rate; then it gives nothing more. */
    public void feed(byte[] mic) {
        // Robolectric calls the provider once for each new AudioRecord, so the byte rate follows
        // each recording's own settings. Example: 16000 Hz, mono, 16-bit gives 16000 × 1 × 2 =
        // 32000 bytes per second.
        ShadowAudioRecord.setSourceProvider(record -> {
            byteRate = record.getSampleRate() * record.getChannelCount() * (record.getAudioFormat() == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2);
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                    // Copies at most what is left of the input. Once the input is used up, n is 0
                    // and every later read returns 0 bytes, so the recorder keeps running but
                    // writes nothing.
                    int n = Math.min(size, mic.length - delivered.get());
                    System.arraycopy(mic, delivered.get(), data, offset, n);
                    delivered.addAndGet(n);
                    // Sleeps as long as the bytes would take to play, so the input plays in real
                    // time; 3200 bytes at 32000 B/s sleeps 100 ms. The 10 ms floor stops empty
                    // reads from spinning. parkNanos takes nanoseconds, hence the multiplication
                    // by 1000000.
                    LockSupport.parkNanos(Math.max(10, n * 1000L / byteRate) * 1000000);
                    return n;
                }
            };
        });
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecordAudio module = load(activity);
        byte[] mic = Files.readAllBytes(Paths.get(System.getProperty("mic")));
        feed(mic);

        module.updateTime(callback("time"));
        // The "options" property is the JSON a page passes to start; it defaults to {}.
        module.start(JSON.parseObject(System.getProperty("options", "{}")), callback("start"));
        printToasts();
        // Robolectric keeps the last permission request the activity made. Null means that start
        // asked for none.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            System.out.println("permission request " + request.requestCode + " " + Arrays.toString(request.requestedPermissions));
            boolean grant = Boolean.parseBoolean(System.getProperty("grant", "true"));
            System.out.println("permission " + (grant ? "granted" : "denied"));
            // One result per requested permission, either all granted or all denied, as the
            // "grant" property says.
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (grant) {
                // Grants the permissions in the shadow application as well, so later permission
                // checks see them; the results array alone changes nothing the package manager
                // reports.
                shadowOf(app).grantPermissions(request.requestedPermissions);
            }
            module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            printToasts();
            if (!grant) {
                // After a refusal nothing was recorded, so the session ends here.
                return;
            }
        }
        // Read after start, because start chooses the folder that the recorder writes to.
        File dir = new File(RecordManager.getInstance().getRecordConfig().getRecordDir());

        // Plays half the input, pauses for 1.5 s while the looper keeps delivering callbacks, then
        // resumes until the whole input is consumed. While paused the stub recorder does not read,
        // so delivered stays put.
        waitFor(() -> delivered.get() >= mic.length / 2, 60000);
        module.pause();
        waitFor(() -> false, 1500);
        module.resume();
        waitFor(() -> delivered.get() >= mic.length, 60000);
        // What a phone would read from the new file's header: the input's length.
        File file = Collections.max(Arrays.asList(dir.listFiles()), Comparator.comparing(File::lastModified));
        if (file.getName().endsWith(".wav") || file.getName().endsWith(".mp3")) {
            // Duration in milliseconds is bytes × 1000 / byte rate: 64000 bytes at 32000 B/s gives
            // "2000". A .pcm file gets no metadata.
            ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(delivered.get() * 1000L / byteRate));
        }
        module.stop(callback("stop"));
        // The stub's stop returns only after its worker has ended, but the stop callback waits in
        // the main looper; the final idle inside waitFor delivers it.
        waitFor(() -> RecordManager.getInstance().getState() == RecordState.FINISH, 60000);

        if (System.getProperty("volume") != null) {
            module.setStreamVolume(Integer.parseInt(System.getProperty("volume")));
            System.out.println("volume " + ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
        }
        printFiles(dir);
        // Boolean.getBoolean is true only when the "clear" property is the text "true". Then
        // deleteCache runs and the loop waits up to 3 s for the folder to hold no plain files;
        // subfolders may remain.
        if (Boolean.getBoolean("clear")) {
            module.deleteCache();
            waitFor(() -> Arrays.stream(dir.listFiles()).noneMatch(File::isFile), 3000);
            System.out.println("deleteCache");
            printFiles(dir);
        }
    }

    /** A page's callback: each payload goes, as JSON, to the page. */
    public static JSCallback callback(Consumer<String> page) {
        // Both one-shot and keep-alive payloads go through invoke, so every payload reaches the
        // page once, as fastjson's serialization of the object.
        return new JSCallback() {
            @Override
            public void invoke(Object data) {
                page.accept(JSON.toJSONString(data));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                invoke(data);
            }
        };
    }

    /**
     * Prints each payload after a label, for example "stop {...}".
     */
    private static JSCallback callback(String name) {
        return callback(json -> System.out.println(name + " " + json));
    }

    private void printToasts() {
        // If several toasts appeared since the last call, only the latest one's text is printed.
        if (toastsShown < ShadowToast.shownToastCount()) {
            toastsShown = ShadowToast.shownToastCount();
            System.out.println("toast " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void printFiles(File dir) {
        // Entries print in path order, each with its byte size if it is a file, or "folder"
        // otherwise.
        Arrays.stream(dir.listFiles()).sorted().forEach(f -> System.out.println((f.isFile() ? "file " + f.length() : "folder") + " " + f));
    }

    /** Runs the main thread's messages until the condition holds or the time is up. */
    public static void waitFor(BooleanSupplier condition, long millis) {
        // Polls every 10 ms and idles the main looper on each pass so that posted callbacks run.
        // When time runs out it returns silently, so callers assert afterwards. With a condition
        // that is always false it is a plain delay that keeps the looper running.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(10000000);
        }
        // One last idle runs anything that was posted after the final check of the condition.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

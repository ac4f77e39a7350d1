/*
 * Exposes audio recording to a Weex JavaScript page through a RecordManager recorder. start checks
 * permissions, then configures the recorder once from the options object and begins recording;
 * pause, resume and stop then drive the recorder's state. Listeners attached at configuration send
 * sound levels and errors to the kept startCallback, and the finished file to stopCallback. A
 * repeating timer task reports elapsed seconds to the callback given by updateTime. stop clears
 * recordManager, so the next start reads all options again.
 */
package com.quanovex.uni_recordaudio;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXEnvironment;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.zlw.main.recorderlib.RecordManager;
import com.zlw.main.recorderlib.recorder.RecordConfig;
import com.zlw.main.recorderlib.recorder.RecordHelper;
import com.zlw.main.recorderlib.recorder.listener.RecordFftDataListener;
import com.zlw.main.recorderlib.recorder.listener.RecordResultListener;
import com.zlw.main.recorderlib.recorder.listener.RecordSoundSizeListener;
import com.zlw.main.recorderlib.recorder.listener.RecordStateListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RecordAudio extends WXModule {
    private String TAG = "RecordAudio";
    private JSCallback startCallback;
    private JSCallback stopCallback;
    private JSCallback timeCallback;
    /**
     * The currently scheduled per-second tick, set by startTime and cancelled by pauseTime.
     */
    private TimerTask task;
    /**
     * isstart gates sound-size reports; pause and stop set it false so levels are sent only while
     * recording is live.
     */
    private boolean isstart = false;
    private boolean ispause = false;
    private boolean isresume = false;
    private boolean isstop = false;
    /**
     * Seconds passed to timeCallback; reset to 0 by recordManager() and again when a result file
     * arrives.
     */
    private int times = 0;
    /**
     * One Timer serves every tick task for the module's whole life.
     */
    private Timer timer = new Timer();
    /**
     * Set while a deleteCache thread runs so a second call returns at once instead of starting
     * another deletion.
     */
    private boolean isdelete = false;
    private JSONObject startData;
    /**
     * Static, so it is shared across module instances: the absolute custom save folder, or an
     * empty string when the cache folder is used, which tells deleteCache to use the cache path.
     */
    private static String saveDirStr;

    @JSMethod(uiThread = false)
    public void start(JSONObject startData, JSCallback startCallback) {
        boolean checkAudioPermission = checkAudioPermission();
        // Options and callback are stored before the permission check returns, so
        // onRequestPermissionsResult can configure and start with them after the user grants
        // access.
        this.startData = startData;
        this.startCallback = startCallback;
        if (!checkAudioPermission) {
            //权限被拒绝
            Toast.makeText(mWXSDKInstance.getContext(), "录音权限拒绝", Toast.LENGTH_SHORT).show();
            // On refusal, startCallback is not invoked; the page only sees the toast.
            return;
        }
        recordManager(startData);
    }

    private MediaRecorder mRecorder;
    private RecordManager recordManager;

    /**
     * Configures only while recordManager is null, so options passed to start while a recorder is
     * still held are ignored; the flags and counter reset and start() runs on every call.
     */
    private void recordManager(JSONObject startData) {
        if (recordManager == null) {
            recordManager = RecordManager.getInstance();
            recordManager.init(WXEnvironment.getApplication(), false);
            // Case-insensitive match; any other value, including a missing one, selects WAV.
            String format = startData.getString("format");
            if ("mp3".equalsIgnoreCase(format)) {
                recordManager.changeFormat(RecordConfig.RecordFormat.MP3);
            } else if ("pcm".equalsIgnoreCase(format)) {
                recordManager.changeFormat(RecordConfig.RecordFormat.PCM);
            } else {
                recordManager.changeFormat(RecordConfig.RecordFormat.WAV);
            }
            // Both short and full forms are accepted: "8" or "8000" gives 8000 Hz, "44" or "44100"
            // gives 44100 Hz, and anything else, such as "22050" or a missing value turned into
            // "0", gives 16000 Hz. A non-numeric string makes parseInt throw.
            String rate = startData.getString("rate");
            if (rate == null) {
                rate = "0";
            }
            if (Integer.parseInt(rate) == 8000 || Integer.parseInt(rate) == 8) {
                recordManager.changeRecordConfig(recordManager.getRecordConfig().setSampleRate(8000));
            } else if (Integer.parseInt(rate) == 44100 || Integer.parseInt(rate) == 44) {
                recordManager.changeRecordConfig(recordManager.getRecordConfig().setSampleRate(44100));
            } else {
                recordManager.changeRecordConfig(recordManager.getRecordConfig().setSampleRate(16000));
            }

            // fastjson's getIntValue yields 0 for a missing key, so only an explicit 8 picks 8-bit
            // PCM; everything else records 16-bit.
            if (startData.getIntValue("encode") == 8) {
                recordManager.changeRecordConfig(recordManager.getRecordConfig().setEncodingConfig(AudioFormat.ENCODING_PCM_8BIT));
            } else {
                recordManager.changeRecordConfig(recordManager.getRecordConfig().setEncodingConfig(AudioFormat.ENCODING_PCM_16BIT));
            }

            // Only an explicit 1 gives mono; a missing value (0) or 2 gives stereo.
            if (startData.getIntValue("channel") == 1) {
                recordManager.changeRecordConfig(recordManager.getRecordConfig().setChannelConfig(AudioFormat.CHANNEL_IN_MONO));
            } else {
                recordManager.changeRecordConfig(recordManager.getRecordConfig().setChannelConfig(AudioFormat.CHANNEL_IN_STEREO));
            }
            // Recordings go into a RecordAudio subfolder; mkdir creates just that last level, so
            // the given saveDir must already exist.
            String saveDirPath = startData.getString("saveDir");
            if (!TextUtils.isEmpty(saveDirPath)) {//设置了自定义路径
                File file = new File(saveDirPath, "RecordAudio");
                if (!file.exists()) {
                    file.mkdir();
                }
                saveDirStr = file.getAbsolutePath();
                String saveDir = file.getAbsolutePath() + "/";
                recordManager.changeRecordDir(saveDir);
            } else {
                saveDirStr = "";
                File file = new File(getDiskCachePath(mWXSDKInstance.getContext()), "RecordAudio");
                if (!file.exists()) {
                    file.mkdir();
                }
                String saveDir = file.getAbsolutePath() + "/";
                recordManager.changeRecordDir(saveDir);
            }
            // Listeners are attached only here, once per configured recorder.
            initRecordEvent();
        }
        isstart = true;
        ispause = false;
        isresume = false;
        isstop = false;
        times = 0;
        // Flags are reset before start() so the sound-size listener reports from the first level
        // onward.
        recordManager.start();
    }

    @JSMethod(uiThread = false)
    public void setStreamVolume(int volume) {
        AudioManager mAudioManager = (AudioManager) mWXSDKInstance.getContext().getSystemService(Context.AUDIO_SERVICE);
        // The volume is an index within STREAM_MUSIC's range, and flags 0 show no volume UI.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    /**
     * Runs on a background thread and picks the folder from saveDirStr, which holds whatever the
     * latest configuration set.
     */
    @JSMethod(uiThread = false)
    public void deleteCache() {
        if (this.isdelete) {
            return;
        }
        this.isdelete = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String path;
                if (!TextUtils.isEmpty(saveDirStr)) {
                    path = saveDirStr;
                } else {
                    path = getDiskCachePath(mWXSDKInstance.getContext()) + "/RecordAudio";
                }
                if (TextUtils.isEmpty(path)) {
                    return;
                }
                File file = new File(path);
                // Only plain files directly inside the folder are deleted; subfolders and their
                // contents remain.
                if (file.isDirectory()) {
                    File[] files = file.listFiles();
                    for (int i = 0; i < files.length; i++) {
                        if (files[i].isFile()) {
                            files[i].delete();
                        }
                    }
                }
                isdelete = false;
            }
        }).start();
    }

    /**
     * Prefers the app's external cache folder when external storage is mounted or built in,
     * otherwise the internal cache folder.
     */
    public static String getDiskCachePath(Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            return context.getExternalCacheDir().getPath();
        }
        return context.getCacheDir().getPath();
    }

    @JSMethod(uiThread = false)
    public void pause() {
        if (recordManager != null) {
            // Acts only while RECORDING; code 1 is pushed to the page immediately, and the state
            // listener separately cancels the tick on PAUSE.
            if (recordManager.getState() == RecordHelper.RecordState.RECORDING) {
                this.isstart = false;
                this.ispause = true;
                this.isresume = false;
                this.isstop = false;
                recordManager.pause();
                if (startCallback != null) {
                    JSONObject obj = new JSONObject();
                    obj.put("code", 1);
                    obj.put("msg", "暂停中");
                    startCallback.invokeAndKeepAlive(obj);
                }
            }
        }
    }

    @JSMethod(uiThread = false)
    public void resume() {
        if (recordManager != null) {
            // Acts only from PAUSE; setting isstart again lets level reports resume, and the first
            // report carries soundSize 0.
            if (recordManager.getState() == RecordHelper.RecordState.PAUSE) {
                this.isstart = true;
                this.ispause = false;
                this.isresume = true;
                this.isstop = false;
                recordManager.resume();
                if (startCallback != null) {
                    JSONObject obj = new JSONObject();
                    obj.put("code", 0);
                    obj.put("msg", "录音中");
                    obj.put("soundSize", 0);
                    startCallback.invokeAndKeepAlive(obj);
                }
            }
        }
    }

    @JSMethod(uiThread = false)
    public void stop(JSCallback callback) {
        // The callback is stored even when nothing is recording; the result arrives later through
        // the result listener, which calls it once with invoke.
        this.stopCallback = callback;
        if (recordManager != null) {
            if (recordManager.getState() == RecordHelper.RecordState.PAUSE || recordManager.getState() == RecordHelper.RecordState.RECORDING) {
                this.isstart = false;
                this.ispause = false;
                this.isresume = false;
                this.isstop = true;
                recordManager.stop();
                // Clearing the field makes a repeated stop a no-op and forces the next start to
                // reconfigure from its options.
                recordManager = null;
            }
        }
    }

    @JSMethod(uiThread = false)
    public void updateTime(JSCallback callback) {
        // Only registers the callback; ticking begins at the next RECORDING state, so it must be
        // called before start or resume to receive times.
        this.timeCallback = callback;
    }

    /**
     * The first tick fires after 1000 ms and sends times before incrementing, so the page sees 0,
     * 1, 2, and so on; after resume the count continues from where pause left it.
     */
    private void startTime() {
        if (this.timeCallback == null) {
            return;
        }
        this.task = new TimerTask() {
            public void run() {
                if (timeCallback != null) {
                    timeCallback.invokeAndKeepAlive(times);
                }
                times++;
            }
        };
        this.timer.schedule(this.task, 1000, 1000);
    }

    private void pauseTime() {
        // The cancel() call inside the condition already stops all further runs of a scheduled
        // task.
        if (this.task != null && !this.task.cancel()) {
            this.task.cancel();
            this.timer.purge();
            this.task = null;
        }
    }

    private void initRecordEvent() {
        // Maps recorder states to codes, -1 idle, 0 recording, 1 pause, 2 stop, 3 finish;
        // RECORDING starts the second counter, PAUSE and FINISH cancel it.
        recordManager.setRecordStateListener(new RecordStateListener() {
            @Override
            public void onStateChange(RecordHelper.RecordState state) {
                Log.e(TAG, "============state.name=======" + state.name());
                JSONObject obj = new JSONObject();
                switch (state.name()) {
                    case "IDLE":
                        obj.put("code", -1);
                        obj.put("msg", "空闲中");
                        break;
                    case "PAUSE":
                        obj.put("code", 1);
                        obj.put("msg", "暂停中");
                        pauseTime();
                        break;
                    case "STOP":
                        obj.put("code", 2);
                        obj.put("msg", "停止");
                        break;
                    case "FINISH":
                        obj.put("code", 3);
                        obj.put("msg", "录音结束");
                        pauseTime();
                        break;
                    case "RECORDING":
                        obj.put("code", 0);
                        obj.put("msg", "录音中");
                        obj.put("soundSize", 50);
                        startTime();
                        break;
                }

            }

            @Override
            public void onError(String error) {
                // Errors go to the start callback with code -2 and the recorder's message in
                // errorMsg.
                if (startCallback != null) {
                    JSONObject obj = new JSONObject();
                    obj.put("code", -2);
                    obj.put("msg", "录音出错~");
                    obj.put("errorMsg", error);
                    startCallback.invokeAndKeepAlive(obj);
                }
            }
        });
        recordManager.setRecordSoundSizeListener(new RecordSoundSizeListener() {
            @Override
            public void onSoundSize(int soundSize) {
                // Levels are forwarded only while isstart holds, so none reach the page after
                // pause or stop.
                if (startCallback != null && isstart) {
                    JSONObject obj = new JSONObject();
                    obj.put("code", 0);
                    obj.put("msg", "录音中");
                    obj.put("soundSize", soundSize);
                    startCallback.invokeAndKeepAlive(obj);
                }

            }
        });
        recordManager.setRecordResultListener(new RecordResultListener() {
            @Override
            public void onResult(File result) {
                // Nothing is reported unless stop supplied a callback; fileSize is the file length
                // in bytes.
                if (stopCallback != null) {
                    times = 0;
                    JSONObject obj = new JSONObject();
                    obj.put("code", 0);
                    obj.put("msg", "录音结束");
                    obj.put("filePath", result.getAbsolutePath());
                    obj.put("fileSize", result.length());
                    // Any failure here, including parseInt on a missing duration, is caught and
                    // logged so the result is still delivered.
                    try {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        try {
                            retriever.setDataSource(result.getAbsolutePath());
                            // 时长(毫秒)
                            int duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                            // Metadata gives milliseconds, and integer division keeps whole seconds,
                            // so 2500 ms becomes 2. A file without it, such as a .pcm, is reported
                            // without a duration.
                            obj.put("duration", duration / 1000);
                        } finally {
                            retriever.release();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    stopCallback.invoke(obj);

                }
            }

        });
        recordManager.setRecordFftDataListener(new RecordFftDataListener() {
            @Override
            public void onFftData(byte[] data) {

            }

        });
    }

    // 权限请求
    private boolean checkAudioPermission() {
        // Android 6.0 申请录音权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {// 6.0才用动态权限
            // On API 23 and later, if either microphone or storage access is missing, both are
            // requested with code 1006 and false is returned; the context must be an Activity for
            // the cast to succeed.
            List<String> permissionList = new ArrayList<>();
            if (ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.RECORD_AUDIO);
            }
            if (ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (permissionList.size() != 0) {
                //申请权限 自定义常量
                ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(), new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1006);
                return false;
            }
        } else {
            //检查是否有录音权限
            boolean isHave = CheckAudioPermission.isVoicePermission();
            // Below API 23 the answer comes from CheckAudioPermission.isVoicePermission, and a
            // refusal shows a settings hint.
            if (!isHave) {
                Toast.makeText(mWXSDKInstance.getContext(), "请到设置-应用权限管理中开启应用:麦克风权限，才可正常使用", Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Handles only request 1006 from checkAudioPermission; every result must be granted, so two
     * grants give deniedNum 0 and start recording, while one denial shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
        switch (requestCode) {
            case 1006:
                // An empty result array, as when the request is interrupted, does nothing.
                if (grantResult.length >= 1) {
                    int deniedNum = 0;
                    for (int i = 0; i < grantResult.length; i++) {
                        if (grantResult[i] == PackageManager.PERMISSION_GRANTED) {//同意权限
                            continue;
                        } else {//拒绝权限
                            deniedNum++;
                        }
                    }
                    if (deniedNum == 0) {
                        Log.i("onRequestPermissions", "requestCode===" + "通过权限检测");
                        // Calls the configuration step directly with the saved options, skipping a
                        // second permission check.
                        recordManager(startData);
                    } else {
                        Toast.makeText(mWXSDKInstance.getContext(), "需要开启权限麦克风权限-才可以正常使用", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }
}

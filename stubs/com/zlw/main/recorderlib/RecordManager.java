// Stand-in for the recorder library: records for real through android.media.AudioRecord into a
// .wav, .pcm or .mp3 (jump3r) file, and reports states, the level and the file on the main thread.
package com.zlw.main.recorderlib;

import android.app.Application;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.zlw.main.recorderlib.recorder.RecordConfig;
import com.zlw.main.recorderlib.recorder.RecordHelper.RecordState;
import com.zlw.main.recorderlib.recorder.listener.RecordFftDataListener;
import com.zlw.main.recorderlib.recorder.listener.RecordResultListener;
import com.zlw.main.recorderlib.recorder.listener.RecordSoundSizeListener;
import com.zlw.main.recorderlib.recorder.listener.RecordStateListener;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RecordManager {
    private static RecordManager instance;
    private RecordConfig config = new RecordConfig();
    private volatile RecordState state = RecordState.IDLE;
    private RecordStateListener stateListener;
    private RecordSoundSizeListener soundSizeListener;
    private RecordResultListener resultListener;
    private Thread worker;

    public static synchronized RecordManager getInstance() {
        if (instance == null) {
            instance = new RecordManager();
        }
        return instance;
    }

    /** This stand-in needs neither the application nor a log switch. */
    public void init(Application application, boolean showLog) {
    }

    public void changeFormat(RecordConfig.RecordFormat format) {
        config.setFormat(format);
    }

    public RecordConfig getRecordConfig() {
        return config;
    }

    public void changeRecordConfig(RecordConfig config) {
        this.config = config;
    }

    public void changeRecordDir(String recordDir) {
        config.setRecordDir(recordDir);
    }

    public RecordState getState() {
        return state;
    }

    public void setRecordStateListener(RecordStateListener listener) {
        stateListener = listener;
    }

    public void setRecordSoundSizeListener(RecordSoundSizeListener listener) {
        soundSizeListener = listener;
    }

    public void setRecordResultListener(RecordResultListener listener) {
        resultListener = listener;
    }

    /** No spectrum is computed here, so the listener is never called. */
    public void setRecordFftDataListener(RecordFftDataListener listener) {
    }

    /** Starts a new file; ignored while a recording runs. */
    public void start() {
        if (state != RecordState.IDLE && state != RecordState.FINISH) {
            return;
        }
        final RecordConfig c = config;
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        final File file = new File(c.getRecordDir(), "record_" + name + "." + c.getFormat().name().toLowerCase(Locale.US));
        setState(RecordState.RECORDING);
        worker = new Thread(() -> record(c, file));
        worker.start();
    }

    public void pause() {
        if (state == RecordState.RECORDING) {
            setState(RecordState.PAUSE);
        }
    }

    public void resume() {
        if (state == RecordState.PAUSE) {
            setState(RecordState.RECORDING);
        }
    }

    /** Returns once the file is finished, so that a start may follow at once. */
    public void stop() {
        if (state == RecordState.RECORDING || state == RecordState.PAUSE) {
            setState(RecordState.STOP);
            try {
                worker.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void setState(RecordState newState) {
        state = newState;
        onMain(() -> stateListener.onStateChange(newState));
    }

    private static void onMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private void record(RecordConfig c, File file) {
        int channels = c.getChannelConfig() == AudioFormat.CHANNEL_IN_MONO ? 1 : 2;
        int sampleBytes = c.getEncodingConfig() == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2;
        byte[] buffer = new byte[c.getSampleRate() / 10 * channels * sampleBytes];
        AudioRecord audioRecord = null;
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(0);
            LameEncoder mp3 = null;
            byte[] mp3Buffer = null;
            if (c.getFormat() == RecordConfig.RecordFormat.MP3) {
                mp3 = new LameEncoder(new javax.sound.sampled.AudioFormat(c.getSampleRate(), 16, channels, true, false));
                mp3Buffer = new byte[mp3.getMP3BufferSize()];
            } else if (c.getFormat() == RecordConfig.RecordFormat.WAV) {
                out.seek(44);
            }
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, c.getSampleRate(), c.getChannelConfig(), c.getEncodingConfig(), buffer.length);
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("the microphone could not be opened");
            }
            audioRecord.startRecording();
            while (state != RecordState.STOP) {
                if (state == RecordState.PAUSE) {
                    Thread.sleep(10);
                    continue;
                }
                int read = audioRecord.read(buffer, 0, buffer.length);
                if (read < 0) {
                    throw new IllegalStateException("the microphone answered " + read);
                }
                // Samples as signed 16-bit little-endian; 8-bit samples are unsigned and widened.
                byte[] pcm16 = new byte[read / sampleBytes * 2];
                double sum = 0;
                for (int i = 0; i < pcm16.length / 2; i++) {
                    int sample = sampleBytes == 1 ? ((buffer[i] & 0xff) - 128) << 8 : (buffer[2 * i + 1] << 8) | (buffer[2 * i] & 0xff);
                    pcm16[2 * i] = (byte) sample;
                    pcm16[2 * i + 1] = (byte) (sample >> 8);
                    sum += (double) sample * sample;
                }
                if (mp3 != null) {
                    out.write(mp3Buffer, 0, mp3.encodeBuffer(pcm16, 0, pcm16.length, mp3Buffer));
                } else {
                    out.write(buffer, 0, read);
                }
                if (read > 0) {
                    double rms = Math.sqrt(sum / (pcm16.length / 2));
                    int level = rms > 1 ? (int) (20 * Math.log10(rms)) : 0;
                    onMain(() -> soundSizeListener.onSoundSize(level));
                }
            }
            if (mp3 != null) {
                out.write(mp3Buffer, 0, mp3.encodeFinish(mp3Buffer));
                mp3.close();
            } else if (c.getFormat() == RecordConfig.RecordFormat.WAV) {
                writeWavHeader(out, c.getSampleRate(), channels, sampleBytes);
            }
        } catch (Exception e) {
            state = RecordState.IDLE;
            onMain(() -> stateListener.onError(String.valueOf(e.getMessage())));
            return;
        } finally {
            if (audioRecord != null) {
                audioRecord.release();
            }
        }
        // The result is queued before the state turns FINISH, so whoever sees FINISH has it coming.
        onMain(() -> resultListener.onResult(file));
        setState(RecordState.FINISH);
    }

    /** Writes the 44-byte RIFF header of PCM samples in front of the data that follows it. */
    private static void writeWavHeader(RandomAccessFile out, int rate, int channels, int sampleBytes) throws java.io.IOException {
        int dataSize = (int) out.length() - 44;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
                .putShort((short) channels).putInt(rate).putInt(rate * channels * sampleBytes)
                .putShort((short) (channels * sampleBytes)).putShort((short) (8 * sampleBytes))
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
        out.seek(0);
        out.write(header.array());
    }
}

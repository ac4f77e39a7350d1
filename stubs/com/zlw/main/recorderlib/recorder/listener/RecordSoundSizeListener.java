// Stand-in for the recorder library's listener of the sound level, in decibels.
package com.zlw.main.recorderlib.recorder.listener;

public interface RecordSoundSizeListener {
    void onSoundSize(int soundSize);
}

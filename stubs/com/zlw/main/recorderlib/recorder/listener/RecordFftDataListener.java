// Stand-in for the recorder library's listener of spectrum data; this stand-in computes none.
package com.zlw.main.recorderlib.recorder.listener;

public interface RecordFftDataListener {
    void onFftData(byte[] data);
}

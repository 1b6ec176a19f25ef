/*
 * Listens on the microphone at 44.1 kHz for a pattern of alternating tones, then stops the engine
 * and reports success. run() sleeps until play() starts recording, then reads 256-sample frames,
 * takes a real FFT and compares magnitudes in fixed bins to judge whether each frame carries the R
 * tone, the F tone or neither. Runs of frames per tone are counted in a four-slot ring and matched
 * against STD_LENGTH. onResume() must create the recorder before play() can start it.
 */
package com.velnotix.elocsdk.sonic;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import ca.uol.aig.fftpack.RealDoubleFFT;

class RecordThread extends Thread {
    /**
     * At 44100 Hz one frame lasts about 5.8 ms, and each FFT bin spans about 172.3 Hz.
     */
    private static final int TIDE = 256;
    private short[] buffer;
    private double[] data;
    private RealDoubleFFT fft;
    private AudioRecord record;
    private volatile boolean recording;
    private volatile boolean running;
    /**
     * Expected run lengths in frames, in the order F, R, F, R from index 0; 13.78 frames is about
     * 80 ms.
     */
    private static final float[] STD_LENGTH = {13.78f, 6.89f, 6.89f, 27.56f};

    public RecordThread() {
        this.recording = false;
        this.running = true;
        this.record = null;
        this.buffer = null;
        this.data = null;
        this.buffer = new short[TIDE];
        this.data = new double[TIDE];
        this.fft = new RealDoubleFFT(TIDE);
    }

    /**
     * Reads bin k from the pair at 2k-1 and 2k, the layout ft() leaves for real input, with
     * data[0] holding the DC term; bin 17 is about 2929 Hz.
     */
    private double getMagnitude(int bin) {
        int i = (bin * 2) - 1;
        return Math.hypot(this.data[i], this.data[i + 1]);
    }

    /**
     * Returns the largest value, or 0 for an empty list.
     */
    private double max(double... list) {
        double larger;
        if (list.length == 0) {
            return 0.0d;
        }
        double result = list[0];
        for (int i = 1; i < list.length; i++) {
            if (list[i] > result) {
                larger = list[i];
            } else {
                larger = result;
            }
            result = larger;
        }
        return result;
    }

    @Override
    public void run() {
        try {
            while (this.running) {
                if (!this.recording) {
                    synchronized (this) {
                        while (!this.recording) {
                            wait();
                        }
                    }
                    continue;
                }
                double[] lengths = new double[4];
                int segment = 0;
                int cnt = 0;
                while (this.recording) {
                    double R;
                    double F;
                    try {
                        // Any exception while reading or transforming drops the frame, and the
                        // loop goes on.
                        this.record.read(this.buffer, 0, TIDE);
                        for (int i = 0; i < TIDE; i++) {
                            this.data[i] = this.buffer[i];
                        }
                        this.fft.ft(this.data);
                        double m15 = getMagnitude(15);
                        double m17 = getMagnitude(17);
                        double m18 = getMagnitude(18);
                        double m20 = getMagnitude(20);
                        double m43 = getMagnitude(43);
                        double m45 = getMagnitude(45);
                        double m46 = getMagnitude(46);
                        double m48 = getMagnitude(48);
                        double m34 = getMagnitude(34);
                        // R weighs bins 17, 18 and 34 (about 2.9, 3.1 and 5.9 kHz) against bins
                        // 15, 20, 45 and 46. F weighs bins 45 and 46 (about 7.75 and 7.92 kHz)
                        // against 43, 48 and the R bins. A ratio above 1 means the target band is
                        // loudest.
                        R = max(m17, m18, m34) / max(m15, m20, m45, m46);
                        F = max(m45, m46) / max(m43, m48, m17, m18, m34);
                    } catch (Exception e) {
                        continue;
                    }
                    // R-tone segments occupy odd slots and F-tone segments even slots. Switching
                    // tone advances segment and starts the new run at 1.
                    if (R > 1.0d) {
                        if ((segment & 1) == 0) {
                            segment = (segment + 1) % 4;
                            lengths[segment] = 1.0d;
                        } else {
                            lengths[segment] = lengths[segment] + 1.0d;
                        }
                        cnt = 0;
                    } else if (F > 1.0d) {
                        if ((segment & 1) == 1) {
                            segment = (segment + 1) % 4;
                            lengths[segment] = 1.0d;
                        } else {
                            lengths[segment] = lengths[segment] + 1.0d;
                        }
                        cnt = 0;
                    } else {
                        // A quiet frame: after more than three in a row, the current and previous
                        // slots are cleared. Otherwise a run longer than one frame gets half a
                        // frame, and the next slot opens with the other half.
                        cnt++;
                        if (cnt > 3) {
                            lengths[segment] = 0.0d;
                            lengths[(segment + 3) % 4] = 0.0d;
                            cnt = 0;
                        } else if (lengths[segment] > 1.0d) {
                            lengths[segment] = lengths[segment] + 0.5d;
                            segment = (segment + 1) % 4;
                            lengths[segment] = 0.5d;
                        }
                    }
                    // compare the measured segment lengths with the reference pattern at offsets 0 and 2
                    for (int from = 0; from < 4; from += 2) {
                        double sum = 0.0d;
                        for (int j = 0; j < 4; j++) {
                            sum += Math.abs(lengths[(from + j) % 4] - STD_LENGTH[j]);
                        }
                        if (sum < 5.0d) {
                            onSuccess();
                            // break leaves only the comparison loop; the outer loop ends because
                            // the engine's stop() calls pause(), which clears recording.
                            break;
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
            return;
        }
    }

    private void onSuccess() {
        SonicEngine engine = SonicEngine.getInstance();
        if (engine != null) {
            engine.stop();
            engine.setStatus(SonicEngine.OnStateChangeListener.STATUS_SUCCESS);
        }
    }

    /**
     * The recorder buffer is twice the reported minimum size.
     */
    public synchronized void onResume() {
        // A non-positive minimum size falls back to 640 bytes.
        int bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (bufferSize <= 0) {
            bufferSize = 640;
        }
        this.record = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, 44100, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);
    }

    public synchronized void onPause() {
        if (this.record != null) {
            pause();
            this.record.release();
            this.record = null;
        }
    }

    public synchronized void play() {
        // Recording starts only if onResume() created a working recorder.
        if (this.record != null && this.record.getState() == AudioRecord.STATE_INITIALIZED) {
            this.record.startRecording();
            this.recording = true;
            notify();
        }
    }

    public synchronized void pause() {
        // stop() is called only while actually recording.
        if (this.record != null && this.record.getState() == AudioRecord.STATE_INITIALIZED
                && this.record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            this.record.stop();
        }
        this.recording = false;
    }

    /**
     * The interrupt ends run() when it is blocked in wait().
     */
    public void release() {
        this.running = false;
        if (this.record != null) {
            this.record.release();
            this.record = null;
        }
        interrupt();
    }

    public boolean isRecording() {
        return this.recording;
    }
}

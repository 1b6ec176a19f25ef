/*
 * Stand-in for a sound lock, for tests only (it is not the device). Under Robolectric it hears what
 * the app writes to its AudioTrack and speaks into the app's AudioRecord:
 *
 * - Hearing: Speaker shadows AudioTrack's 16-bit write (Robolectric's own shadow keeps only byte
 *   writes for its data listeners), takes as long as the samples last, and hands them to the lock
 *   placed last. The app writes one whole frame per write: the key's bits, most significant first,
 *   then a 0 bit, 98 samples a bit (44100 Hz). It listens in the stronger of two bands, the
 *   ≈18 kHz carrier of the normal mode or the 7350 Hz tone of the low mode, and a bit is 1 where
 *   the window's strength there reaches half the frame's strongest; the background music of the
 *   normal mode lies far below both.
 * - Checking: the bytes are a good key when the lock server issued them for this lock.
 * - Answering: for a good key it says F 80 ms, R 40 ms, F 40 ms, R 160 ms through
 *   ShadowAudioRecord's source, F and R being the tones of FFT bins 45 (≈7752 Hz) and 17 (≈2929 Hz)
 *   of the app's 256-sample blocks; for any other key it stays silent. The rest of the time the
 *   microphone hears silence, in real time.
 *
 * Tests put Speaker in @Config(shadows = ...) and call place(...) for the lock at the door.
 */
package com.velnotix.stub;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayDeque;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SoundLock implements ShadowAudioRecord.AudioRecordSource {
    private static final int RATE = 44100, BIT = 98, BLOCK = 256;
    private static final double CARRIER = 18050, LOW = 7350;
    private static final double F = 45.0 * RATE / BLOCK, R = 17.0 * RATE / BLOCK;
    private static volatile SoundLock near;

    private final LockServer server;
    private final int lockId;
    private final ArrayDeque<Short> reply = new ArrayDeque<>();
    /** Every key heard, as hex, good or not; " low" follows it when it came in the low mode's tone. */
    public final List<String> heard = new CopyOnWriteArrayList<>();
    /** The good keys it answered. */
    public final List<String> opened = new CopyOnWriteArrayList<>();

    private SoundLock(LockServer server, int lockId) {
        this.server = server;
        this.lockId = lockId;
    }

    /** The lock with this id stands by the phone from now on: it hears the speaker and feeds the microphone. */
    public static SoundLock place(LockServer server, int lockId) {
        near = new SoundLock(server, lockId);
        ShadowAudioRecord.setSource(near);
        return near;
    }

    private void hear(short[] pcm, int offset, int size) {
        if (size % BIT != 0 || size < 2 * BIT) {
            return;
        }
        int bits = size / BIT;
        double[] high = new double[bits], low = new double[bits];
        double maxHigh = 0, maxLow = 0;
        for (int i = 0; i < bits; i++) {
            high[i] = goertzel(pcm, offset + i * BIT, CARRIER);
            low[i] = goertzel(pcm, offset + i * BIT, LOW);
            maxHigh = Math.max(maxHigh, high[i]);
            maxLow = Math.max(maxLow, low[i]);
        }
        boolean lowMode = maxLow > maxHigh;
        double[] strength = lowMode ? low : high;
        double max = Math.max(maxHigh, maxLow);
        if (max < 20000) {
            return;
        }
        byte[] key = new byte[(bits - 1) / 8];
        for (int i = 0; i < key.length * 8; i++) {
            if (strength[i] >= max / 2) {
                key[i / 8] |= (byte) (0x80 >> (i % 8));
            }
        }
        String hex = HexFormat.of().formatHex(key);
        heard.add(lowMode ? hex + " low" : hex);
        synchronized (reply) {
            if (reply.isEmpty() && server.issuedKey(lockId, hex)) {
                opened.add(hex);
                say(F, 3528);
                say(R, 1764);
                say(F, 1764);
                say(R, 7056);
            }
        }
    }

    private static double goertzel(short[] pcm, int from, double freq) {
        double re = 0, im = 0, w = 2 * Math.PI * freq / RATE;
        for (int n = 0; n < BIT; n++) {
            re += pcm[from + n] * Math.cos(w * n);
            im -= pcm[from + n] * Math.sin(w * n);
        }
        return Math.hypot(re, im);
    }

    private void say(double freq, int samples) {
        for (int n = 0; n < samples; n++) {
            reply.add((short) (8000 * Math.sin(2 * Math.PI * freq * n / RATE)));
        }
    }

    @Override
    public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
        synchronized (reply) {
            for (int i = 0; i < size; i++) {
                Short s = reply.poll();
                buffer[offset + i] = s == null ? 0 : s;
            }
        }
        pass(size);
        return size;
    }

    private static void pass(int samples) {
        try {
            Thread.sleep(samples * 1000L / RATE);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The phone's speaker: hands each 16-bit write to the lock placed last, in real time. */
    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {
        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            SoundLock lock = near;
            if (lock != null) {
                lock.hear(data, offset, size);
            }
            pass(size);
            return size;
        }
    }
}

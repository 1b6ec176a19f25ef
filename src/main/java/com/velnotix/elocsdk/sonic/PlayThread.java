/*
 * Encodes a key's bytes as 16-bit mono PCM at 44.1 kHz and loops it through an AudioTrack on its
 * own thread, optionally mixed with looping background music. play() builds the sample buffer from
 * per-bit templates, raises the music stream volume and wakes run(), which writes the whole buffer
 * again on each pass until pause() restores the saved volume and clears the playing flag.
 * onResume() must create the track before play() does anything, and onPause() releases it. The
 * track object is the lock shared by the writer loop and by buffer or track replacement. The mode
 * picks the bit templates and whether music is mixed.
 */
package com.velnotix.elocsdk.sonic;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.velnotix.elocsdk.KVData;
import com.velnotix.elocsdk.data.Key;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ShortBuffer;

class PlayThread extends Thread {
	private AudioManager audioManager;// 声音管理器
	// 每bit音频数据的采样点数
	private static final int TIDE = 98;
	// BGM音量百分比
	private int musicVolume;
	// 数据播放音量百分比
	private int dataVolume;
	// 播放前的数据音量
	private int preVolume;
	// 音频播放线程判断位
	private volatile boolean running;
	// 播放状态判断位
	private volatile boolean playing;
	// 用于播放
	private AudioTrack track;
	// 音频文件模板
	private short[][] hint;
	// BGM音频文件
	private short[] music;
	// 代播放音频
	private short[] data;
	// 最终音频
	private short[] output;
	// BGM起始播放位置
	private int pos;
	// BGM数据长度
	private final static int MUSIC_TIDE = 2 * 44100;
	// 播放模式
	private int mode;
	// 计时器，发送数据超时用
	private long startTime;
	// 代播放key
	private Key key;

	/**
	 * The background samples and the stored mode are loaded before the audio manager is fetched;
	 * this works because setMode() replays only while playing is set, which is still false here.
	 */
	public PlayThread(Context context) {
		// 音频播放线程控制量，用于线程的停止
		running = true;
		track = null;
		hint = null;
		// 初始化播放的音乐控制量
		music = new short[32768];
		data = null;
		output = null;
		pos = 0;
		mode = -1;
		startTime = 0;
		loadBGM(context);
		// 加载密钥数据
		KVData.init(context);
		// mode starts at -1, so this call always builds the templates, whatever value is stored.
		setMode(KVData.getInt("mode", 0));
		// 设定声音管理器，用于控制系统音量
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	@Override
	public void run() {
		try {
			while (running) {
				// While idle, the music position returns to the start so the next play begins from
				// the first background sample; wait() gives up this monitor so play() can enter
				// and call notify().
				if (!playing) {
					// 重新定位到头
					pos = 0;
					synchronized (this) {
						// 等待另一个线程调用notify唤醒
						while (!playing) {
							this.wait();
						}
					}
					continue;
				}
				try {
					if (musicVolume != 0) {
						// 混合音源，背景音乐按musicVolume百分比叠加到代播放音频
						for (int i = 0; i < data.length; i++) {
							// pos runs up to MUSIC_TIDE (88200) but only 32768 background samples
							// exist, so positions 32768 to 88199 add nothing; with musicVolume 25,
							// a music sample of 4000 adds 1000 to the data sample.
							output[i] = (short) (data[i] + (pos >= music.length ? 0 : music[pos] * musicVolume / 100));
							pos = (pos + 1) % MUSIC_TIDE;
						}
						if (track != null) {
							synchronized (track) {
								// 需要加锁，否则待stop时可能出现播放错误
								track.write(output, 0, data.length);
							}
						}
					} else {
						if (track != null) {
							synchronized (track) {
								// 只发射代播放音频
								track.write(data, 0, data.length);
							}
						}
					}
					// Only mode 0 reports a timeout, and only once per play(): startTime is zeroed
					// after the report and set again only by play().
					if (mode == 0 && startTime != 0) {
						long current = System.currentTimeMillis();
						// 默认延时5S，防止数据发送未完成
						if (current - startTime > 5000) {
							startTime = 0;
							SonicEngine engine = SonicEngine.getInstance();
							if (engine != null) {
								// 通知超时
								engine.setStatus(SonicEngine.OnStateChangeListener.STATUS_WARNING_TIMEOUT);
							}
						}
					}
				} catch (Exception ex) {
					// 为了使线程暂停后可以重新开始
					// 捕获到异常之后，执行continue跳过此次循环
					continue;
				}
			}
		} catch (InterruptedException ie) {

		}
	}

	/**
	 * 加载BGM文件
	 */
	private void loadBGM(Context context) {
		// Skips a 44-byte header, then reads 32768 little-endian 16-bit samples, low byte first;
		// an IOException leaves the remaining samples at zero.
		try {
			InputStream is = context.getResources().openRawResource(
					context.getResources().getIdentifier("eloc_bgm", "raw", context.getPackageName()));
			is.skip(44);
			for (int i = 0; i < music.length; i++) {
				int low = is.read();
				int high = is.read();
				music[i] = (short) (low | (high << 8));
			}
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 初始化播放用的音频流
	 */
	public synchronized void onResume() {
		// constant
		int SAMPLE_RATE_IN_HZ = 44100;
		int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
		// The buffer is twice the platform minimum for this format, and stream mode lets run()
		// feed the encoded key repeatedly through write().
		track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE_IN_HZ, channelConfig,
				AudioFormat.ENCODING_PCM_16BIT, 2 * AudioTrack.getMinBufferSize(SAMPLE_RATE_IN_HZ, channelConfig,
						AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
	}

	/**
	 * pause() runs first so the system volume is restored before the track is released. Once the
	 * track is null, run() skips writing.
	 */
	public synchronized void onPause() {
		if (track != null) {
			pause();
			// Same lock as the writer, so a write in progress ends before the release.
			synchronized (track) {
				track.release();
			}
			track = null;
		}
	}

	/**
	 * 播放密钥开启门禁
	 * 
	 * @param key
	 */
	public synchronized void play(Key key) {
		// Without a track from onResume() nothing happens: the volume is not changed and no buffer
		// is built.
		if (track == null) {
			return;
		}
		this.key = key;
		// Pausing first restores the earlier system volume, so preVolume below captures the user's
		// level rather than the data level.
		if (playing) {
			pause();
		}
		// 播放背景音乐
		musicVolume = mode == 0 ? KVData.getInt("music_volume", 25) : 0;
		// 数据音频
		dataVolume = KVData.getInt("data_volume", 100);
		int maxVolume = getMaxVolume();
		// Takes dataVolume percent of the maximum, rounded up with a floor of 1. With a maximum of
		// 15, 25% gives (375-1)/100+1 = 4, 100% gives 15, and 0% gives 1 because -1/100 is 0 in
		// Java.
		int volume = (dataVolume * maxVolume - 1) / 100 + 1;
		// 保存当前音量
		preVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// 设置系统为播放音量
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
		byte[] buffer = key.getData();
		// 重新构造发送的音频
		int len = buffer.length * 8 + 1;
		int sl = len * TIDE;
		// The arrays are replaced only when the length changes, under the same track lock that
		// run() holds while writing.
		if (data == null || data.length != sl) {
			synchronized (track) {
				data = new short[sl];
				output = new short[sl];
			}
		}
		// 临时缓冲类
		ShortBuffer sb = ShortBuffer.wrap(data);
		// 记录上一波形
		int feature = 0x0;
		// Bits are taken most significant first. The template index is the previous bit times 2
		// plus the current bit, and the first bit counts as following a 0, so 1 then 1 uses
		// hint[3] and 1 then 0 uses hint[2].
		for (int i = 0; i < len; i++) {
			int bitwise = i >> 3;
			int j = 7 - (i & 0x7);
			int b = bitwise >= buffer.length ? 0 : (buffer[bitwise] >> j) & 0x1;
			short[] ref = hint[feature | b];
			feature = b << 1;
			sb.put(ref);
		}
		// 标记播放标志
		playing = true;
		startTime = System.currentTimeMillis();
		track.play();
		// 通知等待中线程开始播放
		notify();
		key.uploadLog();
	}

	/**
	 * 停止播放，恢复原系统声音
	 */
	public synchronized void pause() {
		if (!playing) {
			return;
		}
		// 恢复原系统声音
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, preVolume, 0);
		if (track != null) {
			track.pause();
			track.flush();
		}
		playing = false;
	}

	/**
	 * 释放资源
	 */
	public void release() {
		// onPause() runs before running is cleared, and the interrupt pulls run() out of wait() so
		// the thread ends.
		onPause();
		running = false;
		this.interrupt();
	}

	/**
	 * In mode 0 the templates are fixed and hint[0] is silence. Other modes leave indexes 0 and 2
	 * silent and use one tone for 1 and 3, so only 1 bits sound. If a key is playing, it is
	 * re-encoded with the new templates.
	 */
	void setMode(int target) {
		if (mode == target) {
			return;
		}
		if (target == 0) {
			hint = new short[][] {
					new short[TIDE],
					{ 1, -8, 31, -85, 189, -357, 588, -843, 1048, -1098, 887, -356, -463, 1416, -2243, 2637, -2349,
							1293, 377, -2259, 3789, -4409, 3758, -1836, -931, 3770, -5773, 6187, -4688, 1546, 2398,
							-5948, 7918, -7531, 4712, -178, -4734, 8465, -9731, 7966, -3557, -2224, 7588, -10786, 10686,
							-7172, 1231, 5322, -10406, 12338, -10399, 5097, 1961, -8560, 12578, -12678, 8758, -2002,
							-5476, 11301, -13603, 11622, -5961, -1600, 8665, -12998, 13231, -9305, 2484, 5060, -10942,
							13331, -11524, 6152, 1038, -7760, 11926, -12296, 8855, -2779, -3965, 9268, -11542, 10202,
							-5805, -167, 5818, -9440, 10037, -7595, 3026, 2167, -6392, 8459, -7915, 5118, -1068,
							-2957 },
					{ 5809, -6794, 5837, -3432, 432, 2243, -3887, 4184, -3251, 1540, 337, -1812, 2520, -2377, 1559,
							-413, -670, 1382, -1570, 1263, -629, -90, 669, -957, 914, -606, 166, 254, -532, 607, -490,
							245, 35, -260, 372, -355, 235, -64, -99, 207, -237, 191, -95, -14, 102, -145, 138, -92, 25,
							39, -81, 92, -74, 37, 6, -40, 57, -54, 36, -10, -15, 32, -36, 29, -14, -2, 16, -22, 21,
							-14, 4, 6, -12, 14, -11, 6, 1, -6, 9, -8, 5, -1, -2, 5, -5, 4, -2, 0, 1, -2, 2, -1, 0, 0,
							0, 0, 0, 0 },
					{ 5810, -6801, 5867, -3515, 620, 1885, -3299, 3341, -2202, 442, 1224, -2168, 2057, -960, -685, 2225,
							-3020, 2675, -1193, -996, 3160, -4500, 4427, -2792, -17, 3164, -5608, 6442, -5220, 2153,
							1909, -5704, 7953, -7791, 5084, -534, -4498, 8401, -9830, 8174, -3794, -2033, 7493, -10800,
							10787, -7317, 1370, 5231, -10381, 12377, -10480, 5189, 1887, -8523, 12583, -12718, 8814,
							-2056, -5440, 11291, -13619, 11654, -5997, -1571, 8651, -13000, 13246, -9327, 2505, 5046,
							-10938, 13337, -11536, 6167, 1026, -7755, 11927, -12302, 8863, -2788, -3959, 9266, -11544,
							10207, -5811, -163, 5816, -9440, 10039, -7598, 3029, 2165, -6392, 8460, -7917, 5120, -1069,
							-2957 }, };
		} else {
			hint = new short[4][TIDE];
			// 生成默认波形数据
			for (int i = 0; i < TIDE; i++) {
				// The tone is 7350 Hz, one sixth of 44100, so one cycle takes six samples. It sits
				// under a sine-squared envelope that is zero at the start, peaks at 10000 and
				// falls over the 98 samples.
				hint[3][i] = hint[1][i] = (short) (10000 * Math.sin(i * 2 * Math.PI * 7350 / 44100) * Math.sin(i
						* Math.PI / TIDE) * Math.sin(i * Math.PI / TIDE));
			}
		}
		mode = target;
		if (playing) {
			play(key);
		}
	}

	public int getMaxVolume() {
		return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Static form lets callers read the music stream maximum without an instance.
	 */
	public static int getMaxVolume(Context context) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}
}

/*
 * Runs frames queued by addFrame through an Android MediaCodec decoder that renders onto the given
 * surface. The calls go setParameterSets (H.264 only), initialize, startPlaying and, at the end,
 * stopPlaying. initialize chooses AVC when parameter sets were given and video/3gpp otherwise. A
 * separate thread takes each prepared frame from the queue, copies it into an input buffer and
 * renders every finished output buffer. The static isPlaying flag keeps that loop running; this
 * class only ever clears it.
 */
package com.elvalio.itelmobiledialer.video.player;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.elvalio.itelmobiledialer.video.encoding.H264ParameterSets;

/** Decodes the received frames onto the call's video surface. */
public final class VideoPlayer {
	/**
	 * Volatile because the play thread reads it while other threads write it.
	 */
	public static volatile boolean isPlaying = false;

	/**
	 * The decoder is always configured at this fixed CIF size.
	 */
	private static final int WIDTH = 352, HEIGHT = 288; // CIF
	/**
	 * Ten milliseconds, used both for the queue poll and for the input-buffer wait.
	 */
	private static final long TIMEOUT_US = 10000;

	private final Surface surface;
	private final LinkedBlockingQueue<FramePlayer> frames = new LinkedBlockingQueue<FramePlayer>();
	private H264ParameterSets parameterSets = null;
	/**
	 * Package-private, so the package's tests can check that it is released.
	 */
	MediaCodec decoder = null;
	private Thread playThread = null;

	public VideoPlayer(Surface surface) {
		this.surface = surface;
	}

	public final void addFrame(FramePlayer frame) {
		frames.add(frame);
	}

	public final void setParameterSets(H264ParameterSets sets) {
		parameterSets = sets;
	}

	public final void initialize() {
		String mime = parameterSets != null ? "video/avc" : "video/3gpp";
		MediaFormat format = MediaFormat.createVideoFormat(mime, WIDTH, HEIGHT);
		if (parameterSets != null) {
			// Each entry is one start code plus the unit, e.g. SPS 67 42 00 1e becomes 00 00 00 01
			// 67 42 00 1e.
			format.setByteBuffer("csd-0", ByteBuffer.wrap(FramePlayer.annexB(parameterSets.getSps())));
			format.setByteBuffer("csd-1", ByteBuffer.wrap(FramePlayer.annexB(parameterSets.getPps())));
		}
		try {
			decoder = MediaCodec.createDecoderByType(mime);
		} catch (IOException e) {
			Log.e("VideoPlayer", "no decoder for " + mime, e);
			// On failure decoder stays null and isPlaying is cleared, so a play thread started
			// anyway leaves its loop at once.
			isPlaying = false;
			return;
		}
		decoder.configure(format, surface, null, 0);
		decoder.start();
	}

	public final void startPlaying() {
		playThread = new Thread(this::play, "VideoPlayer");
		playThread.start();
	}

	private void play() {
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		while (isPlaying && !Thread.currentThread().isInterrupted()) {
			FramePlayer frame;
			try {
				// The timeout lets the loop recheck isPlaying and the interrupt about every 10 ms
				// even when no frames arrive; an interrupt during the wait ends the thread.
				frame = frames.poll(TIMEOUT_US, TimeUnit.MICROSECONDS);
			} catch (InterruptedException e) {
				return;
			}
			if (frame != null) {
				// A frame that gets no input buffer within 10 ms is dropped, not requeued.
				int index = decoder.dequeueInputBuffer(TIMEOUT_US);
				if (index >= 0) {
					byte data[] = frame.getPrepared();
					decoder.getInputBuffer(index).put(data);
					// RTP video timestamps count at 90 kHz
					decoder.queueInputBuffer(index, 0, data.length,
							frame.getTimestamp() * 1000 / 90,
							frame.isKeyFrame() ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
				} else {
					Log.w("VideoPlayer", "no input buffer, frame dropped");
				}
			}
			int index;
			// Drains every ready output without waiting; negative status codes are skipped, and
			// releasing with true draws the picture.
			while ((index = decoder.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
				if (index >= 0) {
					decoder.releaseOutputBuffer(index, true);
				}
			}
		}
	}

	public final void stopPlaying() {
		if (playThread != null) {
			// The thread is stopped and joined before the decoder is released, so it never calls a
			// released codec; isPlaying is left unchanged.
			playThread.interrupt();
			try {
				playThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			playThread = null;
		}
		if (decoder != null) {
			decoder.stop();
			decoder.release();
			decoder = null;
		}
		// Clears leftover frames so they cannot feed a later session.
		frames.clear();
	}
}

/*
 * Wraps one received frame, either raw bytes with a codec constant or H.264 NAL units with
 * optional SPS and PPS. prepare() rewrites it into the byte layout the decoder takes.
 * getPrepared() stays null until prepare() runs. VideoPlayer's play loop reads the prepared bytes,
 * the key-frame flag and the timestamp.
 */
package com.elvalio.itelmobiledialer.video.player;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import com.elvalio.itelmobiledialer.video.encoding.NalUnit;

/** One received frame, made ready for the decoder. */
public final class FramePlayer {
	// codecs as the receivers pass them
	public static final int H263_PLUS = 0, H264 = 1, H263 = 2;
	// an H.264 frame that cannot start playback: no parameter sets yet
	public static final int WITHOUT_KEY = 4;

	/**
	 * The four-byte Annex B start code, put before every unit by annexB.
	 */
	private static final byte START_CODE[] = { 0, 0, 0, 1 };

	private byte data[] = null;
	private NalUnit units[] = null;
	private NalUnit sps = null, pps = null;
	private int codec;
	private byte prepared[] = null;
	private boolean keyFrame = false;
	private long timestamp = 0;

	public FramePlayer(byte[] data, int offset, int length, int codec) {
		// Copies the slice, so the receiver can reuse its buffer afterwards.
		this(Arrays.copyOfRange(data, offset, offset + length), codec);
	}

	public FramePlayer(byte[] data, int codec) {
		this.data = data;
		this.codec = codec;
	}

	public FramePlayer(NalUnit[] units) {
		this(units, null, null);
	}

	public FramePlayer(NalUnit[] units, NalUnit sps, NalUnit pps) {
		this.units = units;
		this.sps = sps;
		this.pps = pps;
		codec = H264;
	}

	public FramePlayer(NalUnit unit, NalUnit sps, NalUnit pps) {
		this(new NalUnit[] { unit }, sps, pps);
	}

	public final void prepare() {
		if (codec == H264) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The sets are written only when both are present, so a key frame becomes SPS, PPS,
			// then its slices, each behind a start code.
			if (sps != null && pps != null) {
				out.writeBytes(annexB(sps, pps));
			}
			// Raw H.264 bytes are handled as a single NAL unit.
			out.writeBytes(annexB(units != null ? units
					: new NalUnit[] { new NalUnit(data) }));
			prepared = out.toByteArray();
		} else if (codec == H263_PLUS) {
			// RFC 4629 leaves the picture start code's two zero bytes out
			prepared = new byte[data.length + 2];
			// The new array starts zero-filled, so a payload 80 02 becomes 00 00 80 02.
			System.arraycopy(data, 0, prepared, 2, data.length);
		} else {
			// H.263 bytes go through as they are, without a copy.
			prepared = data;
		}
	}

	/** the units as an Annex B byte stream */
	static byte[] annexB(NalUnit... nalUnits) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (NalUnit unit : nalUnits) {
			// Example: a unit 67 42 is written as 00 00 00 01 67 42.
			out.writeBytes(START_CODE);
			out.writeBytes(unit.getNalUnitData());
		}
		return out.toByteArray();
	}

	public final int getFrameType() {
		// An H.264 frame without an SPS reports WITHOUT_KEY only while playback has not started;
		// once VideoPlayer.isPlaying is true it reports H264.
		if (codec == H264 && sps == null && !VideoPlayer.isPlaying) {
			return WITHOUT_KEY;
		}
		return codec;
	}

	final byte[] getPrepared() {
		return prepared;
	}

	public final void setKeyFrame() {
		keyFrame = true;
	}

	final boolean isKeyFrame() {
		return keyFrame;
	}

	public final void setTimestamp(long stamp) {
		timestamp = stamp;
	}

	final long getTimestamp() {
		return timestamp;
	}
}

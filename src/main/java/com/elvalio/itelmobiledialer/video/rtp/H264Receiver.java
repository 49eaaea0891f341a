package com.elvalio.itelmobiledialer.video.rtp;

import android.util.Log;

import com.elvalio.itelmobiledialer.video.encoding.EncodedFrame;
import com.elvalio.itelmobiledialer.video.encoding.H264ParameterSets;
import com.elvalio.itelmobiledialer.video.encoding.NalUnit;
import com.elvalio.itelmobiledialer.video.player.FramePlayer;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

/**
 * Rebuilds H.264 NAL units from RTP packets. Single slices are collected until the marker bit,
 * FU-A fragments are reassembled, and the latest SPS and PPS are kept for key frames.
 */
public final class H264Receiver extends RtpReceiver {

	private H264ParameterSets parameterSets = null;
	private NalUnitBuffer nalBuffer = null;
	private FrameFragmentBuffer fragmentBuffer = null;
	private EncodedFrame fragment = null;
	private FramePlayer playerFrame = null;
	private boolean started = false;
	private NalUnit sps, pps, nalUnit = null;
	private int fallbackCount = 0;
	private int lastSequenceNumber = -1;
	private boolean initialized = false;

	public H264Receiver(VideoPlayer videoPlayer) {
		player = videoPlayer;
		nalBuffer = new NalUnitBuffer();
		fragmentBuffer = new FrameFragmentBuffer(400);
	}

	@Override
	protected final void handlePayload(byte[] data) {

		nalBuffer.setTimestamp(timestamp);
		if (length < 14) {
			return;
		}
		// The NAL unit starts right after the 12-byte RTP header. FU-A parsing needs bytes 12 and
		// 13, hence the minimum length of 14.
		nalUnit = new NalUnit(data, 12, length - 12);

		int nalType = nalUnit.getType();
		Log.d("H264VideoReceiver", "Received FrameType is " + nalType
				+ ", seq no: " + sequenceNumber + " timestamp : " + timestamp);

		if (nalType == 0) {
			return;
		} else if (nalType == 7) {
			Log.i("H264VideoReceiver", "SPS received");
			// A later SPS or PPS replaces the stored one.
			sps = nalUnit;
			return;
		} else if (nalType == 8) {
			Log.i("H264VideoReceiver", "PPS received");
			pps = nalUnit;
			return;
		} else if (nalType == 24) { // STAP-A
			Log.e("H264VideoReceiver", "STAP-A 24 packet received");
			return;
		}
		// Unsupported nal types
		else if ((nalType >= 30 && nalType <= 31)
				|| (nalType >= 25 && nalType <= 27) || nalType == 29
				|| nalType == 6 || nalType == 9 || nalType == 10
				|| nalType == 11 || nalType == 12) {
			Log.w("H264VideoReceiver", nalType
					+ " type packet received. ignoring..");
			return;
		}

		else if (nalType == 1 || nalType == 5) {
			Log.i("H264VideoReceiver", "NAL type : " + nalType);

			if (nalType == 5) {
				// IDR slice received.
				nalBuffer.markComplete();
			}

			nalBuffer.add(nalUnit, sequenceNumber);

			// Slices accumulate until the marker bit ends the access unit.
			if (!hasMarker()) {
				return;
			}

			Log.i("H264VideoReceiver", "nalBuffer.isSequential(): "
					+ nalBuffer.isSequential());

			// Without an IDR, SPS or PPS, the units go out without parameter sets and are not
			// marked as a key frame.
			if ((!nalBuffer.isComplete()) || (sps == null) || (pps == null)) {
				playerFrame = new FramePlayer(nalBuffer.getUnits());
			} else {
				playerFrame = new FramePlayer(nalBuffer.getUnits(), sps, pps);
				playerFrame.setKeyFrame();
			}
			playerFrame.prepare();
			nalBuffer.reset();

		} else if (nalType == 28) { // FU-A
			Log.i("H264VideoReceiver", "NAL type : " + nalType);

			// FU header is byte 13: 0x80 is start, 0x40 is end, and the low 5 bits are the
			// original type.
			int endBit = (data[13] & 0x40) >> 6;

			int startBit = (data[13] & 0x80) >> 7;

			// A fragment with a new timestamp drops any partial unit left from the previous frame.
			if (timestamp != fragmentBuffer.getTimestamp()) {
				fragmentBuffer.reset();
			}

			if (startBit == 1) {
				// Rebuilds the NAL header from F and NRI of the FU indicator plus the type from
				// the FU header, e.g. 0x7c and 0x85 give 0x60 + 0x05 = 0x65.
				byte nalUnitData[] = new byte[length - 14 + 1]; // add 1 for the NAL header
				nalUnitData[0] = (byte) ((data[12] & 0xe0) + (data[13] & 0x1f));

				System.arraycopy(data, 14, nalUnitData, 1, length - 14);
				fragment = new EncodedFrame(nalUnitData);
				fragment.setStartFragment();
				
				Log.d("H264VideoReceiver", "received first fragment");
			} // middle or end fragment
			else {
				// Middle and end fragments skip both FU bytes and carry raw slice data.
				fragment = new EncodedFrame(data, 14, length - 14);
				if (endBit == 1) {
					fragment.setEndFragment();
				}
			}

			fragmentBuffer.addFragment(fragment, sequenceNumber);
			// Set after adding, so the next fragment is compared with this frame's timestamp.
			fragmentBuffer.setTimestamp(timestamp);

			if (!fragmentBuffer.isComplete()) {
				return;
			}

			Log.i("H264VideoReceiver", "received all fragments");
			NalUnit newNalUnit = new NalUnit(fragmentBuffer.assemble());
			Log.d("FrameType", "FrameType is fragmented "
					+ newNalUnit.getType() + ".");

			// IMP NOTE, sometime we may loose the initial sps and pps
			// packets, So in order to start at least the FramePlayer
			// instances, we send slices to Player with initiated sps and
			// pps packets.

			if ((newNalUnit.getType() == 5) && sps != null && pps != null) {
				// This slice(5), can be I slice, do not have to decode with
				// previous sps and pps
				playerFrame = new FramePlayer(newNalUnit, sps, pps);
				// A reassembled IDR with both parameter sets becomes a key frame and restarts the
				// fallback count.
				playerFrame.setKeyFrame();
				fallbackCount = 0;
			} else if (fallbackCount > 15 && sps != null && pps != null) {
				// as it has a high possibility that the packet losses, so
				// try to initialize it as I slice
				playerFrame = new FramePlayer(newNalUnit, sps, pps);
				// After 16 reassembled non-IDR units in a row, the next one is sent with SPS and
				// PPS, but not flagged as a key frame.
				fallbackCount = 0;
			} else {
				playerFrame = new FramePlayer(newNalUnit.getNalUnitData(), FramePlayer.H264);
				fallbackCount++;
			}
			playerFrame.prepare();
			fragmentBuffer.reset();

		} else {
			return;
		}

		if (playerFrame != null) {
			// Frames typed WITHOUT_KEY are neither queued nor used to start playback.
			if (playerFrame.getFrameType() == FramePlayer.WITHOUT_KEY) {
				// It can be a P slice, but from the past some I slice missing,
				// so trying to initialize first we returns
				return;
			}
			playerFrame.setTimestamp(this.timestamp);
			// Frames are queued, and playback started, only once both SPS and PPS are known. The
			// parameter sets reach the player before startPlayback initializes it.
			if ((sps != null) && (pps != null)) {
				player.addFrame(playerFrame);
			}
			if (!VideoPlayer.isPlaying) {
				if (sps != null && pps != null) {
					parameterSets = new H264ParameterSets(sps, pps);
					player.setParameterSets(parameterSets);
					startPlayback();
					Log.d("H264VideoReceiver", "isPlaying is "
							+ VideoPlayer.isPlaying
							+ ". Starting Video Player");
				}
			}
		}

	}

}

/*
 * Turns H.263+ RTP packets into playable frames. A packet with both the start bit and the marker
 * becomes a frame on its own. Otherwise, fragments are buffered until a packet with the marker
 * arrives, and then they are assembled. Each finished frame is queued on the player, and playback
 * starts if it is not running yet.
 */
package com.elvalio.itelmobiledialer.video.rtp;

import android.util.Log;

import com.elvalio.itelmobiledialer.video.encoding.EncodedFrame;
import com.elvalio.itelmobiledialer.video.player.FramePlayer;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

public final class H263PlusReceiver extends RtpReceiver {

	private FramePlayer playerFrame = null;
	private EncodedFrame frame = null;
	private int bufferSize = 400;
	private FrameFragmentBuffer fragmentBuffer = null;

	public H263PlusReceiver(VideoPlayer videoPlayer) {
		super();
		player = videoPlayer;
		fragmentBuffer = new FrameFragmentBuffer(bufferSize);
	}

	@Override
	protected final void handlePayload(byte[] data) {
		Log.d("ProcessData", "H263+");
		fragmentBuffer.setTimestamp(timestamp);
		// Payload bytes begin at offset 14, so shorter packets carry nothing and are dropped.
		if (length < 14) {
			return;
		}

		// The start flag is bit 0x04 of the first byte after the 12-byte RTP header.
		int startBit = (data[12] & 0x04) >> 2;
		if (startBit == 1) {
			if (!hasMarker()) {
				frame = new EncodedFrame(data, 14, length - 14);
				frame.setStartFragment();
				fragmentBuffer.addFragment(frame, sequenceNumber);
				return;
			} else {
				playerFrame = new FramePlayer(data, 14, length - 14, FramePlayer.H263_PLUS);
				playerFrame.prepare();
			}
		} else {
			// A packet without the start bit is a continuation. It ends the frame only when the
			// RTP marker is set.
			frame = new EncodedFrame(data, 14, length - 14);

			if (!hasMarker()) {
				fragmentBuffer.addFragment(frame, sequenceNumber);
				return;
			} else {
				frame.setEndFragment();
				fragmentBuffer.addFragment(frame, sequenceNumber);

				playerFrame = new FramePlayer(fragmentBuffer.assemble(), FramePlayer.H263_PLUS);
				playerFrame.prepare();
				fragmentBuffer.reset();
			}
		}

		// playerFrame is set on every path that reaches here, because all buffering paths return
		// earlier.
		if (playerFrame != null) {
			player.addFrame(playerFrame);
		}
		if (!VideoPlayer.isPlaying) {
			startPlayback();
		}
	}

}

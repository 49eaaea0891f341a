/*
 * Same reassembly flow as the H.263+ receiver, but the payload starts at offset 16 and frames are
 * tagged as H263. Complete frames go to the player, and playback starts on the first one.
 */
package com.elvalio.itelmobiledialer.video.rtp;

import com.elvalio.itelmobiledialer.video.encoding.EncodedFrame;
import com.elvalio.itelmobiledialer.video.player.FramePlayer;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

public final class H263Receiver extends RtpReceiver {

	private FramePlayer playerFrame = null;
	private EncodedFrame frame = null;
	private int bufferSize = 400;
	private FrameFragmentBuffer fragmentBuffer = null;

	public H263Receiver(VideoPlayer videoPlayer) {

		super();
		player = videoPlayer;
		fragmentBuffer = new FrameFragmentBuffer(bufferSize);
	}

	@Override
	protected final void handlePayload(byte[] data) {
		fragmentBuffer.setTimestamp(timestamp);
		// Anything at or below 16 bytes has no payload beyond the headers, so it is ignored.
		if (length < 16) {
			return;
		}
		int startBit = (data[12] & 0x04) >> 2;
		if (startBit == 1) {
			// Without the marker, this start packet is only the first fragment, and it waits in
			// the buffer.
			if (!hasMarker()) {
				frame = new EncodedFrame(data, 16, length - 16);
				frame.setStartFragment();
				fragmentBuffer.addFragment(frame, sequenceNumber);
				return;
			} else {
				playerFrame = new FramePlayer(data, 16, length - 16, FramePlayer.H263);
				playerFrame.prepare();
			}
		} else {
			frame = new EncodedFrame(data, 16, length - 16);

			if (!hasMarker()) {
				fragmentBuffer.addFragment(frame, sequenceNumber);
				return;
			} else {
				// The marker closes the frame, so the end flag makes isComplete true before the
				// fragments are joined.
				frame.setEndFragment();
				fragmentBuffer.addFragment(frame, sequenceNumber);

				playerFrame = new FramePlayer(fragmentBuffer.assemble(), FramePlayer.H263);
				playerFrame.prepare();
				fragmentBuffer.reset();
			}
		}
		if (playerFrame != null) {
			player.addFrame(playerFrame);
		}
		if (!VideoPlayer.isPlaying) {
			startPlayback();
		}
	}
}

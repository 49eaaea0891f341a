/*
 * End-to-end tests of the RTP receivers. A loopback sender writes RTP packets to
 * SIPProvider.videoSocket, and an H264, H263Plus or H263 receiver turns them into frames for a
 * VideoPlayer. A shadow MediaCodec records the format it is configured with and each input buffer
 * it is given. The tests check Annex B output with parameter sets, payload-header handling for
 * both H.263 formats, skipping of early, duplicate and short packets, reassembly of reordered
 * fragments, and that stopping the receiver ends playback.
 */
package com.elvalio.itelmobiledialer.video.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.video.rtp.H263PlusReceiver;
import com.elvalio.itelmobiledialer.video.rtp.H263Receiver;
import com.elvalio.itelmobiledialer.video.rtp.H264Receiver;
import com.elvalio.itelmobiledialer.video.rtp.RtpReceiver;

/** Sends RTP packets over loopback to a real receiver and its player. */
@RunWith(RobolectricTestRunner.class)
public class VideoReceiveTest {
	/**
	 * The codec callbacks can fill this off the test thread while awaitFrames reads it.
	 */
	private final List<byte[]> decoded = new CopyOnWriteArrayList<byte[]>();
	private volatile MediaFormat configured;
	private DatagramSocket sender;
	private VideoPlayer player;
	private RtpReceiver receiver;

	@Before
	public void setUp() throws Exception {
		// Port 0 on loopback lets the system pick a free port; receivers read this static socket,
		// so it is set before any receiver starts.
		SIPProvider.videoSocket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		sender = new DatagramSocket();
		// A Surface over a SurfaceTexture gives the decoder something to render into.
		player = new VideoPlayer(new Surface(new SurfaceTexture(0)));
	}

	@After
	public void tearDown() {
		// The receiver is stopped before the sockets are closed.
		receiver.stopReceiving();
		SIPProvider.videoSocket.close();
		sender.close();
	}

	/** A decoder for mime that keeps what it is configured with and given. */
	private void decoder(String mime) {
		// process() copies all of a buffer's remaining bytes, so each entry in decoded is exactly
		// one queued frame.
		ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(1024, 1024,
				new ShadowMediaCodec.CodecConfig.Codec() {
					@Override
					public void process(ByteBuffer in, ByteBuffer out) {
						byte frame[] = new byte[in.remaining()];
						in.get(frame);
						decoded.add(frame);
					}

					@Override
					public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
						configured = format;
					}
				}));
	}

	private void start(RtpReceiver rtpReceiver) {
		receiver = rtpReceiver;
		receiver.start();
	}

	private void send(int seq, boolean marker, int... payload) throws Exception {
		// A 12-byte RTP header: 0x80 is version 2 with no padding, extension or CSRCs; byte 1 is
		// the marker bit plus payload type 96; bytes 2–3 hold the sequence number big-endian; SSRC
		// stays zero.
		byte packet[] = new byte[12 + payload.length];
		packet[0] = (byte) 0x80;
		packet[1] = (byte) (marker ? 0x80 | 96 : 96);
		packet[2] = (byte) (seq >> 8);
		packet[3] = (byte) seq;
		// 0x0bb8 is 3000, which the player turns into 3000 × 1000 / 90 = 33333 µs.
		packet[6] = 0x0b; // timestamp 3000
		packet[7] = (byte) 0xb8;
		for (int i = 0; i < payload.length; i++) {
			packet[12 + i] = (byte) payload[i];
		}
		sender.send(new DatagramPacket(packet, packet.length, SIPProvider.videoSocket.getLocalSocketAddress()));
	}

	private void awaitFrames(int count) throws InterruptedException {
		// Waits up to 500 × 20 ms = 10 s, stopping early once enough frames are in; the
		// exact-count assert then catches extra frames.
		for (int i = 0; i < 500 && decoded.size() < count; i++) {
			Thread.sleep(20);
		}
		assertEquals(count, decoded.size());
	}

	private static byte[] bytes(int... values) {
		byte result[] = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = (byte) values[i];
		}
		return result;
	}

	@Test
	public void h264KeyFrameStartsPlaybackInAnnexB() throws Exception {
		decoder("video/avc");
		start(new H264Receiver(player));
		// SPS and PPS are not decoded as frames; they turn up in the csd entries and before the
		// key frame.
		send(1, false, 0x67, 0x42, 0x00, 0x1e); // SPS
		send(2, false, 0x68, 0xce, 0x38, 0x80); // PPS
		send(3, true, 0x41, 0x9a, 0x01); // P slice before any key frame: dropped
		// FU-A indicator 0x7c with header 0x85 (start bit, type 5) rebuilds the NAL header (0x7c &
		// 0xe0) | 5 = 0x65, as decoded.get(0) shows.
		send(5, false, 0x7c, 0x05, 0x11, 0x22); // FU-A middle of the IDR slice
		send(4, false, 0x7c, 0x85, 0x88, 0x80); // FU-A start
		send(6, true, 0x7c, 0x45, 0x33); // FU-A end
		send(7, true, 0x41, 0x9a, 0x02); // P slice
		// The duplicate yields no second frame, so only four frames are expected.
		send(7, true, 0x41, 0x9a, 0x02); // the same packet again
		send(8, true, 0x41, 0x9a, 0x03);
		send(9, false, 0x7c); // FU-A cut short: skipped
		send(10, true, 0x41, 0x9a, 0x04);
		awaitFrames(4);

		assertEquals("video/avc", configured.getString(MediaFormat.KEY_MIME));
		assertEquals(ByteBuffer.wrap(bytes(0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1e)), configured.getByteBuffer("csd-0"));
		assertEquals(ByteBuffer.wrap(bytes(0, 0, 0, 1, 0x68, 0xce, 0x38, 0x80)), configured.getByteBuffer("csd-1"));
		// The key frame arrives with both parameter sets in front, each behind a start code.
		assertArrayEquals(bytes(0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1e, 0, 0, 0, 1, 0x68, 0xce, 0x38, 0x80,
				0, 0, 0, 1, 0x65, 0x88, 0x80, 0x11, 0x22, 0x33), decoded.get(0));
		assertArrayEquals(bytes(0, 0, 0, 1, 0x41, 0x9a, 0x02), decoded.get(1));
		assertArrayEquals(bytes(0, 0, 0, 1, 0x41, 0x9a, 0x03), decoded.get(2));
		assertArrayEquals(bytes(0, 0, 0, 1, 0x41, 0x9a, 0x04), decoded.get(3));
	}

	@Test
	public void h263PlusPictureGetsItsStartCodeBack() throws Exception {
		decoder("video/3gpp");
		start(new H263PlusReceiver(player));
		// Header 04 00 has the P bit set, so its two zero bytes are restored in front of 80 02 1c;
		// the next packet's header 00 00 is stripped and 55 66 appended.
		send(1, false, 0x04, 0x00, 0x80, 0x02, 0x1c); // P bit set
		send(2, true, 0x00, 0x00, 0x55, 0x66);
		awaitFrames(1);
		assertEquals("video/3gpp", configured.getString(MediaFormat.KEY_MIME));
		assertArrayEquals(bytes(0, 0, 0x80, 0x02, 0x1c, 0x55, 0x66), decoded.get(0));
	}

	@Test
	public void h263PictureIsJoined() throws Exception {
		decoder("video/3gpp");
		start(new H263Receiver(player));
		// The first four bytes of each packet are a payload header that is stripped; the rest is
		// joined as 00 00 80 02 + 1c 55.
		send(1, false, 0x04, 0, 0, 0, 0x00, 0x00, 0x80, 0x02);
		send(2, true, 0x00, 0, 0, 0, 0x1c, 0x55);
		awaitFrames(1);
		assertEquals("video/3gpp", configured.getString(MediaFormat.KEY_MIME));
		assertArrayEquals(bytes(0x00, 0x00, 0x80, 0x02, 0x1c, 0x55), decoded.get(0));
	}

	@Test
	public void stopReceivingEndsPlayback() throws Exception {
		decoder("video/3gpp");
		start(new H263PlusReceiver(player));
		send(1, true, 0x04, 0x00, 0x80, 0x02); // a whole picture in one packet
		awaitFrames(1);
		assertTrue(VideoPlayer.isPlaying);
		MediaCodec decoder = player.decoder;
		assertTrue(decoder != null);
		// Stopping must clear isPlaying and leave player.decoder null.
		receiver.stopReceiving();
		assertFalse(VideoPlayer.isPlaying);
		assertNull(player.decoder);
	}
}

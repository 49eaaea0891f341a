/*
 * Pairs an H.264 SPS with its PPS; VideoPlayer.initialize feeds both to the decoder.
 */
package com.elvalio.itelmobiledialer.video.encoding;

public final class H264ParameterSets {
	private NalUnit sps, pps;

	public H264ParameterSets(NalUnit sps, NalUnit pps) {
		this.sps = sps;
		this.pps = pps;
	}

	public final NalUnit getSps() {
		return sps;
	}

	public final NalUnit getPps() {
		return pps;
	}
}

package com.elvalio.itelmobiledialer.video.encoding;

import java.util.Arrays;

public final class NalUnit {
	private byte data[];

	/**
	 * Keeps the array itself. getType reads its first byte, so it must not be empty.
	 */
	public NalUnit(byte[] data) {
		this.data = data;
	}

	// copies the slice: the receiver reuses its packet buffer
	public NalUnit(byte[] data, int offset, int length) {
		this.data = Arrays.copyOfRange(data, offset, offset + length);
	}

	/** nal_unit_type, the low five bits of the NAL header */
	public final int getType() {
		// For example, 0x67 gives 7 (SPS) and 0x7c gives 28.
		return data[0] & 0x1f;
	}

	/** the unit's bytes, header included */
	public final byte[] getNalUnitData() {
		return data;
	}
}

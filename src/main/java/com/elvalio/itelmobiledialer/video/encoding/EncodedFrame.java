/*
 * Holds one encoded video chunk's bytes with two flags that mark it as the start or end of a
 * fragmented frame; each flag can only be turned on.
 */
package com.elvalio.itelmobiledialer.video.encoding;

import java.util.Arrays;

public final class EncodedFrame {
	private byte data[];
	private boolean startFragment = false, endFragment = false;

	public EncodedFrame(byte[] data) {
		// Keeps the caller's array itself, so later writes to that array show through getData().
		this.data = data;
	}

	// copies the slice: the receiver reuses its packet buffer
	public EncodedFrame(byte[] data, int offset, int length) {
		this.data = Arrays.copyOfRange(data, offset, offset + length);
	}

	public final byte[] getData() {
		return data;
	}

	public final int getLength() {
		return data.length;
	}

	public final void setStartFragment() {
		startFragment = true;
	}

	public final boolean isStartFragment() {
		return startFragment;
	}

	public final void setEndFragment() {
		endFragment = true;
	}

	public final boolean isEndFragment() {
		return endFragment;
	}
}

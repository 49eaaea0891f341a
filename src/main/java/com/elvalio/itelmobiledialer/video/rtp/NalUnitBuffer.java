/*
 * Holds NAL units in sequence-number order for one access unit, together with a completeness flag
 * that the caller sets. The caller adds units, reads them with getUnits once the marker packet
 * arrives, and then resets. isSequential reports whether any sequence number is missing.
 */
package com.elvalio.itelmobiledialer.video.rtp;

import com.elvalio.itelmobiledialer.video.encoding.NalUnit;

// TODO : duplicate test
public final class NalUnitBuffer {
	private NalUnit units[];
	private int sequenceNumbers[];
	private boolean complete = false;
	private int count = 0;
	private long timestamp = -1;
	private int capacity = -1;

	public NalUnitBuffer() {
		capacity = 400;
		units = new NalUnit[capacity];
		sequenceNumbers = new int[capacity];
	}

	public final void add(NalUnit nalunit, int seqNum) {
		// When the buffer is full, every unit held so far is discarded before this one is stored.
		if (count >= capacity) {
			// no room left, drop the buffered units
			reset();
		}
		units[count] = nalunit;
		sequenceNumbers[count] = seqNum;
		count++;

		// sorting sequence numbers
		for (int i = count - 1; i > 0; i--) {
			// The same wraparound-aware insertion sort as FrameFragmentBuffer uses: the signed
			// 16-bit difference keeps 0 after 65535.
			if ((short) (sequenceNumbers[i - 1] - sequenceNumbers[i]) > 0) {
				// swapping
				NalUnit temp = units[i - 1];
				units[i - 1] = units[i];
				units[i] = temp;

				sequenceNumbers[i - 1] = sequenceNumbers[i - 1]
						^ sequenceNumbers[i];
				sequenceNumbers[i] = sequenceNumbers[i - 1]
						^ sequenceNumbers[i];
				sequenceNumbers[i - 1] = sequenceNumbers[i - 1]
						^ sequenceNumbers[i];
			} else {
				break;
			}
		}
	}

	public final void setTimestamp(long stamp) {
		timestamp = stamp;
	}

	/**
	 * complete stays true until reset, no matter what is added afterwards.
	 */
	public final void markComplete() {
		complete = true;
	}

	public final boolean isComplete() {
		return complete;
	}

	public final boolean isSequential() {
		for (int i = 1; i < count; i++) {
			// Each number must be exactly one more than the one before it, modulo 65536. So 65535
			// followed by 0 passes, because (65535+1)&0xffff is 0.
			if (sequenceNumbers[i] != ((sequenceNumbers[i - 1] + 1) & 0xffff)) {
				return false;
			}
		}

		return true; // all frames accounted for successfully
	}

	public final NalUnit[] getUnits() {
		// Returns a new array with only the first count entries, so the stale slots beyond count
		// are not exposed.
		NalUnit returnUnits[] = new NalUnit[count];
		System.arraycopy(units, 0, returnUnits, 0, count);
		return returnUnits;
	}

	public final void reset() {	
		// Clearing the count and the flag is enough; old references are overwritten by later adds.
		count = 0;
		complete = false;
	}
}

/*
 * Collects the RTP fragments of one frame in sequence-number order until both a start and an end
 * fragment have arrived, then joins their bytes into one array. Callers add fragments, check
 * isComplete, and call assemble, which also clears the buffer. The timestamp is only stored here;
 * callers set and compare it.
 */
package com.elvalio.itelmobiledialer.video.rtp;

import android.util.Log;

import com.elvalio.itelmobiledialer.video.encoding.EncodedFrame;

public final class FrameFragmentBuffer {
	
	private int capacity = -1;
	private EncodedFrame fragments[];
	private int sequenceNumbers[];
	private boolean hasStart =false, hasEnd = false;
	private int totalSize = 0;
	private int count = 0;
	private long timestamp = -1;

	public FrameFragmentBuffer(int size) {
		capacity = size;
		fragments = new EncodedFrame[capacity];
		sequenceNumbers = new int[capacity];
	}

	// TODO : add duplicate check
	public final void addFragment(EncodedFrame frame, int seqNum) {
		// When the buffer is full, every fragment held so far is dropped and this one starts a new
		// set.
		if (count >= capacity) {
			// no room left for this frame, drop the incomplete fragments
			reset();
		}
		totalSize += frame.getLength();
		fragments[count] = frame;
		sequenceNumbers[count] = seqNum;
		count++;

		// A fragment flagged as both start and end only sets hasStart.
		if (frame.isStartFragment()) {
			hasStart = true;
		} else if (frame.isEndFragment()) {
			hasEnd = true;
		}		

		// sorting sequence number
		for (int i = count - 1; i > 0; i--) {
			if ((short) (sequenceNumbers[i - 1] - sequenceNumbers[i]) > 0) {
				// swapping elements
				EncodedFrame temp = fragments[i - 1];
				fragments[i - 1] = fragments[i];
				fragments[i] = temp;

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

	public final boolean isComplete() {
		return (hasStart && hasEnd);
	}

	public final byte[] assemble() {
		// totalSize is the sum of the fragment lengths, and the data is copied in sorted order.
		byte tempData[] = new byte[totalSize];
		int currentCount = 0;
		for (int i = 0; i < count; i++) {
			byte data[] = fragments[i].getData();
			System.arraycopy(data, 0, tempData, currentCount, data.length);
			currentCount += data.length;			
		}
		reset();
		return tempData;
	}
	
	public final long getTimestamp(){
		return timestamp;
	}
	
	public final void setTimestamp(long stamp){
		timestamp = stamp;
	}
	
	/**
	 * Array slots and the timestamp are kept; only the counters and flags are cleared.
	 */
	public final void reset(){
		Log.d("FrameFragmentBuffer", "resetting frameFragment buffer");
		totalSize = 0;
		count = 0;
		hasStart = false;
		hasEnd = false;
	}

}

/*
 * Base thread for the video receivers. It reads RTP packets from the shared SIPProvider video
 * socket, parses the timestamp, SSRC and sequence number into fields, and passes each packet it
 * has not seen before to handlePayload in the subclass. The subclasses read the protected fields
 * and buffer during that call, so the fields are only valid for the current packet. running is
 * static, so stopping one receiver stops the loop of every receiver.
 */
package com.elvalio.itelmobiledialer.video.rtp;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;

public abstract class RtpReceiver extends Thread{
	protected static volatile boolean running = false;
	protected VideoPlayer player = null;
	public String state="INITIAL";
	protected int ssrc = -1;
	protected long timestamp = -1;
	protected int sequenceNumber = -1;
	protected int length = -1;
	protected byte[] buffer = new byte[2048];
	/**
	 * seqHistory remembers the last sequence number seen in each of 50 slots; this is used to skip
	 * duplicates.
	 */
	protected int windowSize = 50;
	protected int seqHistory[] = new int[windowSize];
	protected DatagramPacket packet;
	protected abstract void handlePayload(byte[] payload);

	protected final boolean hasMarker() {
		// Reads the RTP marker bit, the high bit of byte 1. It always looks at buffer, the array
		// that the current packet was received into.
		return (buffer[1] & 0x80) != 0;
	}

	@Override
	public void start() {
		running = true;
		super.start();
	}
	
	/**
	 * Clearing running, together with interrupt, ends the receive loop. The shared playing flag is
	 * cleared before the player is told to stop.
	 */
	public final void stopReceiving() {
		running = false;
		interrupt();
		VideoPlayer.isPlaying = false;	
		player.stopPlaying();
	}
	
	protected final void startPlayback() {
		if (!VideoPlayer.isPlaying) {
			// While the state is "PAUSED", playback is not started, even when frames arrive.
			if (!state.equals("PAUSED")) {
				VideoPlayer.isPlaying = true;
				player.initialize();
				player.startPlaying();
			}
		}
	}

	public RtpReceiver() {
		super();
		running = false;
		// -1 marks an empty slot, because a real sequence number is never negative.
		Arrays.fill(seqHistory, -1);
	}

	@Override
	public void run() {
    	
		packet = new DatagramPacket(buffer, buffer.length);
    	
    	try {
    		if(SIPProvider.videoSocket == null|| SIPProvider.videoSocket.isClosed()){
    			stopReceiving();
    			return;
    		}
    		
    		// A read blocks for up to 200 seconds. A timeout is logged and the loop continues, so
    		// the running flag is only checked again after a packet arrives or a timeout.
    		SIPProvider.videoSocket.setSoTimeout(200 * 1000);
    	} catch (SocketException e1) {
    		e1.printStackTrace();
    	}
    	
		// buffer is replaced after packet was built, so setData on each pass is what makes packet
		// write into the current buffer.
		buffer = new byte[2048];
		while(running) {
			try {
				packet.setData(buffer);
                packet.setLength(buffer.length);
                if(SIPProvider.videoSocket == null || SIPProvider.videoSocket.isClosed()){    			
        			running = false;
        			return;
        		}
                 
                try{
					SIPProvider.videoSocket.receive(packet);	
				} catch (SocketException e) {
					e.printStackTrace();
					running = false;
					return;
				}
	               
                if (!running) {
    				return;
    			}
			} catch (SocketTimeoutException e) {
				e.printStackTrace();					
				continue;
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}	
	
            byte[] data = packet.getData();
            length = packet.getLength();
            
            // Empty datagrams have no header and are skipped.
            if(length == 0) {
            	continue;
            }
           
            // The timestamp comes from bytes 4 to 7 of the RTP header, big-endian.
            timestamp = (((buffer[4] & 0xff) << 24) |
				((buffer[5] & 0xff) << 16) |
				((buffer[6] & 0xff) << 8) |
				(buffer[7] & 0xff));

            // The SSRC is taken from the first packet only and is never updated afterwards.
            if (ssrc == -1)
            	ssrc = (((buffer[8] & 0xff) << 24) |
				((buffer[9] & 0xff) << 16) |
				((buffer[10] & 0xff) << 8) |
				(buffer[11] & 0xff));
            
            int lastSequenceNumber = sequenceNumber;
            // The sequence number comes from bytes 2 and 3, in the range 0 to 65535.
            sequenceNumber = ((buffer[2] & 0xff) << 8) | (buffer[3] & 0xff);
            Log.d("RtpReceiver", "Last Sequence No: " + lastSequenceNumber + " current Seq no: " + sequenceNumber);
            
            // This only logs gaps. It does not run for the first packet, and it does not run
            // across a wrap, where the new number is smaller than the last one.
            for (int i = (lastSequenceNumber + 1); i < sequenceNumber; i++){            	
            	if(lastSequenceNumber == -1){
            		break;
            	}
            	Log.e("RtpReceiver", "Packet Missing! Sequence No: " + i);
            }
                  
			if (!running) {
				return;
			}
			
			// try to handle payload if we haven't seen the packet before
			if (seqHistory[sequenceNumber % windowSize] != sequenceNumber) {
				handlePayload(data);
				seqHistory[sequenceNumber % windowSize] = sequenceNumber;
			}
		}
	}	

}

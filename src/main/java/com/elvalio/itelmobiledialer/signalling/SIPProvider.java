package com.elvalio.itelmobiledialer.signalling;

import java.net.DatagramSocket;

/**
 * The SIP side of a call. Only the video socket lives here: the call set-up
 * that opens it is not part of this project, and its caller sets it.
 */
public final class SIPProvider {
	/** the UDP socket that the call's RTP video arrives on */
	public static DatagramSocket videoSocket = null;
}

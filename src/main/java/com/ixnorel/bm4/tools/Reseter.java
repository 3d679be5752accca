/*
 * Broadcasts a reset command carrying a 32-bit uid over UDP, once per address on each adapter that
 * is not loopback, virtual or point-to-point. Each send uses its own socket bound to that address.
 * A failure on one address is swallowed so the others are still tried, and a failure while listing
 * interfaces ends the call silently.
 */
package com.ixnorel.bm4.tools;

import com.ixnorel.bm4.enduser.model.ComPacket;
import com.ixnorel.common.lib.DataConvert;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class Reseter {

	public Reseter() {

	}

	/**
	 * An interface with two addresses sends the packet twice, once from each address.
	 */
	public static void resetCu( long uid ) {
		try {
			Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
			for( NetworkInterface iface : Collections.list( ifaces ) ) {
				// Keep usable adapters only...
				if( iface.isLoopback() ) {
					continue;
				}
				List<InterfaceAddress> ifAddress = iface.getInterfaceAddresses();
				if( ifAddress == null ) {
					continue;
				}
				for( InterfaceAddress ifAddr : ifAddress ) {
					if( ifAddr == null ) {
						continue;
					}
					if( iface.isVirtual() ) {
						continue;
					}
					if( iface.isPointToPoint() ) {
						continue;
					}
					// Port 0 lets the system pick a free local port; binding to this address
					// decides which adapter the broadcast leaves from.
					InetAddress interfaceAddr = ifAddr.getAddress();
					DatagramSocket socket = null;
					try {
						// assuming ipv4 format
						socket = new DatagramSocket( 0, interfaceAddr );
						byte[] buffer = new byte[ 4 ];
						DataConvert.setU32( uid, buffer, 0 );
						ComPacket pkt = new ComPacket( ComPacket.CMD.CMD_RESET_CU, buffer );

						// The limited broadcast address reaches every host on the local segment at
						// port 52000.
						DatagramPacket txPacket = new DatagramPacket( pkt.getBuffer(), pkt.getBuffer().length,
								InetAddress.getByName( "255.255.255.255" ), 52000 );
						socket.send( txPacket );
					} catch( Exception e ) {
						// this adapter cannot send; go on with the next one
					} finally {
						if( socket != null ) {
							socket.close();
						}
					}
				}
			}
		} catch( Exception e ) {
		}
	}

	public static void main( String[] args ) {
		resetCu( 0x01AA3ED0L );
	}

}

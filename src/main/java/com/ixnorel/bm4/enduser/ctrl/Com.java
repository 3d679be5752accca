package com.ixnorel.bm4.enduser.ctrl;

import com.ixnorel.bm4.enduser.model.ComPacket;
import com.ixnorel.bm4.enduser.model.DiscoverDescriptor;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A link to one CU, over Ethernet (ComEth) or USB (ComUsb). The received packets are handed to
 * the listeners on the link's reader thread.
 */
public abstract class Com {

	public interface ICom {
		void onPacketReceived(ComPacket pkt);
	}

	private final DiscoverDescriptor mDescriptor;
	// Read by the reader thread while listeners are added or removed
	protected final CopyOnWriteArrayList<ICom> mListeners = new CopyOnWriteArrayList<ICom>();

	public Com(DiscoverDescriptor descriptor) {
		mDescriptor = descriptor;
	}

	public DiscoverDescriptor getDescriptor() {
		return mDescriptor;
	}

	public void addListener(ICom listener) {
		mListeners.addIfAbsent(listener);
	}

	public void removeListener(ICom listener) {
		mListeners.remove(listener);
	}

	public abstract boolean connect();

	public abstract void disconnect();

	public abstract boolean sendPacket(ComPacket pkt);

	/** Sends to every CU reachable on the link's interface, outside of any connection. */
	public abstract boolean sendPacketBroadcast(ComPacket pkt);

	/** @return the next broadcast reply, or null after timeout ms */
	public abstract ComPacket recvPacketBroadcast(int timeout);

	public abstract boolean isBootloaderCapable();

	public abstract String getConnectionName();
}

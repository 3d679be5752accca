package com.ixnorel.bm4.enduser.ctrl;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote control of a local database engine running in its own JVM.<br>
 * Each engine exports itself and binds under its RMI_NAME on its RMI_PORT;
 * DatabaseConnector.closeDbEngines() looks it up there and closes it.
 */
public interface IDatabaseEngine extends Remote {
	/**
	 * Ask the engine to shut down (its JVM exits).
	 * 
	 * @throws RemoteException
	 */
	void close() throws RemoteException;
}

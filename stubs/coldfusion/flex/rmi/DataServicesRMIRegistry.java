/*
 * Stand-in for ColdFusion: the RMI registry that ColdFusion and the Flex adapter share. The port
 * is the system property coldfusion.rmi.port, 1099 by default.
 */
package coldfusion.flex.rmi;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

public class DataServicesRMIRegistry {

	private static Registry registry;

	public static int getDefaultPort() {
		return Integer.getInteger("coldfusion.rmi.port", 1099);
	}

	/**
	 * Creates the registry on the port unless this JVM already did, or another process holds it.
	 */
	public static synchronized void startRegistry() {
		if (registry != null) {
			return;
		}
		try {
			registry = LocateRegistry.createRegistry(getDefaultPort());
		} catch (RemoteException e) {
			// already running on this port
		}
	}

	/**
	 * Drops the registry this JVM started, if any, and starts a new one.
	 */
	public static synchronized void forceStartRegistry() {
		if (registry != null) {
			try {
				UnicastRemoteObject.unexportObject(registry, true);
			} catch (RemoteException e) {
				// not exported any more
			}
			registry = null;
		}
		startRegistry();
	}
}

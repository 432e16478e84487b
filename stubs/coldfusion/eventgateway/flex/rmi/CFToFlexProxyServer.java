/*
 * Stand-in for ColdFusion: the RMI object that CFEventGatewayAdapter binds as
 * cfeventadapter/<destination>. ColdFusion calls sendToFlex to push a message to the Flex
 * clients; the caller's host must pass the adapter's verifyHost.
 */
package coldfusion.eventgateway.flex.rmi;

import coldfusion.flex.CFEventGatewayAdapter;

import flex.messaging.messages.AsyncMessage;

import java.rmi.AccessException;
import java.rmi.RemoteException;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;

public class CFToFlexProxyServer extends UnicastRemoteObject implements CFToFlexProxy {

	private static final long serialVersionUID = 1L;

	private final transient CFEventGatewayAdapter adapter;

	public CFToFlexProxyServer(CFEventGatewayAdapter adapter) throws RemoteException {
		this.adapter = adapter;
	}

	@Override
	public void sendToFlex(AsyncMessage message) throws RemoteException {
		String host;
		try {
			host = getClientHost();
		} catch (ServerNotActiveException e) {
			host = "localhost";
		}
		if (!adapter.verifyHost(host)) {
			throw new AccessException("host " + host + " may not send to Flex");
		}
		adapter.send(message);
	}
}

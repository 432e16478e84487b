/*
 * Stand-in for ColdFusion: what ColdFusion sees over RMI of the Flex adapter bound as
 * cfeventadapter/<destination>.
 */
package coldfusion.eventgateway.flex.rmi;

import flex.messaging.messages.AsyncMessage;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface CFToFlexProxy extends Remote {

	void sendToFlex(AsyncMessage message) throws RemoteException;
}

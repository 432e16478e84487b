/*
 * Stand-in for ColdFusion: the remote interface of a ColdFusion event gateway that
 * CFEventGatewayAdapter sends Flex messages to. ColdFusion is not served by any registry.
 */
package coldfusion.eventgateway.flex.rmi;

import flex.messaging.messages.AsyncMessage;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface FlexToCFProxy extends Remote {

	boolean sendToCFGateway(AsyncMessage message) throws RemoteException;
}

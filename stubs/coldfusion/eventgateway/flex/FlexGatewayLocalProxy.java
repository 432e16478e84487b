/*
 * Stand-in for ColdFusion: the event gateway inside the same server, which CFEventGatewayAdapter
 * loads by name. It keeps each message it receives, in order, in received.
 */
package coldfusion.eventgateway.flex;

import coldfusion.eventgateway.flex.rmi.FlexToCFProxy;

import flex.messaging.messages.AsyncMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FlexGatewayLocalProxy implements FlexToCFProxy {

	public static final List<AsyncMessage> received = new CopyOnWriteArrayList<>();

	@Override
	public boolean sendToCFGateway(AsyncMessage message) {
		received.add(message);
		return true;
	}
}

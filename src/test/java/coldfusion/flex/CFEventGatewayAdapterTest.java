/*
 * Checks that the gateway adapter passes messages from a broker's message destinations to an event
 * gateway, either in-process through FlexGatewayLocalProxy or through an RMI registry, and that it
 * rejects messages it can't route. A helper builds a started broker whose destinations are
 * described by short strings. A further test shows that a destination with no gatewayid makes
 * setup throw.
 */
package coldfusion.flex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.eventgateway.flex.FlexGatewayLocalProxy;

import flex.management.runtime.messaging.MessageDestinationControl;
import flex.messaging.MessageBroker;
import flex.messaging.MessageDestination;
import flex.messaging.MessageException;
import flex.messaging.config.ConfigMap;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.security.LoginManager;
import flex.messaging.services.MessageService;
import flex.messaging.util.RedeployManager;

import coldfusion.eventgateway.flex.rmi.CFToFlexProxy;
import coldfusion.eventgateway.flex.rmi.FlexToCFProxy;
import com.jalrevo.test.TestSupport;

import java.rmi.AccessException;
import java.rmi.ServerException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.server.UnicastRemoteObject;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import flex.messaging.config.ConfigurationException;

import org.junit.jupiter.api.Test;

class CFEventGatewayAdapterTest {

	/**
	 * Counter that gives each broker a distinct id, so the brokers several tests build in one JVM
	 * don't share a name.
	 */
	static int brokers;

	/**
	 * A started broker whose message service has the adapter registered as "cfgateway" and one
	 * destination per "id;property=value;..." using it.
	 */
	static MessageService service(String... destinationsAndProps) {
		// The first argument turns management on; the second test reads a destination's control.
		MessageBroker broker = new MessageBroker(true, "broker" + ++brokers);
		broker.setLoginManager(new LoginManager());
		broker.setRedeployManager(new RedeployManager());
		MessageService service = (MessageService) broker.createService("message-service", MessageService.class.getName());
		service.registerAdapter("cfgateway", CFEventGatewayAdapter.class.getName());
		for (String spec : destinationsAndProps) {
			// A spec such as cf;gatewayid=gw1 gives destination cf with property gatewayid=gw1;
			// splitting at the first = only keeps any later = inside the value.
			String[] parts = spec.split(";");
			ConfigMap props = new ConfigMap();
			for (int i = 1; i < parts.length; i++) {
				String[] kv = parts[i].split("=", 2);
				props.addProperty(kv[0], kv[1]);
			}
			MessageDestination destination = (MessageDestination) service.createDestination(parts[0]);
			destination.addChannel("my-amf");
			destination.createAdapter("cfgateway").initialize("cfgateway", props);
		}
		// Started only after every destination and adapter is set up.
		broker.start();
		return service;
	}

	static AsyncMessage message(String destination, Object body) {
		AsyncMessage message = new AsyncMessage();
		message.setDestination(destination);
		message.setBody(body);
		return message;
	}

	@Test
	void localGatewayReceivesTheMessagesWithGatewayIdAndCredentials() {
		// The wildcard gatewayid on destination any means each message must name its gateway in a
		// header, as the checks below show.
		MessageService service = service("cf;gatewayid=gw1;remote-username=cfuser;remote-password=secret", "any;gatewayid=*");
		AsyncMessage sent = message("cf", "hello");
		service.serviceMessage(sent);
		// The adapter adds the gatewayid, and the remote username and password as CFusername and
		// CFpassword headers, to what the gateway receives.
		AsyncMessage got = FlexGatewayLocalProxy.received.get(0);
		assertEquals("hello", got.getBody());
		assertEquals("gw1", got.getHeader("gatewayid"));
		assertEquals("cfuser", got.getHeader("CFusername"));
		assertEquals("secret", got.getHeader("CFpassword"));

		// With no gatewayid header on a wildcard destination the message is rejected, and the size
		// check below shows it never reached the gateway.
		assertThrows(MessageException.class, () -> service.serviceMessage(message("any", "no id")));
		AsyncMessage named = message("any", "named");
		named.setHeader("gatewayid", "gw7");
		service.serviceMessage(named);
		assertEquals(2, FlexGatewayLocalProxy.received.size());
		assertEquals("gw7", FlexGatewayLocalProxy.received.get(1).getHeader("gatewayid"));
	}

	/** An event gateway in a remote ColdFusion, bound in the registry */
	static class Gateway implements FlexToCFProxy {
		/**
		 * Thread-safe list, because RMI calls arrive on threads other than the test's own.
		 */
		final List<AsyncMessage> received = new CopyOnWriteArrayList<>();

		@Override
		public boolean sendToCFGateway(AsyncMessage message) {
			received.add(message);
			return true;
		}
	}

	@Test
	void remoteColdFusionTalksOverRmi() throws Exception {
		int port = TestSupport.freePort();
		// Set before the broker starts, so the adapters bind themselves in a registry on this free
		// port.
		System.setProperty("coldfusion.rmi.port", String.valueOf(port));
		MessageService service = service("cfr;gatewayid=gw1;gatewayhost=localhost;allowedIPs=127.0.0.1",
				"closed;gatewayid=gw2;gatewayhost=localhost;allowedIPs=192.0.2.7");
		String registry = "//localhost:" + port + "/";
		// Each adapter is bound as cfeventadapter/ followed by its destination id.
		CFToFlexProxy adapter = (CFToFlexProxy) Naming.lookup(registry + "cfeventadapter/cfr");

		Gateway gateway = new Gateway();
		// The gateway is bound only after the broker has started, and delivery still works, so the
		// adapter looks it up when it sends.
		Naming.rebind(registry + "cfeventgateway/gw1", UnicastRemoteObject.exportObject(gateway, 0));
		service.serviceMessage(message("cfr", "to cf"));
		assertEquals("to cf", gateway.received.get(0).getBody());
		assertEquals("gw1", gateway.received.get(0).getHeader("gatewayid"));
		// No gateway gw2 is ever bound, so delivery to destination closed fails.
		assertThrows(MessageException.class, () -> service.serviceMessage(message("closed", "nobody bound gw2")));

		MessageDestinationControl control = (MessageDestinationControl) service.getDestination("cfr").getControl();
		adapter.sendToFlex(message("cfr", "to flex"));
		// The control counts the messages the adapter pushed into the service from RMI.
		assertEquals(1, control.getServiceMessageFromAdapterCount());
		CFToFlexProxy closed = (CFToFlexProxy) Naming.lookup(registry + "cfeventadapter/closed");
		ServerException refused = assertThrows(ServerException.class, () -> closed.sendToFlex(message("closed", "refused")));
		// The caller is not in destination closed's allowedIPs; the AccessException thrown on the
		// server reaches the client wrapped in ServerException.
		assertTrue(refused.getCause() instanceof AccessException);

		service.stop();
		// Stopping the service unbinds the adapters from the registry.
		assertThrows(NotBoundException.class, () -> Naming.lookup(registry + "cfeventadapter/cfr"));
	}

	@Test
	void destinationWithoutGatewayIdFailsToStart() {
		RuntimeException e = assertThrows(RuntimeException.class, () -> service("nogw;gatewayhost=localhost"));
		// The ConfigurationException may come directly or as the cause of another exception, so
		// both cases are read; its message names the destination.
		ConfigurationException cause = (ConfigurationException) (e instanceof ConfigurationException ? e : e.getCause());
		assertTrue(cause.getMessage().contains("Destination [nogw]"), cause.getMessage());
	}
}

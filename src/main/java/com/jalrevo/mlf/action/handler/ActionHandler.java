package com.jalrevo.mlf.action.handler;

import com.google.protobuf.Message;
import com.jalrevo.mlf.net.packet.Packet;
import com.jalrevo.mlf.net.session.Session;

import java.net.SocketAddress;

import net.sf.cglib.reflect.FastMethod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One registered action: the @RequestModule method of a @Module bean and its id.
 */
public class ActionHandler {
	private static final Logger log = LoggerFactory.getLogger(ActionHandler.class);

	private final int actionId;
	private final Object action;
	private final FastMethod method;
	private String excuteThreadType;
	/** The protobuf message class the method takes, null when it takes none */
	private final Class<? extends Message> messageClass;
	private final Message defaultInstance;

	@SuppressWarnings("unchecked")
	public ActionHandler(int actionId, Object action, FastMethod method) {
		this.actionId = actionId;
		this.action = action;
		this.method = method;
		Class<? extends Message> msgClass = null;
		for (Class<?> type : method.getParameterTypes()) {
			if (Message.class.isAssignableFrom(type)) {
				msgClass = (Class<? extends Message>) type;
			}
		}
		this.messageClass = msgClass;
		try {
			this.defaultInstance = msgClass == null ? null : (Message) msgClass.getMethod("getDefaultInstance").invoke(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(msgClass + " 不是protobuf消息", e);
		}
	}

	/**
	 * Parses the body into the message the action method takes and sets it on the packet.
	 */
	public void parse(Packet packet, byte[] body) throws Exception {
		if (defaultInstance != null) {
			packet.setMsg(defaultInstance.getParserForType().parseFrom(body));
		}
	}

	/**
	 * Calls the action method, giving each parameter the session, the packet or the parsed
	 * message by its type.
	 */
	public Object invoke(Session session, Packet packet) throws Exception {
		Class<?>[] types = method.getParameterTypes();
		Object[] args = new Object[types.length];
		for (int i = 0; i < types.length; i++) {
			if (Session.class.isAssignableFrom(types[i])) {
				args[i] = session;
			} else if (Packet.class.isAssignableFrom(types[i])) {
				args[i] = packet;
			} else if (types[i] == messageClass) {
				if (!messageClass.isInstance(packet.getMsg())) {
					parse(packet, packet.getData() == null ? new byte[0] : packet.getData());
				}
				args[i] = packet.getMsg();
			}
		}
		return method.invoke(action, args);
	}

	public void print(SocketAddress address, Packet packet) {
		log.debug("---->给【{}】发消息:{}, action={}.{}", address, packet.getPacketId(), action.getClass().getSimpleName(), method.getName());
	}

	public int getActionId() {
		return actionId;
	}

	public Object getAction() {
		return action;
	}

	public FastMethod getMethod() {
		return method;
	}

	public Class<? extends Message> getMessageClass() {
		return messageClass;
	}

	public String getExcuteThreadType() {
		return excuteThreadType;
	}

	public void setExcuteThreadType(String excuteThreadType) {
		this.excuteThreadType = excuteThreadType;
	}
}

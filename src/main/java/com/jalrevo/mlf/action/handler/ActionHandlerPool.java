package com.jalrevo.mlf.action.handler;

import com.google.protobuf.Message;
import com.jalrevo.mlf.net.packet.Packet;
import com.jalrevo.mlf.net.session.Session;
import com.jalrevo.mlf.util.MethodUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The registered actions, by action id and by the message class they take.
 */
public class ActionHandlerPool {
	private static final Logger log = LoggerFactory.getLogger(ActionHandlerPool.class);

	private static Map<Integer, ActionHandler> handlers = new ConcurrentHashMap<>();
	private static Map<Class<?>, ActionHandler> messageHandlers = new ConcurrentHashMap<>();

	public static void addHandler(ActionHandler handler) {
		handlers.put(handler.getActionId(), handler);
		if (handler.getMessageClass() != null) {
			messageHandlers.put(handler.getMessageClass(), handler);
		}
	}

	/**
	 * Logs when no action is registered for the id.
	 */
	public static ActionHandler getHandler(int actionId) {
		ActionHandler handler = handlers.get(actionId);
		if (handler == null && log.isDebugEnabled()) {
			log.debug("消息[{}]没有注册处理器", actionId);
		}
		return handler;
	}

	public static ActionHandler getHandlerNoCheck(int actionId) {
		return handlers.get(actionId);
	}

	/**
	 * The handler whose method takes the message's class.
	 */
	public static ActionHandler getHandler(Message message) {
		return messageHandlers.get(message.getClass());
	}

	/**
	 * A local packet runs its manager method; any other runs the action registered for its id.
	 */
	public static void runAction(Session session, Packet packet) {
		try {
			if (packet.isLocal()) {
				MethodUtil.invoke((MethodUtil.LocalMethod) packet.getMsg());
				return;
			}
			ActionHandler handler = getHandler(packet.getPacketId());
			if (handler != null) {
				packet.setExcuteTime(System.currentTimeMillis());
				handler.invoke(session, packet);
				packet.setFinishTime(System.currentTimeMillis());
			}
		} catch (Exception e) {
			log.error("执行消息[" + packet.getPacketId() + "]出错, session=" + session, e);
		}
	}
}

package com.jalrevo.mlf.net.java;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A call sent inside packet 903 (GCServerMsg.innerPackets): the manager named serverName runs
 * cmd with params, and the answer carries the same requestId back with the result.
 */
public class SyncMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final AtomicLong REQUEST_ID = new AtomicLong(0);

	private long requestId;
	private String serverName;
	private String cmd;
	private Object[] params;
	private long playerId;
	private Object result;

	public static SyncMessage buildMsg(String serverName, String cmd, Object[] params, long playerId) {
		SyncMessage msg = new SyncMessage();
		msg.requestId = REQUEST_ID.incrementAndGet();
		msg.serverName = serverName;
		msg.cmd = cmd;
		msg.params = params;
		msg.playerId = playerId;
		return msg;
	}

	public long getRequestId() {
		return requestId;
	}

	public String getServerName() {
		return serverName;
	}

	public String getCmd() {
		return cmd;
	}

	public Object[] getParams() {
		return params;
	}

	public long getPlayerId() {
		return playerId;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}
}

/*
 * Stand-in for the game's GM module, which is not part of this project: answers packet 903 (a
 * SyncMessage in GCServerMsg.innerPackets) by running the command on the manager its serverName
 * names and sending the result back on the same session with the same requestId.
 */
package com.jalrevo.game;

import com.google.protobuf.ByteString;
import com.jalrevo.common.message.BaseMessage.GCServerMsg;
import com.jalrevo.mlf.annotation.Module;
import com.jalrevo.mlf.annotation.RequestModule;
import com.jalrevo.mlf.net.java.SyncMessage;
import com.jalrevo.mlf.net.packet.HOpCode;
import com.jalrevo.mlf.net.session.Session;
import com.jalrevo.mlf.util.MethodUtil;
import com.jalrevo.mlf.util.SeriUtil;

import java.lang.reflect.InvocationTargetException;

import org.springframework.stereotype.Component;

@Component
@Module(90)
public class GMModule {

	@RequestModule(HOpCode.GCServerMsg)
	public void gm(Session session, GCServerMsg msg) {
		SyncMessage call = (SyncMessage) SeriUtil.unSeriObject(msg.getInnerPackets().toByteArray());
		try {
			call.setResult(MethodUtil.invoke(new MethodUtil.LocalMethod(call.getServerName(), call.getCmd(), call.getParams())));
		} catch (InvocationTargetException e) {
			call.setResult(e.getCause().toString());
		} catch (Exception e) {
			call.setResult(e.toString());
		}
		session.response(HOpCode.GCServerMsg,
				GCServerMsg.newBuilder().setInnerPackets(ByteString.copyFrom(SeriUtil.seriObject(call))).build());
	}
}

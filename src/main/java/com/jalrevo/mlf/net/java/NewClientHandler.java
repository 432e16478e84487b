/*
 * Logic handler at the end of the IoClient pipeline. Packets with the GCServerMsg id are parsed
 * and their inner bytes deserialized. A SyncMessage with a positive request id completes the
 * waiting future through IoClient.requestCompleted, and every SyncMessage is consumed here. Other
 * packets and objects pass on down the pipeline. Exceptions close the channel, while inactive and
 * user events, such as the idle event, are swallowed.
 */
package com.jalrevo.mlf.net.java;

import com.jalrevo.common.message.BaseMessage;
import com.jalrevo.mlf.net.packet.HOpCode;
import com.jalrevo.mlf.net.packet.Packet;
import com.jalrevo.mlf.util.SeriUtil;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewClientHandler extends ChannelInboundHandlerAdapter {
	
	private static final Logger log = LoggerFactory.getLogger(NewClientHandler.class);
	
	private IoClient client;

	public NewClientHandler(IoClient client) {
		super();
		this.client = client;
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		Packet packet = (Packet) msg;
		log.info("收到服务器返回---" + packet.getPacketId());
		//按照packet id分发对应的
		if (packet.getPacketId() == HOpCode.GCServerMsg) {
			BaseMessage.GCServerMsg serverMsg = BaseMessage.GCServerMsg.parseFrom(packet.getData());
			Object seriObj = SeriUtil.unSeriObject(serverMsg.getInnerPackets().toByteArray());
			if (seriObj!=null && (seriObj instanceof SyncMessage)) {
				SyncMessage syncMessage = (SyncMessage) seriObj;
				// A request id of zero or less means no caller is waiting, so the message is
				// dropped.
				if(syncMessage.getRequestId() > 0) {
					IoClient.requestCompleted(ctx.channel(), syncMessage.getRequestId(), syncMessage.getResult());
				} 
				return;
			}
		}
		
		// Reached for non-GCServerMsg packets and for payloads that are not a SyncMessage.
		super.channelRead(ctx, msg);
	}

	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
		
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		ctx.channel().close();
	}
	
    
}

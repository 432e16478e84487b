/*
 * Writes each outgoing Packet as one frame: an int body length, the packet id, a long timestamp,
 * retCode, flag, then the body bytes. This is the layout both decoders read. A packet with null
 * data is written as a header with length 0, and any exception during encoding is logged instead
 * of being thrown.
 */
package com.jalrevo.mlf.net.netty.codec;

import com.jalrevo.mlf.action.handler.ActionHandlerPool;
import com.jalrevo.mlf.net.packet.Packet;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 定义客户端与服务端的通信协议的编码
 */
public class NioEncoder_Netty extends MessageToByteEncoder<Packet> {

	private static final Logger log = LoggerFactory.getLogger(NioEncoder_Netty.class);

	@Override
	protected void encode(ChannelHandlerContext ctx, Packet packet, ByteBuf out) throws Exception {
		try {
			if (packet.getData() != null) {
				byte[] body = packet.getData();
				// The length prefix counts only the body. For example, a 10-byte body gives a
				// prefix of 10 and a 34-byte frame (4+4+8+4+4+10).
				out.writeInt(body.length);
				out.writeInt(packet.getPacketId());
				out.writeLong(packet.getTimestamp());
				out.writeInt(packet.getRetCode());
				out.writeInt(packet.getFlag());
				out.writeBytes(body);
			} else {
				// 无数据包（如心跳包），只写报文头
				out.writeInt(0);
				out.writeInt(packet.getPacketId());
				out.writeLong(packet.getTimestamp());
				out.writeInt(packet.getRetCode());
				out.writeInt(packet.getFlag());
			}

			ActionHandlerPool.getHandler(packet.getPacketId());
			if (log.isDebugEnabled()) {
				log.info("---->给【" + ctx.channel().remoteAddress() + "】发消息:" + packet.getPacketId());
			}
		} catch (Exception e) {
			// Catching here means an encoding error does not propagate out of encode.
			log.error("PbEncoder 编码失败:{}", e);
		}
	}

}

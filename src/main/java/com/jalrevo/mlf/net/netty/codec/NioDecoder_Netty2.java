/*
 * Decodes one Packet per call from the same frame layout NioEncoder_Netty writes. It relies on
 * ByteToMessageDecoder to gather partial frames and to call decode again while input is consumed.
 * Lengths outside 0 to LEN_MAX (5,242,880 bytes) close the connection. When ActionHandlerPool has
 * a handler for the packet id, the body is also passed to that handler's parse.
 */
package com.jalrevo.mlf.net.netty.codec;

import com.jalrevo.mlf.action.handler.ActionHandler;
import com.jalrevo.mlf.action.handler.ActionHandlerPool;
import com.jalrevo.mlf.net.packet.Packet;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NioDecoder_Netty2 extends ByteToMessageDecoder {

	/** 消息包最大长度 */
	public static int LEN_MAX = 5 * 1024 * 1024;

	private static final Logger log = LoggerFactory.getLogger(NioDecoder_Netty2.class);

	@Override
	protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
		// 不足一个报文头长度则等待更多数据
		if (in.readableBytes() < Packet.PACKET_HEARD_LENGTH) {
			return;
		}

		if (in.readableBytes() > 0) {
			// The mark lets the short-data branch below rewind to before the length field.
			in.markReaderIndex(); // mark一下当前readIndex的位置
			int dataLen = in.readInt(); // 读取传送过来的消息的长度
			// For example, a length of 5,242,881 or of -1 discards all buffered input and closes
			// the channel.
			if (dataLen < 0 || dataLen > LEN_MAX) {
				log.error("数据包长度异常 " + dataLen + ", 关闭连接:" + ctx.channel().remoteAddress());
				in.skipBytes(in.readableBytes());
				ctx.close();
				return;
			}
			if (in.readableBytes() < (dataLen + Packet.PACKET_HEARD_LENGTH - 4)) {
				// Rewinding leaves the whole frame in the cumulation buffer, so the next call
				// reads it again from the length field once more bytes arrive.
				in.resetReaderIndex();
				return;
			}
			// 读取协议号
			int packetId = in.readInt();
			// 时间戳
			long timestamp = in.readLong();
			int retCode = in.readInt();
			int flag = in.readInt();
			Packet pb = Packet.newPacket();
			pb.setPacketId(packetId);
			pb.setTimestamp(timestamp);
			pb.setRetCode(retCode);
			pb.setFlag(flag);
			byte[] body = new byte[dataLen];
			// A zero length leaves an empty body array, so heartbeats get non-null data.
			if (dataLen > 0)
				in.readBytes(body);
			pb.setData(body);

			ActionHandler action = ActionHandlerPool.getHandler(packetId);
			// Either way the packet keeps the raw body as its data; a found handler additionally
			// parses it.
			if (action != null) {
				// 解析body
				action.parse(pb, body);
			} else {
				/** 没有对应的处理器时直接保存原始数据 */
				pb.setData(body);
			}
			out.add(pb);
		}
	}

}

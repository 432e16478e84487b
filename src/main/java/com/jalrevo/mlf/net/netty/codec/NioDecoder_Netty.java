/*
 * Splits an inbound byte stream into Packet objects. Each frame has a 4-byte body length, an int
 * packet id, a long timestamp, an int retCode, an int flag, and then the body. decode calls
 * doDecode in a loop until a frame is incomplete or invalid. Unread bytes left at the end are kept
 * in a per-channel attribute buffer, and the next call appends new input to that buffer. A zero
 * length gives a header-only packet, and a length above NioDecoder_Netty2.LEN_MAX discards the
 * data and closes the channel.
 */
package com.jalrevo.mlf.net.netty.codec;

import com.jalrevo.mlf.net.packet.HOpCode;
import com.jalrevo.mlf.net.packet.Packet;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.util.AttributeKey;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 继承ByteToMessageDecoder，实现解码的过程
 */
public class NioDecoder_Netty extends ByteToMessageDecoder {

	private static final Logger log = LoggerFactory.getLogger(NioDecoder_Netty.class);
	/** 定义一个attribute,在channel上保存未解码完的剩余数据 */
	private static final AttributeKey<ByteBuf> IOBUFFER = AttributeKey.newInstance("IOBUFFER");

	/**
	 * 解码过程
	 */
	@Override
	protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
		Channel channel = ctx.channel();
		// Holds bytes left over from the previous call on this channel, or null when nothing is
		// pending.
		ByteBuf buffer = channel.attr(IOBUFFER).get();

		if (log.isDebugEnabled()) {
			log.debug("PbDecoder 开始解码...");
		}
		boolean usingSessionBuffer = true;
		// If we have a session buffer, append data to that otherwise
		// use the buffer read from the network directly
		if (buffer != null) {
			// writeBytes drains in into the saved buffer; resetReaderIndex moves back to the
			// marked reader index, so decoding goes over the saved data again.
			buffer.writeBytes(in);
			buffer.resetReaderIndex();
		} else {
			buffer = in;
			// Marks the start so that the exception path in doDecode can rewind to it.
			buffer.markReaderIndex();
			usingSessionBuffer = false;
		}

		// Each successful doDecode adds one packet; the first false (too few bytes, bad length or
		// error) ends the loop.
		while (buffer.isReadable()) {
			boolean b = doDecode(channel, buffer, out);
			if (!b) {
				break;
			}
		}

		if (buffer.isReadable()) {
			if (usingSessionBuffer) {
				// A saved buffer is compacted in place, so it keeps only the unread tail for the
				// next call.
				buffer.discardReadBytes();
			} else {
				// Copying the leftover consumes it from in, so ByteToMessageDecoder does not also
				// keep those bytes in its own buffer.
				storeRemainingInSession(buffer, channel);
			}
		} else {
			if (usingSessionBuffer) {
				// Once a saved buffer is fully read, the attribute is dropped, so the next call
				// reads straight from the network buffer.
				removeSessionBuffer(channel);
			}
		}
	}

	/**
	 * Returns true after adding one packet to out; returns false when more data is needed or the
	 * frame is rejected.
	 */
	protected boolean doDecode(Channel channel, ByteBuf buffer, List<Object> out) throws Exception {
		if (!buffer.isReadable(Packet.PACKET_HEARD_LENGTH)) {
			if (log.isWarnEnabled()) {
				log.warn("buffer remaining 小于{},小于报文头长度,解码忽略!", Packet.PACKET_HEARD_LENGTH);
			}
			return false;
		} else {
			if (log.isDebugEnabled()) {
				log.info("收到客户端【{}】消息包，开始解码!", channel);
			}

			int dataLen = buffer.readInt();
			// 心跳或哑包, 只拆报文头
			if (dataLen == 0) {
				if (log.isDebugEnabled()) {
					log.debug("dataLen=0 只拆报文头处理...");
				}
				int packetId = buffer.readInt();

				if (log.isDebugEnabled()) {
					log.info("---->收到【" + channel + "】的消息:" + packetId);
				}

				long timestamp = buffer.readLong();
				int retCode = buffer.readInt();
				int flag = buffer.readInt();
				if (packetId == HOpCode.HEARTBEAT) {
					log.debug("PbDecoder收到心跳包,组织心跳包数据...");
				}
				Packet pb = Packet.newPacket();
				pb.setPacketId(packetId);
				pb.setTimestamp(timestamp);
				pb.setRetCode(retCode);
				pb.setFlag(flag);
				pb.setData(new byte[0]);
				out.add(pb);
				return true;
			}
			// 长度异常则忽略
			if (dataLen < 0) {
				if (log.isWarnEnabled()) {
					log.warn("缓存剩余:{},期望长度:{},解码忽略!", buffer.readableBytes(), dataLen);
				}
				return false;
			}
			// 超过消息包最大长度, 丢弃已收数据并关闭连接
			if (dataLen > NioDecoder_Netty2.LEN_MAX) {
				log.error("数据包长度异常 " + dataLen + ", 关闭连接:" + channel.remoteAddress());
				// Skipping everything readable ends the decode loop with nothing left to store for
				// this channel.
				buffer.skipBytes(buffer.readableBytes());
				channel.close();
				return false;
			}
			// 剩余长度不足，则忽略
			if (buffer.readableBytes() < (dataLen + Packet.PACKET_HEARD_LENGTH - 4)) {

				// 不够消息体长度，回退已读出的长度字段，等待后续数据
				buffer.readerIndex(buffer.readerIndex() - 4);
				if (log.isDebugEnabled()) {
					log.info("长度不满足,回滚4个字节,解码忽略!");
				}
				return false;
			} else {
				// This branch is reached only when the readable bytes are at least dataLen plus
				// the header length minus the 4 length bytes already read. For example, with the
				// 24-byte header NioEncoder_Netty writes, a dataLen of 100 needs 120 more bytes.
				try {
					int packetId = buffer.readInt();
					long timestamp = buffer.readLong();
					int retCode = buffer.readInt();
					int flag = buffer.readInt();
					if (log.isDebugEnabled()) {
						log.debug("PbDecoder消息头解码,dataLen:[{}],packetId:[{}]", dataLen, packetId);
					}
					// 读取消息体
					if (log.isDebugEnabled()) {
						log.debug("预期长度 dataLen:[{}],实际长度：[{}]", dataLen, buffer.capacity());
					}
					// The body size is bounded by the LEN_MAX check above.
					byte[] body = new byte[dataLen];
					buffer.readBytes(body);
					Packet pb = Packet.newPacket();
					pb.setData(body);
					pb.setPacketId(packetId);
					pb.setTimestamp(timestamp);
					pb.setRetCode(retCode);
					pb.setFlag(flag);

					if (log.isDebugEnabled()) {
						log.info("PbDecoder解码成功");
					}
					out.add(pb);
					return true;// 表示解析到了一个完整包
				} catch (Exception e) {
					log.error("PbDecoder解码异常：\n", e);
					// if an exception happened let reset the reader index
					// so another decoder can try again
					buffer.resetReaderIndex();
					removeSessionBuffer(channel);
					return false;
				}

			}
		}
	}

	protected void removeSessionBuffer(Channel channel) {
		channel.attr(IOBUFFER).remove();
	}

	/**
	 * Makes an unpooled buffer of the same capacity and byte order, moves the unread bytes into it
	 * and stores it on the channel for the next decode.
	 */
	private void storeRemainingInSession(ByteBuf buffer, Channel channel) {
		ByteBuf remainingBuf = Unpooled.buffer(buffer.capacity());
		remainingBuf.order(buffer.order());
		remainingBuf.writeBytes(buffer);
		channel.attr(IOBUFFER).set(remainingBuf);
	}

}

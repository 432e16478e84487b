/*
 * Traffic counters for one session. onReceivePacket and onResponsePacket each record a packet into
 * an inbound or outbound map keyed by packet id, adding its size when it carries data.
 * getIOStatistics renders the online time, per-id figures and summed totals as text. Each map is
 * guarded by synchronizing on the map itself, both when recording and when reading. init sets the
 * start time; clear empties both maps but leaves the times.
 */
package com.jalrevo.mlf.net.session;

import com.jalrevo.mlf.net.packet.Packet;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionStatistics {

	private Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * Stays 0 until init runs; before that, the printed online time equals the current epoch
	 * milliseconds.
	 */
	private long createTime = 0;
	protected long receiveTime = 0;
	protected long responseTime = 0;

	/** 最后操作时间 **/
	protected long lastRequestTime = 0;

	// 输入输出流
	private Map<Integer, IOFlowBean> inMap = new HashMap<Integer, IOFlowBean>();
	private Map<Integer, IOFlowBean> outMap = new HashMap<Integer, IOFlowBean>();

	public void init() {
		this.createTime = System.currentTimeMillis();
	}

	public void clear() {
		inMap.clear();
		outMap.clear();
	}

	public void onSessionClosed(Session session) {
		// 统计流量，结果未输出
		if (logger.isInfoEnabled()) {
			this.getIOStatistics();
		}
	}

	public String getIOStatistics() {
		StringBuffer sb = new StringBuffer();
		// Milliseconds since init; e.g. init at 1,000 and a call at 61,000 gives 60000.
		long time = System.currentTimeMillis() - createTime;
		sb.append("在线时长:").append(time);
		long total = 0;
		int num = 0;
		// Each map is read under its own lock, as the network threads update it.
		synchronized (inMap) {
			for (Map.Entry<Integer, IOFlowBean> entry : inMap.entrySet()) {
				total += entry.getValue().getTotalRate();
				num += entry.getValue().getCount();
				sb.append("packetId:").append(entry.getKey());
				sb.append("流量大小").append(entry.getValue().totalRate);
				sb.append(" 包数量 ").append(entry.getValue().getCount())
						.append("\r");
			}
		}
		sb.append(", 流入统计: {").append("流量大小").append(total)
				.append(" 包数量 ").append(num).append("}, ");
		// Reset so the outbound summary does not carry the inbound sums.
		total = 0;
		num = 0;
		synchronized (outMap) {
			for (Map.Entry<Integer, IOFlowBean> entry : outMap.entrySet()) {
				total += entry.getValue().getTotalRate();
				num += entry.getValue().getCount();
				sb.append("packetId:").append(entry.getKey());
				sb.append("流量大小").append(entry.getValue().totalRate);
				sb.append(" 包数量 ").append(entry.getValue().getCount())
						.append("\r");
			}
		}
		sb.append(", 流出统计: { ").append("流量大小").append(total)
				.append(" 包数量 ").append(num).append("}; ");
		return sb.toString();
	}

	public void onSessionCreate(Session session) {

	}

	public void onReceivePacket(Packet packet) {
		receiveTime = System.currentTimeMillis();
		// 记录流入流量
		synchronized (inMap) {
			// The first packet of an id creates its bean and later ones reuse it. E.g. two packets
			// of id 10 with sizes 40 and 60 leave count 2 and totalRate 100.
			IOFlowBean bean = inMap.get(packet.getPacketId());
			if (bean == null) {
				bean = new IOFlowBean();
				inMap.put(packet.getPacketId(), bean);
			}
			bean.addCount();
			// A packet without data is still counted but adds nothing to totalRate.
			if (null != packet.getData()) {
				bean.addTotalRate(packet.getTotalRate());
			}
			// Only inbound beans get a last packet time; outbound beans keep 0.
			bean.setLastPacketTime(receiveTime);
		}
	}

	public void onResponsePacket(Packet packet) {
		// 记录流出流量
		synchronized (outMap) {
			IOFlowBean bean = outMap.get(packet.getPacketId());
			if (bean == null) {
				bean = new IOFlowBean();
				outMap.put(packet.getPacketId(), bean);
			}
			bean.addCount();
			if (null != packet.getData()) {
				bean.addTotalRate(packet.getTotalRate());
			}
		}
	}

	/**
	 * Inner (non-static) class holding one packet id's totals. The recorders here change it only
	 * while holding the owning map's lock.
	 */
	public class IOFlowBean {
		/** 接收包累积流量 */
		private long totalRate;
		/** 接收包累积数量 */
		private int count;
		/** 最后一次包时间 */
		private long lastPacketTime;

		/**
		 * 增长一个计数
		 */
		public void addCount() {
			// count is an int, so past 2,147,483,647 packets of one id it wraps to negative.
			this.count++;
		}

		public void addTotalRate(long newRate) {
			this.totalRate += newRate;
		}

		public long getTotalRate() {
			return totalRate;
		}

		public void setTotalRate(long totalRate) {
			this.totalRate = totalRate;
		}

		public int getCount() {
			return count;
		}

		public void setCount(int count) {
			this.count = count;
		}

		public long getLastPacketTime() {
			return lastPacketTime;
		}

		public void setLastPacketTime(long lastPacketTime) {
			this.lastPacketTime = lastPacketTime;
		}
	}
}

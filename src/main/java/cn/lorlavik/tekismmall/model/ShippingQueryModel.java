/*
 * Shipping tracking result: courier name, tracking number, overall status and a list of trace
 * entries, each with a date string and a text line.
 */
package cn.lorlavik.tekismmall.model;

import java.util.LinkedList;
import java.util.List;

public class ShippingQueryModel {

	/**
	 * Each status carries a fixed display label, returned by desc().
	 */
	public static enum ShippingStatus {
		taking("揽件中"), traffic("运输中"), deliverying("派件中"), recieved("已签收"), none(
				"暂无信息"), rejected("已拒收"), backing("退回中"), problem("问题件");

		private final String desc;

		ShippingStatus(String desc) {
			this.desc = desc;
		}

		public String desc() {
			return desc;
		}

	}

	private String comName;

	private String trackNo;

	/**
	 * Starts as none until a query result sets a status.
	 */
	private ShippingStatus status = ShippingStatus.none;

	/**
	 * Non-static inner class, so traces are created through an enclosing ShippingQueryModel; the
	 * date stays a raw string and is never parsed, unlike OrderLog.
	 */
	public class Trace {

		private String createDate;

		private String context;

		public String getCreateDate() {
			return createDate;
		}

		public void setCreateDate(String createDate) {
			this.createDate = createDate;
		}

		public String getContext() {
			return context;
		}

		public void setContext(String context) {
			this.context = context;
		}
	}

	private List<Trace> traces = new LinkedList<ShippingQueryModel.Trace>();

	public String getComName() {
		return comName;
	}

	public void setComName(String comName) {
		this.comName = comName;
	}

	public String getTrackNo() {
		return trackNo;
	}

	public void setTrackNo(String trackNo) {
		this.trackNo = trackNo;
	}

	public ShippingStatus getStatus() {
		return status;
	}

	public void setStatus(ShippingStatus status) {
		this.status = status;
	}

	public List<Trace> getTraces() {
		return traces;
	}

}

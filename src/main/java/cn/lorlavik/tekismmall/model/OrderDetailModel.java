/*
 * Order details that extend OrderModel with a list of log entries, each holding a timestamp and a
 * message.
 */
package cn.lorlavik.tekismmall.model;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class OrderDetailModel extends OrderModel implements Serializable{

	public static final String DATA_KEY = "ORDER_DETAIL_DATA";
	
	/**
	 * Non-static inner class, so each entry can only be created through an enclosing
	 * OrderDetailModel.
	 */
	public class OrderLog implements Serializable{

		private Date createDate;

		private String message;

		public OrderLog() {
		}

		public OrderLog(Date createDate, String message) {
			this.createDate = createDate;
			this.message = message;
		}

		/**
		 * Parses the text with the shared OrderModel.dateFormat; on a ParseException the previous
		 * date is kept.
		 */
		public void setCreateDate(String createDate) {
			try {
				this.createDate = OrderModel.dateFormat.parse(createDate);
			} catch (ParseException e) {
			}
		}

		public Date getCreateDate() {
			return this.createDate;
		}

		public void setCreateDate(Date createDate) {
			this.createDate = createDate;
		}

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}
	}

	/**
	 * getLogs returns this list itself, so callers add entries to it directly.
	 */
	private List<OrderLog> logs = new LinkedList<OrderLog>();

	public OrderDetailModel() {
	}

	public List<OrderLog> getLogs() {
		return logs;
	}
}

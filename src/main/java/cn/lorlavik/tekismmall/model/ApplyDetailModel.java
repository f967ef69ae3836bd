/*
 * One after-sales application in detail: the Apply record reused from ApplyListModel, an optional
 * repair and a list of audit log entries, all filled through setters. repair stays null when there
 * is no repair. logs starts empty and is filled in place through getLogs.
 */
package cn.lorlavik.tekismmall.model;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * An after-sales application with its audit log and, if any, its repair.
 */
public class ApplyDetailModel implements Serializable {

	private String sn;

	private ApplyListModel.Apply apply;

	private ApplyRepair repair;

	private List<ApplyLog> logs = new LinkedList<ApplyLog>();

	public String getSn() { return sn; }
	public void setSn(String sn) { this.sn = sn; }

	public ApplyListModel.Apply getApply() { return apply; }
	public void setApply(ApplyListModel.Apply apply) { this.apply = apply; }

	public ApplyRepair getRepair() { return repair; }
	public void setRepair(ApplyRepair repair) { this.repair = repair; }

	public List<ApplyLog> getLogs() { return logs; }

	/** 审核进度 */
	public class ApplyLog implements Serializable {
		/**
		 * ApplyLog and ApplyRepair are inner classes, so each instance holds a hidden reference to
		 * its ApplyDetailModel, and serializing one writes the whole model too.
		 */
		private long id;
		private String createDate;
		private String content;
		private String operator;
		private String ip;

		/**
		 * id and ip are set-only; no getters expose them here.
		 */
		public void setId(long id) { this.id = id; }

		public String getCreateDate() { return createDate; }
		public void setCreateDate(String createDate) { this.createDate = createDate; }

		public String getContent() { return content; }
		public void setContent(String content) { this.content = content; }

		public String getOperator() { return operator; }
		public void setOperator(String operator) { this.operator = operator; }

		public void setIp(String ip) { this.ip = ip; }
	}

	/** 维修单; status 2 = 待结算, report = 有检测报告 */
	public class ApplyRepair implements Serializable {
		private long id;
		private String createDate;
		private String amount;
		private String operator;
		private int status;
		private boolean report;

		/**
		 * Only status and report can be read back; id, date, amount and operator are set-only
		 * here.
		 */
		public void setId(long id) { this.id = id; }

		public void setCreateDate(String createDate) { this.createDate = createDate; }

		public void setAmount(String amount) { this.amount = amount; }

		public void setOperator(String operator) { this.operator = operator; }

		public int getStatus() { return status; }
		public void setStatus(int status) { this.status = status; }

		public boolean isReport() { return report; }
		public void setReport(boolean report) { this.report = report; }
	}

}

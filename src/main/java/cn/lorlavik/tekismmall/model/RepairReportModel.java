/*
 * Bundles the three parts shown on a repair report: the application (an ApplyListModel.Apply), the
 * repair record (an ApplyDetailModel.ApplyRepair) and the inner Report with the inspection
 * results. Report is an inner class, so it is created from a RepairReportModel instance.
 * Serializing a Report also serializes that model, along with its apply and repair.
 */
package cn.lorlavik.tekismmall.model;

import java.io.Serializable;

/**
 * The diagnostic report of a repair, with its application and repair.
 */
public class RepairReportModel implements Serializable {

	private ApplyListModel.Apply apply;

	private ApplyDetailModel.ApplyRepair repair;

	private Report report;

	public ApplyListModel.Apply getApply() { return apply; }
	public void setApply(ApplyListModel.Apply apply) { this.apply = apply; }

	public ApplyDetailModel.ApplyRepair getRepair() { return repair; }
	public void setRepair(ApplyDetailModel.ApplyRepair repair) { this.repair = repair; }

	public Report getReport() { return report; }
	public void setReport(Report report) { this.report = report; }

	/** 检测报告; facade/performance true = 异常 */
	public class Report implements Serializable {
		private long id;
		private String createDate;
		private String operator;
		private boolean facade;
		private String facadeDesc;
		private boolean performance;
		private String performanceDesc;
		private boolean free;
		private double amount;

		public void setId(long id) { this.id = id; }

		public void setCreateDate(String createDate) { this.createDate = createDate; }

		public String getOperator() { return operator; }
		public void setOperator(String operator) { this.operator = operator; }

		public boolean isFacade() { return facade; }
		public void setFacade(boolean facade) { this.facade = facade; }

		public String getFacadeDesc() { return facadeDesc; }
		public void setFacadeDesc(String facadeDesc) { this.facadeDesc = facadeDesc; }

		public boolean isPerformance() { return performance; }
		public void setPerformance(boolean performance) { this.performance = performance; }

		public String getPerformanceDesc() { return performanceDesc; }
		public void setPerformanceDesc(String performanceDesc) { this.performanceDesc = performanceDesc; }

		public boolean isFree() { return free; }
		public void setFree(boolean free) { this.free = free; }

		public double getAmount() { return amount; }

		/** The amount arrives as text, possibly with a "￥" sign; empty text is 0. */
		public void setAmount(String amount) {
			// Example: "￥ 120.50" becomes "120.50" and then 120.5, while "￥" alone trims to empty
			// and gives 0. A null argument throws NullPointerException, and text that is still not
			// a number throws NumberFormatException; in both cases the old amount stays in place.
			String number = amount.replace("￥", "").trim();
			this.amount = number.length() == 0 ? 0 : Double.parseDouble(number);
		}
	}

}

/*
 * Account summary data layered on MemberModel: a rank string, a numeric level, and counters for
 * favorites, histories and orders waiting to be paid, delivered, received or commented. Every
 * field is a plain getter/setter pair with no checks, so each int reads 0 until it is set.
 */
package cn.lorlavik.tekismmall.model;

public class AccoutModel extends MemberModel {

	/**
	 * Rank is kept as text, separate from the numeric level.
	 */
	private String rank;

	private int level;

	private int favorites;

	private int histories;

	private int waitPay;

	private int delivery;

	private int recieve;

	private int comment;

	public String getRank() {
		return rank;
	}

	public void setRank(String rank) {
		this.rank = rank;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getFavorites() {
		return favorites;
	}

	public void setFavorites(int favorites) {
		this.favorites = favorites;
	}

	public int getHistories() {
		return histories;
	}

	public void setHistories(int histories) {
		this.histories = histories;
	}

	public int getWaitPay() {
		return waitPay;
	}

	public void setWaitPay(int waitPay) {
		this.waitPay = waitPay;
	}

	public int getDelivery() {
		return delivery;
	}

	public void setDelivery(int delivery) {
		this.delivery = delivery;
	}

	public int getRecieve() {
		return recieve;
	}

	public void setRecieve(int recieve) {
		this.recieve = recieve;
	}

	public int getComment() {
		return comment;
	}

	public void setComment(int comment) {
		this.comment = comment;
	}

}

/*
 * Holds one run's data, fixed at construction except for the two long stop names, which are set
 * afterwards and stay null until then.
 */
package com.lanvador.ticket.entity;

import java.io.Serializable;

/**
 * One coach run (班次) from the search result; travels between screens as the "banci" extra.
 */
public class Banci implements Serializable {

	/**
	 * A fixed id keeps serialization from deriving one from the class shape, which would change
	 * with any edit to the class.
	 */
	private static final long serialVersionUID = 1L;

	private int trainId;
	private String startStop;
	private String endStop;
	// "yyyy-MM-dd HH:mm:ss"
	private String startTime;
	private String shopName;
	private int price;
	/**
	 * A separate int from price; both are stored as given, with no unit applied here.
	 */
	private int memberPrice;
	private String seatType;
	private int remain;
	/**
	 * Null unless setStartlongNameStop is called; the constructor fills neither long name.
	 */
	private String startlongNameStop;
	// comma-separated list of the stops at the destination
	private String endlongNameStop;

	/**
	 * The nine values are stored as given, without checks, so a caller may pass null strings or
	 * any prices.
	 */
	public Banci(int trainId, String startStop, String endStop, String startTime,
			String shopName, int price, int memberPrice, String seatType, int remain) {
		this.trainId = trainId;
		this.startStop = startStop;
		this.endStop = endStop;
		this.startTime = startTime;
		this.shopName = shopName;
		this.price = price;
		this.memberPrice = memberPrice;
		this.seatType = seatType;
		this.remain = remain;
	}

	public int getTrainId() {
		return trainId;
	}

	public String getStartStop() {
		return startStop;
	}

	public String getEndStop() {
		return endStop;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getShopName() {
		return shopName;
	}

	public int getPrice() {
		return price;
	}

	public int getMemberPrice() {
		return memberPrice;
	}

	public String getSeatType() {
		return seatType;
	}

	public int getRemain() {
		return remain;
	}

	public String getStartlongNameStop() {
		return startlongNameStop;
	}

	public void setStartlongNameStop(String startlongNameStop) {
		this.startlongNameStop = startlongNameStop;
	}

	public String getEndlongNameStop() {
		return endlongNameStop;
	}

	public void setEndlongNameStop(String endlongNameStop) {
		this.endlongNameStop = endlongNameStop;
	}
}

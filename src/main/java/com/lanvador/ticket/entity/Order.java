/*
 * Holds one order's data, fixed at construction except for totalPrice and orderNo, which are set
 * afterwards.
 */
package com.lanvador.ticket.entity;

import java.io.Serializable;

/**
 * One row of the order, group-buy or refund lists; travels between screens as the "order" extra.
 */
public class Order implements Serializable {

	/**
	 * A fixed id keeps serialization from deriving one from the class shape.
	 */
	private static final long serialVersionUID = 1L;

	private int orderid;
	private String startCity;
	private String startStop;
	private String endCity;
	private String endStop;
	private String startTime;
	private String endTime;
	// shop (coach company) name
	private String sName;
	private int price;
	// NOTPAID, PAID, FINISHED, CLOSED, SUCCESS, AUDITING, REFUSED, REFUNDING ...
	private String status;
	/**
	 * Text, unlike the int price, and null until setTotalPrice is called.
	 */
	private String totalPrice;
	/**
	 * Null until setOrderNo is called; orderid is a separate int field.
	 */
	private String orderNo;

	/**
	 * Stores the ten values as given, without checks; status is kept as its text, so matching it
	 * means comparing exact strings.
	 */
	public Order(int orderid, String startCity, String startStop, String endCity,
			String endStop, String startTime, String endTime, String sName, int price,
			String status) {
		this.orderid = orderid;
		this.startCity = startCity;
		this.startStop = startStop;
		this.endCity = endCity;
		this.endStop = endStop;
		this.startTime = startTime;
		this.endTime = endTime;
		this.sName = sName;
		this.price = price;
		this.status = status;
	}

	public int getOrderid() {
		return orderid;
	}

	public String getStartCity() {
		return startCity;
	}

	public String getStartStop() {
		return startStop;
	}

	public String getEndCity() {
		return endCity;
	}

	public String getEndStop() {
		return endStop;
	}

	public String getStartTime() {
		return startTime;
	}

	/**
	 * Returns sName; the getter keeps the field's lower-case s.
	 */
	public String getsName() {
		return sName;
	}

	public int getPrice() {
		return price;
	}

	public String getStatus() {
		return status;
	}

	public String getTotalPrice() {
		return totalPrice;
	}

	public void setTotalPrice(String totalPrice) {
		this.totalPrice = totalPrice;
	}

	public String getOrderNo() {
		return orderNo;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}
}

package com.lanvador.ticket.entity;

import java.io.Serializable;

/**
 * A passenger (常用联系人) of the logged-in user; travels between screens as the "contacts" extra.
 */
public class Contacts implements Serializable {

	/**
	 * Changing this makes previously serialized copies unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String phone;
	private String idcard;
	// id of the user the contact belongs to
	private int owner;
	// creation time, seconds since the epoch
	private int time;
	private String status;

	/**
	 * Leaves the ints at 0 and the strings null, for filling through the setters.
	 */
	public Contacts() {
	}

	public Contacts(int id, String name, String phone, String idcard, int owner, int time,
			String status) {
		this.id = id;
		this.name = name;
		this.phone = phone;
		this.idcard = idcard;
		this.owner = owner;
		this.time = time;
		this.status = status;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getIdcard() {
		return idcard;
	}

	public void setIdcard(String idcard) {
		this.idcard = idcard;
	}
}

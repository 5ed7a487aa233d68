package com.lanvador.ticket.entity;

/**
 * A boarding or alighting point of a route.
 */
public class Stop {

	// short name, matched against the coaches' start and end stops
	private String name;
	private String longName;

	/**
	 * Not Serializable, so a Stop cannot be put in an Intent extra.
	 */
	public Stop(String name, String longName) {
		this.name = name;
		this.longName = longName;
	}

	public String getName() {
		return name;
	}
}

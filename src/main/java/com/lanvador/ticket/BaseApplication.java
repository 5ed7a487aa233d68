package com.lanvador.ticket;

import android.app.Application;

import com.lanvador.ticket.entity.Banci;
import com.lanvador.ticket.entity.Contacts;
import com.lanvador.ticket.entity.Order;
import com.lanvador.ticket.entity.Stop;

import java.util.ArrayList;
import java.util.List;

/**
 * Application-wide state shared by the screens. The lists are created once and only ever
 * cleared and refilled in place, since adapters are built on them.
 */
public class BaseApplication extends Application {

	/**
	 * The fields are public and unsynchronized; adapters read them on the UI thread.
	 */
	public List<Banci> bancis = new ArrayList<Banci>();
	public List<Order> orders = new ArrayList<Order>();
	public List<Order> orders_tuikuan = new ArrayList<Order>();
	// The passengers picked on the search screen, read again by the confirm screen.
	public List<Contacts> contacts = new ArrayList<Contacts>();
	public List<Contacts> contacts_usually = new ArrayList<Contacts>();
	/**
	 * Stop lists for the start and end side, refilled per search.
	 */
	public List<Stop> startStops = new ArrayList<Stop>();
	public List<Stop> endStops = new ArrayList<Stop>();

	// Last located position.
	public double mLatitude;
	public double mLongitude;
}

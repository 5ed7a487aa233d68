package com.lanvador.ticket.adapter;

import android.content.Context;

import com.lanvador.ticket.BaseApplication;
import com.lanvador.ticket.entity.Contacts;

import java.util.List;

/**
 * Read-only list of the group-buy contact person, shown as an order's passengers are.
 */
public class GroupBuyingPassengerAdapter extends OrderPassengerAdapter {

	public GroupBuyingPassengerAdapter(BaseApplication application, Context context,
			List<? extends Contacts> datas) {
		// Adds nothing: the rows and views all come from OrderPassengerAdapter.
		super(application, context, datas);
	}
}

/*
 * A spinner adapter for String items that only passes the context to AbstractSpinerAdapter.
 */
package com.lanvador.ticket.adapter;

import android.content.Context;

public class NormalSpinerAdapter extends AbstractSpinerAdapter<String>
{
	
	public NormalSpinerAdapter(Context context)
	{
		super(context);
	}
	
}

/*
 * Abstract base for tab screens; each subclass must implement init.
 */
package com.lanvador.ticket.activity;

import com.lanvador.ticket.BaseActivity;

public abstract class TabItemActivity extends BaseActivity {
    protected abstract void init();
}

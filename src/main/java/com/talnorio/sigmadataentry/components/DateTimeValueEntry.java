/*
 * LinearLayout that, on construction, inflates the value_entry layout and adds it as its child,
 * keeping the given Channel in a field.
 */
package com.talnorio.sigmadataentry.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.talnorio.sigmadataentry.R;
import com.talnorio.sigmadataentry.comms.proxies.Channel;

public class DateTimeValueEntry extends LinearLayout {
    private Context context;
    private Channel channel;

    public DateTimeValueEntry(Context context, Channel c) {
        super(context);
        this.context = context;
        this.channel = c;
        init();
    }

    public void init() {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with no parent drops the layout_ parameters of the layout's root, so the child
        // gets this LinearLayout's defaults.
        View view = inflater.inflate(R.layout.value_entry, null);
        this.addView(view);
    }
}

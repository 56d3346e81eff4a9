package com.solravik.newpms.util;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;
import android.widget.Toast;

import com.solravik.newpms.R;

import java.util.Arrays;

/**
 * Channel colours: a channel keeps the name of its colour (R.array.channel_color_name); the
 * colour itself is the entry at the same place in R.array.channel_color_value.
 */
public class ToastUtil {

	/** Shows the colour name in its colour; an unknown or empty name shows as plain text. */
	public static void applyChannelColor(Context context, String name, TextView view) {
		String[] names = context.getResources().getStringArray(R.array.channel_color_name);
		String[] values = context.getResources().getStringArray(R.array.channel_color_value);
		int i = Arrays.asList(names).indexOf(name);
		view.setText(name);
		view.setTextColor(i >= 0 ? Color.parseColor(values[i]) : context.getResources().getColor(R.color.fangxing_text));
	}

	/** A short toast. */
	public static void show(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}

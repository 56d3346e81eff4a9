/*
 * Holds four package-private TextView fields and one ImageView field, with no behaviour of its
 * own.
 */
package com.solravik.newpms.adapter;

import android.widget.ImageView;
import android.widget.TextView;

class HolderView
{
	TextView tvDate,tvTitle,tvContent,tvXiangxi;
	ImageView imgIndex;
}

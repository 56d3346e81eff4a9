/*
 * Plain holder of one cell's views: public fields and no logic, filled and reused by adapters.
 */
package com.solravik.newpms.util;

import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 房态格子的控件容器，供各房态适配器复用
 */
public class StatusHolder {
	public TextView tv_item_name, tv_item_from, tv_item_qian, tv_item_li, tv_item_yu,
			tv_item_zhu, tv_item_zdf_hui, tv_item_zdf_lv;
	public LinearLayout line_item;
}

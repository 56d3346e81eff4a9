/*
 * Lists Keren entries, each row showing username, house number and remark, and hides the remark
 * line when it is empty. Rows are recycled through a KerensHolder stored as the view tag.
 */
package com.solravik.newpms.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solravik.newpms.Keren;
import com.solravik.newpms.R;

import java.util.List;

public class KerenAdapter extends BaseAdapter {

	public Context sContext;
	public List<Keren> listKerens;//数据集合
	private String TAG = "KerenAdapter";
	
	
	public KerenAdapter(Context context, List<Keren> AllKerens) 
	{
		sContext = context;
		
		listKerens = AllKerens;
	}

	@Override
	public int getCount() {		
		return listKerens.size();
	}

	@Override
	public Object getItem(int postion) {
		return listKerens.get(postion);
	}

	@Override
	public long getItemId(int postion) {		
		// Every row reports id 0.
		return 0;
	}
	class KerensHolder
	{
		private TextView tv_nc_name,tv_nc_fangxing,tv_nc_beizhu;
	}
	@Override
	public View getView(int position, View sView, ViewGroup parent) {	
		View item_view = sView;
		KerensHolder sHolder;
		
		// A new row is inflated and its three text views looked up once; a recycled row reuses the
		// holder from its tag.
		if(sView == null)
		{
			item_view = LayoutInflater.from(sContext).inflate(R.layout.news_content_item, null);
			sHolder = new KerensHolder();
			
		    sHolder.tv_nc_name = (TextView) item_view.findViewById(R.id.tv_nc_name);		   
		    sHolder.tv_nc_fangxing = (TextView) item_view.findViewById(R.id.tv_nc_fangxing);
		    sHolder.tv_nc_beizhu = (TextView) item_view.findViewById(R.id.tv_nc_beizhu);
			   
			item_view.setTag(sHolder);
		}else
		{
			sHolder = (KerensHolder) item_view.getTag();
		}
				
		Keren keren = listKerens.get(position);
		sHolder.tv_nc_name.setText(keren.getUsername());
		sHolder.tv_nc_fangxing.setText(keren.getHouse_no());
		sHolder.tv_nc_beizhu.setText(keren.getBeizhu());
		// getBeizhu must not be null here, since equals is called on it directly.
		if(keren.getBeizhu().equals(""))
		{
			sHolder.tv_nc_beizhu.setVisibility(View.GONE);
		}else
		{
			// Visibility is set in both branches because a recycled row may still be hidden from
			// an earlier item with an empty remark.
			sHolder.tv_nc_beizhu.setVisibility(View.VISIBLE);
		}
		
	
		return item_view;
	}
	

}

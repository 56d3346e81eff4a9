/*
 * Shows a list of News items in news_item rows with a title and a creation time. Tapping a row
 * starts NewsContentActivity from the adapter's context, with the extra "type" set to "news" and
 * "id" set to that item's id. Views are reused through a NewsHolder stored as each row's tag.
 */
package com.solravik.newpms.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solravik.newpms.News;
import com.solravik.newpms.R;
import com.solravik.newpms.ui.NewsContentActivity;
import com.solravik.newpms.util.LogUtil;

import java.util.List;

public class NewsAdapter extends BaseAdapter {

	private String TAG = "NewsAdapter";
	public Context sContext;
	public List<News> listNews;

	public NewsAdapter(Context context, List<News> AllNews) {
		sContext = context;
		listNews = AllNews;//不能为空
	}

	@Override
	public int getCount() {
		return listNews.size();
	}

	@Override
	public Object getItem(int position) {
		return listNews.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// This logs the position and the item's text form every time a row is bound, which
		// includes each scroll that brings it into view.
		LogUtil.d(TAG, position+","+listNews.get(position).toString());
		View sView = convertView;
		NewsHolder sHolder;
		if (sView == null) /* 如果空的,就需要LayoutInflater来帮忙加载布局 */
		{
			sView = LayoutInflater.from(sContext).inflate(
					R.layout.news_item, null);
			sHolder = new NewsHolder(); /* 构造UI的容器 */
			sHolder.line_ni = (LinearLayout) sView.findViewById(R.id.line_ni);
			sHolder.tv_ni_title = (TextView) sView.findViewById(R.id.tv_ni_title);
			sHolder.tv_ni_date = (TextView) sView.findViewById(R.id.tv_ni_date);
			sView.setTag(sHolder); /* 为view设置标签 */
		} else {
			sHolder = (NewsHolder) sView.getTag( /* 取出holder */
			);
		}
		News news = listNews.get(position);
        sHolder.tv_ni_title.setText(news.getNewstitle());
        sHolder.tv_ni_date.setText(news.getCreatetime());
        
        // The id is copied into a final local so the anonymous listener keeps this row's id; the
        // listener is replaced on every bind, so a recycled row opens the item it now shows.
        final int n_id = news.getId();
        sHolder.line_ni.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The intent is started from sContext, so the context passed to the constructor
				// must be one that can start activities.
				Intent intent = new Intent(sContext, NewsContentActivity.class);
				intent.putExtra("type", "news");
				intent.putExtra("id", n_id);
				sContext.startActivity(intent);
			}
        });
        
		return sView;
	}
	
	/**
	 * Caches the three looked-up views so recycled rows skip findViewById.
	 */
	class NewsHolder {
		private LinearLayout line_ni;
		private TextView tv_ni_title;
		private TextView tv_ni_date;
	}
	
}

/*
 * Shows a news list, tuifang and daodian counts with a date, and opens NewsContentActivity for
 * either count. init wires the two count rows and the back button, then starts a BusiTask with the
 * news action. BusiTask shows a progress dialog, GetHttpDataBusi posts the signed action map on a
 * background thread and records action_now, and AfterData fills the counts, dates and list from
 * the JSON reply on the UI thread. Only the news action is started here, and AfterData renders
 * only news replies.
 */
package com.solravik.newpms.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solravik.newpms.App;
import com.solravik.newpms.News;
import com.solravik.newpms.R;
import com.solravik.newpms.adapter.NewsAdapter;
import com.solravik.newpms.http.HttpManager;
import com.solravik.newpms.util.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsActivity extends BaseActivity {
    private String TAG="NewsActivity";

    private ListView lvNews;

    private TextView tv_tuifang;
    private TextView tv_tuifang_date;
    private LinearLayout line_tuifang;

    private TextView tv_daodian;
    private TextView tv_daodian_date;
    private LinearLayout line_daodian;

    private List<News> listNews;
    private NewsAdapter newsAdapter;

    /**
     * A new dialog is made by each BeforeData; onPostExecute dismisses the most recent one.
     */
    public ProgressDialog pDialog;
    /**
     * Written in GetHttpDataBusi on the background thread and read by AfterData on the UI thread.
     */
    private String action_now="";

    /**
     * These keys go to HttpManager.GetActionMap, and the same string decides which extra fields
     * GetHttpDataBusi adds.
     */
    private String action_tuifang="tuifangLiebiao";
    private String action_daodian="daodianLiebiao";
    private String action_news="zuixinXiaoxi";
    private String action_news_detail="newsDetail";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.news);

        init();
    }


    private void init(){

        line_daodian=(LinearLayout)this.findViewById(R.id.line_news_daodian);
        line_tuifang=(LinearLayout)this.findViewById(R.id.line_news_tuifang);

        TextView tv_back=(TextView) this.findViewById(R.id.tv_news_back);
        lvNews=(ListView) this.findViewById(R.id.list_news);
        tv_tuifang=(TextView) this.findViewById(R.id.tv_news_tuifang);
        tv_tuifang_date=(TextView) this.findViewById(R.id.tv_news_tuifang_riqi);
        tv_daodian=(TextView) this.findViewById(R.id.tv_news_daodian);
        tv_daodian_date=(TextView) this.findViewById(R.id.tv_news_daodian_riqi);

        // Both rows open NewsContentActivity with type "sys"; nType and title tell it which of the
        // two to show.
        line_daodian.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(NewsActivity.this,NewsContentActivity.class);
                intent.putExtra("type", "sys");
                intent.putExtra("nType", "daodian");
                intent.putExtra("title", NewsActivity.this.getString(R.string.news_content_daodian));
                NewsActivity.this.startActivity(intent);
            }
        });

        line_tuifang.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(NewsActivity.this,NewsContentActivity.class);
                intent.putExtra("type", "sys");
                intent.putExtra("nType", "tuifang");
                intent.putExtra("title", NewsActivity.this.getString(R.string.news_content_tuifang));
                NewsActivity.this.startActivity(intent);
            }
        });

        tv_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                NewsActivity.this.finish();
            }
        });

        BusiTask busiTask = new BusiTask();
        busiTask.execute(new String[] { action_news });


    }


    public void BeforeData() {
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(this.getString(R.string.loading));
        pDialog.show();
    }


    /**
     * The reply needs a boolean "type". When it is true and the last action was news, the screen
     * is filled. When it is true for any other action, nothing happens. When it is false, "msg" is
     * shown. Bad JSON or a missing key shows the failure toast.
     */
    public void AfterData(String returnMsg) {
        try {
            JSONObject jsonObject=new JSONObject(returnMsg);
            Boolean type=jsonObject.getBoolean("type");
            if(type){
                if(action_now.equals(action_news)){
                    JSONArray jsonArray=new JSONArray();
                    jsonArray=jsonObject.getJSONArray("newsArr");

                    // Each format string takes an integer count; both date labels get the same
                    // nowdate.
                    tv_tuifang.setText(String.format(this.getString(R.string.news_tuifang), jsonObject.getInt("tuiFangShu")));
                    tv_daodian.setText(String.format(this.getString(R.string.news_daodian), jsonObject.getInt("ruzhuShu")));
                    tv_tuifang_date.setText(jsonObject.getString("nowdate"));
                    tv_daodian_date.setText(jsonObject.getString("nowdate"));

                    // The list and adapter are rebuilt on each response, not merged. If a key is
                    // missing, the exception ends the update, so labels set before it keep their new
                    // values.
                    listNews=new ArrayList<News>();

                    // One News object is built per array element, in server order.
                    for (int i=0;i<jsonArray.length();i++){
                        News news=new News(jsonArray.getJSONObject(i));
                        listNews.add(news);
                    }
                    newsAdapter=new NewsAdapter(this, listNews);
                    lvNews.setAdapter(newsAdapter);


                }
            }else {
                Toast.makeText(NewsActivity.this,
                        jsonObject.getString("msg"),App.TOAST).show();
            }
        } catch (Exception e) {
            LogUtil.e(TAG+"_parse", e.toString());
            Toast.makeText(NewsActivity.this, NewsActivity.this.getString(R.string.request_failed), App.TOAST).show();
        }
    }

    /**
     * Runs on the background thread. News posts user_id and loupan_id, daodian and tuifang post
     * only loupan_id, and the detail action posts user_id with id "1".
     */
    public String GetHttpDataBusi(String action)
    {
        action_now=action;
        Map<String, String> map = HttpManager.GetActionMap(this,action);

        if(action.equals(action_news)){
            map.put("user_id", App.nowUser.getUser_id());
            map.put("loupan_id", App.loupan_id);
        }else if(action.equals(action_daodian)||action.equals(action_tuifang)){
            map.put("loupan_id", App.loupan_id);
        }else if(action.equals(action_news_detail)){
            map.put("user_id", App.nowUser.getUser_id());
            map.put("id", "1");
        }

        // The sign is computed from the map as filled so far, so any field added after this line
        // is not included in it.
        map.put("sign", HttpManager.getSign(map));
        LogUtil.d(TAG+"_url", HttpManager.GetFullUrl(map));
        String result = "";
        try {
            result = HttpManager.postRequest("https://hotel-backend.example/manage/mobilepms.jsp", map);
            LogUtil.d(TAG+"_result", result);
        } catch (Exception e) {
            // Any exception becomes the "hosterror" string that onPostExecute checks for.
            result ="hosterror"; //发起请求出错  请检查服务器请求发起机制
            LogUtil.e(TAG+"_http", e.toString());
        }

        return result;
    }

    public class BusiTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            BeforeData();
        }

        @Override
        protected String doInBackground(String... params) {
            return GetHttpDataBusi(params[0]);
        }

        @Override
        protected void onPostExecute(String returnMsg) {

            if(pDialog != null)
                pDialog.dismiss();
            // A failed request shows the failure toast and leaves the list and labels unchanged.
            if(returnMsg.equals("hosterror")||returnMsg=="hosterror")
            {
                Toast.makeText(NewsActivity.this, NewsActivity.this.getString(R.string.request_failed), App.TOAST).show();
            }
            else
            {
                AfterData(returnMsg);
            }
        }
    }

}

/*
 * Shows one door lock's password entries and its paginated event log, in two tabs that a radio
 * group switches between. Every server call runs through RequestTask: postRequest posts on a
 * background thread, and afterData parses the JSON reply on the UI thread. afterData branches on
 * currentRequest, the endpoint of the task that just finished. Requests chain: a loaded password
 * list starts event page one, a delete reloads the password list, and scrolling to the list footer
 * fetches the next event page. pageIndex, isLastPage and eventData carry the paging state between
 * these calls.
 */
package com.solravik.newpms.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.solravik.newpms.R;
import com.solravik.newpms.http.HttpManager;
import com.solravik.newpms.util.LogUtil;
import com.solravik.newpms.util.SolravikLoadingDialog;
import com.solravik.newpms.util.Utility;

public class LockRoomSetActivity extends BaseActivity {
    public String tag = "LockRoomSetActivity";
    /**
     * Each endpoint string is compared with equals in postRequest and afterData, both to build the
     * request parameters and to choose the response branch, so the strings must stay distinct.
     */
    public String lockAuthListUrl = "DoorLock/GetPMSLockAuthList";// 获取锁的用户列表
    public String deletePwdUrl = "DoorLock/DeletePwd";// 删除密码
    public String lockEventsUrl = "DoorLock/GetLockEventsList";// 获取锁的日志列表
    /**
     * Holds the endpoint that afterData dispatches on; it is set before each execute and reset to
     * the finished task's url in onPostExecute.
     */
    public String currentRequest = "";
    /**
     * Sent unchanged as PwdTypes with every password-list request.
     */
    public String pwdTypes = "0"; // 密码类型

    // header
    public RadioButton systemRadio, orderRadio;
    public LinearLayout systemLayout, orderLayout;
    public LinearLayout msgOrderNoneLayout;// 暂无日志的块
    public LinearLayout lockSetLines; // 密码组块

    public SolravikLoadingDialog loadingDialog;

    /**
     * Filled from the launching intent's extras and passed to the requests and to the add screen.
     */
    public String lockNo = "";
    public String lockId = "";
    public String roomNo = "";

    //更多按钮
    public ListView orderListView;
    public LayoutInflater inflater, layoutInflater;
    public RelativeLayout loadMoreLayout;
    /**
     * pageIndex is the next event page to request; postRequest reads it directly, and afterData
     * advances it only while more pages remain. pageSize is sent with every event request.
     */
    public int pageIndex = 1, pageSize = 25, initialPageIndex = 1, reservedCounterA = 0, reservedCounterB = 0;

    public class EventViewHolder {
        public TextView timeView;
        public TextView userView;
        public TextView typeView;
    }

    /**
     * Binds the event log rows. data is the same JSONArray instance as eventData, so later pages
     * appended to eventData show up after notifyDataSetChanged without a new adapter.
     */
    public class LockEventAdapter extends BaseAdapter {
        public Context context;
        public JSONArray data = null;

        public LockEventAdapter(Context context, JSONArray products) {
            // Uses the activity's shared inflater field, created here the first time an adapter is
            // built.
            if (inflater == null)
                inflater = LayoutInflater.from(context);
            this.data = products;
            this.context = context;
        }

        @Override
        public int getCount() {
            if (data == null)
                return 0;
            return data.length();
        }

        @Override
        public Object getItem(int arg0) {
            // JSONArray.get throws JSONException for an index out of range, so that case yields
            // null instead of an exception.
            Object object = null;
            try {
                object = data.get(arg0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object;
        }

        @Override
        public long getItemId(int arg0) {
            // Rows have no stable ids; the position serves as the id.
            return arg0;
        }

        @Override
        public View getView(int pos, View row, ViewGroup parent) {
            EventViewHolder viewHolder;
            // A recycled row without a holder tag is inflated again, so every row reaching the
            // binding step has its three TextViews cached.
            if (row == null || row.getTag() == null) {
                viewHolder = new EventViewHolder();
                row = inflater.inflate(R.layout.lock_room_event_item, null);
                viewHolder.timeView = (TextView) row.findViewById(R.id.tv_lock_event_time);
                viewHolder.userView = (TextView) row
                        .findViewById(R.id.tv_lock_event_user);
                viewHolder.typeView = (TextView) row
                        .findViewById(R.id.tv_lock_event_type);
                row.setTag(viewHolder);
            } else {
                viewHolder = (EventViewHolder) row.getTag();
            }
            try {
                // Each element is re-parsed from its string form, and the time, username and type
                // fields fill the three columns. A missing field throws JSONException, which is
                // logged.
                JSONObject item = new JSONObject(data.get(pos).toString());
                viewHolder.timeView.setText(item.getString("time"));
                viewHolder.userView.setText(item.getString("username"));
                viewHolder.typeView.setText(item.getString("type"));
            } catch (JSONException e) {
                Utility.log(tag, e.toString());
            } catch (OutOfMemoryError e) {
                Utility.log(tag, e.toString());
            }
            return row;
        }
    }

    /**
     * 初始化界面
     */
    private void initViews() {
        View header = findViewById(R.id.ind_head);
        TextView title = (TextView) header.findViewById(R.id.tv_head_title);
        title.setText("");
        LinearLayout back = (LinearLayout) header.findViewById(R.id.line_btn_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Each radio button's tag selects its tab: the tag set on systemRadio makes the listener
        // show systemLayout, and any other tag shows orderLayout. The checked button's text turns
        // white and the other's turns translucent.
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.rdgMsg);
        systemRadio = (RadioButton) findViewById(R.id.rdi_system); // 系统
        orderRadio = (RadioButton) findViewById(R.id.rdi_order);
        // Setting a transparent button drawable hides the radio circles so the buttons look like
        // tabs.
        systemRadio.setButtonDrawable(android.R.color.transparent);
        orderRadio.setButtonDrawable(android.R.color.transparent);
        systemLayout = (LinearLayout) findViewById(R.id.line_system);
        orderLayout = (LinearLayout) findViewById(R.id.line_order);
        msgOrderNoneLayout = (LinearLayout) findViewById(R.id.line_msg_order_none);
        lockSetLines = (LinearLayout) findViewById(R.id.line_lock_set_lines);

        orderListView = (ListView)findViewById(R.id.lv_order);

        systemRadio.setTag("");
        orderRadio.setTag("order");
        radioGroup
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        RadioButton radioBtn = (RadioButton) findViewById(checkedId);
                        if (radioBtn.getTag().toString().equals("")) {
                            systemLayout.setVisibility(View.VISIBLE);
                            orderLayout.setVisibility(View.GONE);
                            systemRadio.setTextColor(getResources().getColor(R.color.white));
                            orderRadio.setTextColor(getResources().getColor(R.color.trans_white));
                        } else {
                            systemLayout.setVisibility(View.GONE);
                            orderLayout.setVisibility(View.VISIBLE);
                            systemRadio.setTextColor(getResources().getColor(
                                    R.color.trans_white));
                            orderRadio.setTextColor(getResources().getColor(R.color.white));
                        }
                        LogUtil.d(tag + "-checkId", checkedId + ",tag:" + radioBtn.getTag() + ","
                                + radioBtn.getText());
                    }
                });

        // 判断是否为空
        try {
            // Data loads only when the extras hold LockNo. The lock id and room number are read
            // with lowercase keys, and the first password-list request starts right away.
            Intent intent = getIntent();
            if (null != intent) {
                Bundle bundle = intent.getExtras();
                if (null != bundle) {
                    if (bundle.containsKey("LockNo")) {
                        lockNo = bundle.getString("LockNo");
                        lockId = bundle.getString("lockid");
                        roomNo = bundle.getString("roomno");
                        currentRequest = lockAuthListUrl;
                        new RequestTask().execute(lockAuthListUrl, pwdTypes, lockNo, "");
                    }
                }
            }

        } catch (Exception ex) {
            LogUtil.d(tag, ex.toString());
        }

        layoutInflater = LayoutInflater.from(this);
        // The footer view is added to the list before any adapter is set. getCount therefore
        // counts it, so reaching getCount()-1 means the footer itself is visible.
        View loadMoreView = layoutInflater.inflate(R.layout.inquires_more_hotels, null);

        loadMoreLayout = (RelativeLayout) loadMoreView
                .findViewById(R.id.inquires_more_layout);
        loadMoreLayout.setVisibility(View.GONE);
        orderListView.addFooterView(loadMoreView);// 添加底部view

        orderListView.setOnScrollListener(new ListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Records the first visible row whenever it changes.
                if (firstVisibleItem > scrollPosition
                        || firstVisibleItem < scrollPosition) {
                    scrollPosition = firstVisibleItem;
                }

            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    // 当不滚动时
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        // 判断滚动到底部
                        isScrolling = false;
                        // The next page is requested when scrolling stops with the footer visible.
                        // pageIndex above 1 with isLastPage false means page one loaded and
                        // reported more pages. Example: last_page 3 leaves pageIndex 2 after page
                        // one, so this requests page 2.
                        if (orderListView.getLastVisiblePosition() == orderListView.getCount() - 1) {
                            if (pageIndex > 1 && !isLastPage) {
                                currentRequest = lockEventsUrl;
                                // The empty strings only fill the four slots that RequestTask
                                // requires; the event request uses the lockId field and reads the
                                // page number from pageIndex.
                                new RequestTask().execute(lockEventsUrl, lockId, "", "");
                            }
                        }
                        if (orderListView.getFirstVisiblePosition() != 0) {
                            orderListView.getFirstVisiblePosition();
                        }
                        break;
                    // 滚动时
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        isScrolling = true;
                        break;
                    // 是当用户由于之前划动屏幕并抬起手指，屏幕产生惯性滑动时
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        isScrolling = false;
                        break;
                }
            }
        });

        LinearLayout lockPwdSet = (LinearLayout)findViewById(R.id.line_lock_add_mima);
        lockPwdSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add screen gets the same three identifiers this screen was opened with, and
                // its result comes back under REQUEST_ADD.
                Intent intent = new Intent(LockRoomSetActivity.this, LockRoomAddActivity.class);
                intent.putExtra("lockid", lockId);
                intent.putExtra("lockno", lockNo);
                intent.putExtra("roomno", roomNo);
                startActivityForResult(intent, REQUEST_ADD);
            }
        });
    }

    public final int REQUEST_ADD = 108;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ADD) {
            LogUtil.d(tag + "_onResult", "1");
            currentRequest = lockAuthListUrl;
            new RequestTask().execute(lockAuthListUrl, pwdTypes, lockNo, "");
            if (data != null) {
                data.getExtras();
            }
        }
    }

    /**
     * Holds every event row loaded so far across pages; it is replaced only when page one arrives.
     */
    public JSONArray eventData;
    public LockEventAdapter eventAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews looks up its views.
        setContentView(R.layout.lock_room_set);
        LogUtil.d(tag, "start");
        initViews();
    }

    public void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new SolravikLoadingDialog(this,
                    R.layout.solravik_loading_dialog, R.style.FullHeightDialog);
        }
        // The blocking dialog appears only for password-list loads; delete and event requests run
        // without it. The check relies on currentRequest being set before execute, because
        // onPreExecute runs inside that call.
        if (currentRequest.equals(lockAuthListUrl)) loadingDialog.show();
    }

    /**
     * Each execute passes four strings: the endpoint followed by three parameters whose meaning
     * depends on the endpoint. doInBackground reads all four indices, so passing fewer would
     * throw.
     */
    public class RequestTask extends AsyncTask<String, Void, String> {
        private String url;

        @Override
        public String doInBackground(String... params) {
            // The endpoint is kept so onPostExecute can restore currentRequest to the finished
            // request, even if another request changed it in the meantime.
            url = params[0];
            return postRequest(params[0], params[1], params[2], params[3]);
        }

        @Override
        public void onPreExecute() {
            showLoading();
        }

        @Override
        public void onPostExecute(String result) {
            // Dismissed on every completion, including failures, so the dialog never stays up
            // after a password-list load.
            if (loadingDialog != null) loadingDialog.dismiss();
            // postRequest returns hosterror when the HTTP call throws; that case gets a failure
            // toast and never reaches afterData.
            if (result.equals("hosterror") || result == "hosterror") {
                Toast.makeText(LockRoomSetActivity.this, getString(R.string.request_failed), Toast.LENGTH_SHORT).show();
            } else {
                currentRequest = url;
                afterData(result);
            }
        }
    }

    public int scrollPosition = 0;
    public boolean isScrolling = false, isLastPage = false;

    /**
     * Parses the reply for the endpoint in currentRequest. A code other than 0, or a missing code,
     * shows the server's message. Any parsing exception, including a missing message field, is
     * only logged and leaves the screen unchanged.
     */
    private void afterData(String result) {
        try {
            JSONObject content = new JSONObject(result);
            if (content.has("code")) {
                if (content.getString("code").equals("0")) {
                    if (currentRequest.equals(lockAuthListUrl)) {
                        JSONArray jsonArray = content.getJSONArray("result");
                        // The password block is rebuilt from scratch on each load, so rows for
                        // deleted entries disappear.
                        lockSetLines.removeAllViews();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            View view = getLayoutInflater().inflate(R.layout.lock_room_set_item, null);
                            TextView shiyongzhe = (TextView) view
                                    .findViewById(R.id.tv_lock_shiyongzhe);
                            TextView mima = (TextView) view
                                    .findViewById(R.id.tv_lock_mima);
                            TextView qishishijian = (TextView) view
                                    .findViewById(R.id.tv_lock_qishishijian);
                            TextView jieshushijian = (TextView) view
                                    .findViewById(R.id.tv_lock_jieshushijian);
                            TextView lockId = (TextView) view
                                    .findViewById(R.id.tv_lock_lockid);
                            TextView lockAuthId = (TextView) view
                                    .findViewById(R.id.tv_lock_authid);
                            TextView id = (TextView) view
                                    .findViewById(R.id.tv_lock_id);
                            shiyongzhe.setText(jsonArray.getJSONObject(i).getString("username"));
                            mima.setText(jsonArray.getJSONObject(i).getString("password"));
                            qishishijian.setText(jsonArray.getJSONObject(i).getString("effectivetime"));
                            jieshushijian.setText(jsonArray.getJSONObject(i).getString("invalidtime"));
                            String lockIdStr = jsonArray.getJSONObject(i).getString("lockid");
                            String authIdStr = jsonArray.getJSONObject(i).getString("passwordid");
                            String idStr = jsonArray.getJSONObject(i).getString("");
                            lockId.setText(lockIdStr);
                            lockAuthId.setText(authIdStr);
                            id.setText(idStr);
                            final LinearLayout line_lock_del = (LinearLayout) view
                                    .findViewById(R.id.line_lock_del);
                            // The ids are stored as tags on the delete button so the click handler
                            // reads the values of its own row, not those of the last row the loop
                            // built.
                            line_lock_del.setTag(R.id.tag_f, lockIdStr);
                            line_lock_del.setTag(R.id.tag_ff, authIdStr);
                            line_lock_del.setTag(R.id.tag_fff, idStr);
                            line_lock_del.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {
                                    String lockId = line_lock_del.getTag(R.id.tag_f).toString();
                                    String lockAuthId = line_lock_del.getTag(R.id.tag_ff).toString();
                                    String keyId = line_lock_del.getTag(R.id.tag_fff).toString();
                                    AlertDialog.Builder builder = new AlertDialog.Builder(
                                            LockRoomSetActivity.this).setMessage("");
                                    builder.setTitle("");

                                    // The positive button is labelled cancel and has no listener,
                                    // so it only closes the dialog. The delete request is sent
                                    // from the negative button, labelled sure.
                                    builder.setPositiveButton(getString(R.string.cancel), null);
                                    builder.setNegativeButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            currentRequest = deletePwdUrl;
                                            // Delete takes the lock id, the password id and the
                                            // third stored id, in that order, matching the three
                                            // parameter slots postRequest maps for this endpoint.
                                            new RequestTask().execute(deletePwdUrl, lockId, lockAuthId, keyId);
                                        }
                                    });

                                    builder.create().show();
                                }
                            });
                            lockSetLines.addView(view);
                        }

                        pageIndex = 1;  //密码列表重载后日志从第一页起
                        currentRequest = lockEventsUrl;
                        // Outside the loop, lockId is the activity's string field again, not the
                        // TextView declared inside the loop.
                        new RequestTask().execute(lockEventsUrl, lockId, "", "");
                    } else if (currentRequest.equals(deletePwdUrl)) {
                        // A successful delete reloads the password list, which then refreshes the
                        // event log from page one.
                        currentRequest = lockAuthListUrl;
                        new RequestTask().execute(lockAuthListUrl, pwdTypes, lockNo, "");
                        Toast.makeText(this, content.getString("message"), Toast.LENGTH_SHORT).show();

                    } else if (currentRequest.equals(lockEventsUrl)) { // 获取锁日志
                        content.getJSONObject("result");
                        // last_page is the server's page count; it is compared with pageIndex to
                        // decide whether the footer stays and paging continues.
                        int pageCount = content.getJSONObject("result").getInt("last_page");
                        // Page one replaces eventData and sets a new adapter. Example: last_page 1
                        // keeps the footer hidden and marks the last page, while last_page 4 shows
                        // the footer and moves pageIndex to 2.
                        if (pageIndex == 1) {
                            eventData = new JSONArray();
                            eventData = content.getJSONObject("result").getJSONArray("data");
                            eventAdapter = new LockEventAdapter(this, eventData);
                            orderListView.setAdapter(eventAdapter);
                            if (pageIndex >= pageCount) {
                                loadMoreLayout.setVisibility(View.GONE);
                                isLastPage = true;
                            } else {
                                loadMoreLayout.setVisibility(View.VISIBLE);
                                isLastPage = false;
                                pageIndex += 1;
                            }
                        } else {
                            // Later pages are appended to the array the adapter already holds.
                            // Example: on page 3 of 3, pageIndex is not advanced, isLastPage
                            // becomes true and scrolling stops fetching.
                            JSONArray jArray = content.getJSONObject("result").getJSONArray("data");
                            for (int i = 0; i < jArray.length(); i++) {
                                eventData.put(jArray.getJSONObject(i));
                            }
                            if (pageIndex >= pageCount) {
                                isLastPage = true;
                                loadMoreLayout.setVisibility(View.GONE);
                            } else {
                                isLastPage = false;
                                pageIndex++;
                                loadMoreLayout.setVisibility(View.VISIBLE);
                            }
                            eventAdapter.notifyDataSetChanged();
                        }
                        // The empty-state block shows only when no event has been loaded across
                        // all pages.
                        if (eventData.length() > 0) {
                            msgOrderNoneLayout.setVisibility(View.GONE);
                        } else {
                            msgOrderNoneLayout.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    Toast.makeText(this, content.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, content.getString("message"), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            LogUtil.e(tag + "_afterdata", ex.toString());
        }
    }

    /**
     * Builds the form fields for the endpoint in sourceStr; the meaning of param1 to param3
     * depends on that endpoint. The event request ignores its page parameters and reads pageIndex
     * and pageSize from the fields at send time.
     */
    private String postRequest(String sourceStr, String param1, String param2, String param3) {
        Map<String, String> keyValues = new HashMap<String, String>();
        if (sourceStr.equals(lockAuthListUrl)) {
            keyValues.put("PwdTypes", param1);
            keyValues.put("LockNo", param2);
        } else if (sourceStr.equals(deletePwdUrl)) {
            keyValues.put("lock_id", param1);
            keyValues.put("lockAuth_auth_id", param2);
            keyValues.put("", param3);
        } else if (sourceStr.equals(lockEventsUrl)) {
            keyValues.put("PageIndex", pageIndex + "");
            keyValues.put("PageSize", pageSize + "");
            keyValues.put("lock_id", param1);
        }

        String sourceUrl = "" + sourceStr;

        // Logs the full request URL with its parameters before the post.
        LogUtil.d(tag + "_url", HttpManager.GetFullUrl(keyValues, sourceUrl));

        String recvMsg = null;
        try {
            // postRequestToken is given the activity as its context. Any exception it throws is
            // turned into hosterror, which onPostExecute shows as a request-failed toast.
            recvMsg = HttpManager.postRequestToken(this, sourceUrl, keyValues);
            // 返回内容含门锁密码，只记录长度
            LogUtil.d(tag + "_result", recvMsg == null ? "null" : "length:" + recvMsg.length());
        } catch (Exception e) {
            recvMsg = "hosterror";
            LogUtil.e(tag + "_http", e.toString());
        }
        return recvMsg;
    }
}

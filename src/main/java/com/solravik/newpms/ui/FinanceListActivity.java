/*
 * Lists finance setting entries of one kind, chosen by the extra "type" (1 payment methods, 2
 * other consumption, 3 income, 4 expense), and opens FinanceBusiActivity to add or edit them.
 * loadData picks the list URL and "types" value. onResponse uses currentUrl to route the reply to
 * populateList, which rebuilds items, the adapter and the item click handler. For payment methods,
 * touchHelper supports long-press dragging: onSelectedChanged records the dragged id and start
 * position, onMove reorders items, and clearView sends the new position to the sort URL. Coming
 * back from the edit page reloads the list.
 */
package com.solravik.newpms.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.solravik.newpms.adapter.FinanceListAdapter;
import com.solravik.newpms.R;
import com.solravik.newpms.util.LogUtil;

/**
 * The finance datas setting page;
 * 支付方式 setting
 * 其他消费项目 setting
 * 记一笔收入项目 setting
 * 记一笔支出项目 setting
 *
 */
public class FinanceListActivity extends BaseActivity {

    public RecyclerView listView;
    public String logTag = "FinanceListActivity";
    /**
     * Replaced by populateList on every load and reordered in place by onMove, which then notifies
     * the adapter built from it.
     */
    public List<JSONObject> items;

    public Bundle extras;
    public String currentUrl = "";
    public String urlListPayment = "pay/getListPayMentByHotelId";
    public String urlListProject = "pay/getListProjectByHotelId";
    public String urlSortPayment = "pay/sortPayMent";

    /**
     * Read from the extras only when "title" is present; otherwise it stays 0 and loadData sends
     * no request.
     */
    public int listType;
    /**
     * The id of the item being dragged. It is sent as "id" in the sort request.
     */
    public String draggedItemId = "";
    public FinanceListAdapter adapter;

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // The check uses the request code only, so any return from FinanceBusiActivity, including
        // the back button, triggers a reload.
        if (requestCode == 102) {
            LogUtil.d("_onResult", "1");
            loadData();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.finance_list);

        LogUtil.d(logTag, "start");

        initViews();

    }


    private void initViews() {

        extras = getIntent().getExtras();
        String title = "";
        if (extras.containsKey("title")) {
            title = extras.getString("title");
            listType = extras.getInt("type");
        }

        View headView = findViewById(R.id.ind_head);
        TextView headTitle = (TextView) headView.findViewById(R.id.tv_head_title);
        headTitle.setText(title);

        LinearLayout btnBack = (LinearLayout) headView.findViewById(R.id.line_btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (listType==1) {
            // Only the payment list gets this button, and it only shows a hint; dragging itself
            // starts on long press.
            TextView btnSort = (TextView) headView.findViewById(R.id.tv_head_btn2);
            btnSort.setText("排序");
            btnSort.setVisibility(View.VISIBLE);
            btnSort.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMessage("长按拖动排序哦～");

                }
            });
        }

        TextView btnAdd = (TextView) headView.findViewById(R.id.tv_head_btn3);
        btnAdd.setText("新增");
        btnAdd.setVisibility(View.VISIBLE);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FinanceListActivity.this, FinanceBusiActivity.class);
                intent.putExtra("type", "add");
                // listType is passed as projtype, so list kinds 1 to 4 line up with the edit
                // page's projType values.
                intent.putExtra("projtype", listType);
                startActivityForResult(intent, 102);
            }
        });

        listView = (RecyclerView)findViewById(R.id.rcv_finance);
        loadData();
    }

    private void loadData() {

        // Project lists send the same "types" codes as the edit page: 2 for other consumption, 0
        // for income, 1 for expense.
        if (listType==1) {

            currentUrl = urlListPayment;
            sendRequest(currentUrl, buildParams(currentUrl, "", ""));

        } else if (listType==2) {

            currentUrl = urlListProject;
            sendRequest(currentUrl, buildParams(currentUrl, "2", ""));

        } else if (listType==3) {

            currentUrl = urlListProject;
            sendRequest(currentUrl, buildParams(currentUrl, "0", ""));

        } else if (listType==4) {

            currentUrl = urlListProject;
            sendRequest(currentUrl, buildParams(currentUrl, "1", ""));

        }
    }

    @Override
    public void onResponse(String response) {
        JSONObject resJson = parseJson(response);
        // The reply is interpreted by the most recently set request URL; payment lists use adapter
        // kind 1 and all project lists use kind 2.
        if (currentUrl.equals(urlListPayment)) {
            populateList(resJson, 1);
        } else if (currentUrl.equals(urlSortPayment)) {

            ;//nothing to do after a sort request

        } else if (currentUrl.equals(urlListProject)) {

            populateList(resJson, 2);

        }
    }

    @Override
    public void onRequestFailed(String error) {
        super.onRequestFailed(error);
    }

    /**
     * t carries the "types" value for project lists but the dragged item's id for the sort
     * request; sort is used only by the sort request.
     */
    private Map<String, String> buildParams(String url, String t, String sort) {
        currentUrl = url;
        Map<String, String> params = new HashMap<String, String>();

        if (url.equals(urlListPayment)) {

            ;//the payment list takes no parameters

        } else if (url.equals(urlSortPayment)) {

            params.put("id", t);
            params.put("sort", sort);

        } else if (url.equals(urlListProject)) {

            params.put("types", t);

        }

        return params;
    }

    private void populateList(JSONObject resJson, final int kind) {

        // A null reply changes nothing, so the previous list stays on screen.
        if (resJson!=null) {
            try {

                JSONArray tempArray = resJson.getJSONArray("result");
                items = new ArrayList<>();

                for (int i = 0; i < tempArray.length(); i++) {
                    JSONObject obj = tempArray.getJSONObject(i);
                    items.add(obj);
                }

                adapter = new FinanceListAdapter(this, items, kind);
                LinearLayoutManager layoutManager = new LinearLayoutManager(this);

                listView.setLayoutManager(layoutManager);
                adapter.setOnItemClickListener(new FinanceListAdapter.ItemClickListener() {
                    @Override
                    public void onItemClick(View view) {
                        // The tag holds the entry as a JSON string, which is passed unchanged as
                        // the "json" extra.
                        String json = view.getTag(R.id.tag_f).toString();

                        // Payment entries with isdeleted 0 do not open, matching the locked state
                        // on the edit page; if parsing fails, the entry still opens.
                        if (kind==1) {
                            try {
                                JSONObject jo = new JSONObject(json);
                                if (jo.getInt("isdeleted")==0) {
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        Intent intent = new Intent(FinanceListActivity.this, FinanceBusiActivity.class);
                        intent.putExtra("json", json);
                        intent.putExtra("type", "edit");
                        intent.putExtra("projtype", listType);
                        startActivityForResult(intent, 102);
                    }
                });
                listView.setAdapter(adapter);

                // The touch helper is attached only to the payment list, so reordering applies to
                // payment methods only.
                if (kind==1) {
                    touchHelper.attachToRecyclerView(listView);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                logError("afterResult", e+"");
            }

        }
    }

    public ItemTouchHelper touchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {

        // fromPos: where the current drag started; toPos: where its last step put the item.
        public int fromPos = 0;
        public int toPos = 0;

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // remember the id of the item that starts being dragged
            if (actionState!=0) {
                // The cast relies on holders coming from FinanceListAdapter; actionState 0 is the
                // idle state, so this runs when a drag starts. Setting toPos equal to fromPos
                // means a drop without any move counts as an upward drag.
                FinanceListAdapter.ViewHolder holder = (FinanceListAdapter.ViewHolder)viewHolder;

                String id = holder.idText.getText().toString();
                String pos = holder.getAdapterPosition()+"";
                draggedItemId = id;
                fromPos = toPos = holder.getAdapterPosition();
                Log.d("onSelectedChanged", "id:"+draggedItemId+", pos"+pos);
            }
            super.onSelectedChanged(viewHolder, actionState);

        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            // move the item step by step from its old to its new position
            int fromPos = source.getAdapterPosition();
            int toPos = target.getAdapterPosition();

            // The item is moved one step at a time. From 0 to 2 swaps (0,1) then (1,2), so the
            // item ends at index 2 and the two items in between shift up by one.
            if (fromPos < toPos) {
                for (int i = fromPos; i < toPos; i++) {
                    Collections.swap(items, i, i + 1);
                }
            } else {
                for (int i = fromPos; i > toPos; i--) {
                    Collections.swap(items, i, i - 1);
                }
            }
            Log.d("onMove", "from:"+fromPos+", to"+toPos);
            this.toPos = toPos;
            adapter.notifyItemMoved(fromPos, toPos);
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            int dragFlags = 0;
            int swipeFlags = 0;

            if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                // 15 is UP|DOWN|LEFT|RIGHT (1|2|4|8); with swipeFlags 0 no swipe direction is
                // enabled.
                dragFlags = 15;//up, down, left and right
            } else if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                dragFlags = 3;//up and down
            }

            return makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);

            // This is the adapter position after the drop, read once clearView has run.
            int tempPos = viewHolder.getAdapterPosition();
            Log.d("clearview", ""+tempPos);

            // Example: if the drag went 1→3 and the value read is 3, newPos is 4. For an
            // upward drag the value is sent unchanged.
            int newPos = 0;
            // The direction comes from the field positions recorded in onSelectedChanged and
            // onMove, not from the local values inside onMove.
            if (fromPos<toPos) {
                newPos = tempPos+1;
            } else {
                newPos = tempPos;
            }

            // send the new sort position of the dragged item
            currentUrl = urlSortPayment;
            // This is sent on every release; a release in place sends the unchanged position.
            Map<String, String> params = buildParams(currentUrl, draggedItemId, newPos+"");
            sendRequest(currentUrl, params);

            // A full refresh redraws every row after the moves made during the drag.
            adapter.notifyDataSetChanged();
        }

    });


}

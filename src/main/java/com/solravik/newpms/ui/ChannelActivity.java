/*
 * Lists payment channels in a RecyclerView, lets the user reorder them by long-press drag, and
 * opens ChannelBusiActivity to add or edit one. initView sends the list request, and so does every
 * return with request code 102. handleListResult then rebuilds channelList and the adapter and
 * attaches itemTouchHelper. During a drag, onSelectedChanged records the channel id and start
 * position, onMove swaps items in channelList, and clearView posts the sort request. Replies are
 * routed by currentRequest, and the sort reply is not acted on.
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

import com.solravik.newpms.R;
import com.solravik.newpms.adapter.ChannelAdapter;
import com.solravik.newpms.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelActivity extends BaseActivity {
    public RecyclerView recyclerView;
    public ChannelAdapter channelAdapter;
    public List<JSONObject> channelList;
    public String currentRequest = "";
    public String listApi = "pay/GetListByIsWeb";
    public String sortApi = "pay/SortChannel";
    /**
     * Id of the channel being dragged. It is read from the holder's tvId text when the drag starts
     * and sent with the sort request on drop.
     */
    public String selectedId = "";
    public ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
        // fromPosition is where the drag started; toPosition the last single move step's target.
        public int fromPosition = 0;
        public int toPosition = 0;

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // These locals shadow the callback fields and cover only the current step. The
            // adjacent swaps shift the item through the list: for [A,B,C,D], moving 0 to 2 swaps
            // 0–1 and then 1–2, giving [B,C,A,D].
            int fromPosition = viewHolder.getAdapterPosition();
            int toPosition = target.getAdapterPosition();

            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(channelList, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(channelList, i, i - 1);
                }
            }

            Log.d("onMove", "from:" + fromPosition + ", to" + toPosition);

            this.toPosition = toPosition;
            channelAdapter.notifyItemMoved(fromPosition, toPosition);

            return true;
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // 开始拖拽时记录所选渠道的 id
            if (actionState != 0) {
                ChannelAdapter.ChannelViewHolder holder = (ChannelAdapter.ChannelViewHolder) viewHolder;
                String id = holder.tvId.getText().toString();
                selectedId = id;
                // The start of the whole drag, kept so clearView can tell whether the item ended
                // lower in the list.
                fromPosition = holder.getAdapterPosition();
                Log.d("onSelectedChanged", "id:" + id + ", pos" + holder.getAdapterPosition());
            }
            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            int swipeFlags = 0;
            int dragFlags = 0;

            // GridLayoutManager is tested first because it extends LinearLayoutManager. 15 is
            // UP|DOWN|LEFT|RIGHT and 3 is UP|DOWN. Swipe flags stay 0, so onSwiped is not
            // triggered.
            if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {

                dragFlags = 15; // 上下左右

            } else if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                dragFlags = 3; // 上下
            }
            return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);

            // After the drop this is the item's final index in channelList.
            int pos = viewHolder.getAdapterPosition();
            Log.d("clearview", pos + "");

            // The sort value is the drop position, plus one when the drag went downward.
            // For example, a drag from 1 to 3 sends "4". A drag with no move sends its own place.
            int toP = pos;
            if (fromPosition < pos) {
                toP++;
            }

            // buildParams also sets currentRequest, so the reply reaches the empty sort branch of
            // onResponse. A request is sent on every drop.
            currentRequest = sortApi;
            sendRequest(currentRequest, buildParams(currentRequest, selectedId, "" + toP));
            channelAdapter.notifyDataSetChanged();
        }


        @Override
        public boolean isLongPressDragEnabled() {
            return true;//支持长按拖拽
        }
    });


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.channel);

        LogUtil.d("oncreate", "start");

        initView();
    }

    private void initView() {

        View head = findViewById(R.id.ind_head);
        TextView tvHeadTitle = head.findViewById(R.id.tv_head_title);
        tvHeadTitle.setText("渠道设置");

        LinearLayout llBtnBack = head.findViewById(R.id.line_btn_back);
        llBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView tvHeadBtn2 = head.findViewById(R.id.tv_head_btn2);
        tvHeadBtn2.setText("排序");
        tvHeadBtn2.setVisibility(View.VISIBLE);
        tvHeadBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMessage("长按拖动排序哦～");
            }
        });

        TextView tvHeadBtn3 = head.findViewById(R.id.tv_head_btn3);
        tvHeadBtn3.setText("新增");
        tvHeadBtn3.setVisibility(View.VISIBLE);
        tvHeadBtn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChannelActivity.this, ChannelBusiActivity.class);
                intent.putExtra("type", "add");
                // Add and edit share request code 102. onActivityResult reloads for it whatever
                // the result code is, so a cancelled screen also triggers a reload.
                startActivityForResult(intent, 102);
            }
        });

        recyclerView = findViewById(R.id.rcv_channel);

        currentRequest = listApi;
        sendRequest(currentRequest, buildParams(currentRequest, "", ""));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 102) {
            LogUtil.d("_onResult", "1");
            currentRequest = listApi;
            sendRequest(currentRequest, buildParams(currentRequest, "", ""));
        }
    }

    @Override
    public void onResponse(String result) {
        JSONObject jsonObject = parseJson(result);

        // One field routes every reply, so each reply is handled as the last request sent.
        if (currentRequest.equals(listApi)) {
            handleListResult(jsonObject);

        } else if (currentRequest.equals(sortApi)) {

        }
    }

    @Override
    public void onRequestFailed(String errCode) {
        super.onRequestFailed(errCode);
    }

    /**
     * The list request sends types=1, and the sort request sends id and sort. Any other url yields
     * an empty map.
     */
    private Map<String, String> buildParams(String url, String id, String sort) {
        currentRequest = url;
        Map<String, String> map = new HashMap<>();

        if (url.equals(listApi)) {
            map.put("types", "1");

        } else if (url.equals(sortApi)) {
            map.put("id", id);
            map.put("sort", sort);
        }
        return map;
    }

    /**
     * Each call replaces channelList and the adapter with new ones built from the result array,
     * and the drag callback then swaps within that new list. A null object does nothing. A missing
     * or non-array result is logged, and the previous list stays on screen.
     */
    private void handleListResult(JSONObject jsonObject) {
        if (jsonObject != null) {
            try {
                JSONArray ja = jsonObject.getJSONArray("result");

                channelList = new ArrayList<>();
                for (int i = 0; i < ja.length(); i++) {
                    channelList.add(ja.getJSONObject(i));
                }

                channelAdapter = new ChannelAdapter(this, channelList);
                recyclerView.setLayoutManager(new LinearLayoutManager(this));
                channelAdapter.setOnItemClickListener(new ChannelAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view) {
                        // The row's channel JSON string comes from the tag_f view tag. It is
                        // forwarded with type edit.
                        String json = view.getTag(R.id.tag_f).toString();
                        Intent intent = new Intent(ChannelActivity.this, ChannelBusiActivity.class);
                        intent.putExtra("json", json);
                        intent.putExtra("type", "edit");
                        startActivityForResult(intent, 102);
                    }
                });
                recyclerView.setAdapter(channelAdapter);

                itemTouchHelper.attachToRecyclerView(recyclerView);

            } catch (JSONException e) {
                e.printStackTrace();
                logError("afterResult", e.toString());
            }
        }
    }

}

/*
 * Matches Airbnb listings to local room types on two tabs: one for listings already matched and
 * one for all listings. The screen loads by chaining requests: initViews asks for the listing
 * list, showListings then asks for the room types, and showRoomTypes builds both tabs. onResponse
 * routes each reply by the shared urlPath field, so urlPath must be set to the endpoint before
 * each send. Binding goes InsertOTABindHotel, then SetListings with Types "0", then a reload.
 * Unbinding goes CloseRoomtype, then SetListings with Types "1", then a reload. itemRoomTypeId,
 * itemOtaId and isBind carry the chosen row between these steps.
 */
package com.solravik.newpms.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.solravik.newpms.R;

import com.solravik.newpms.util.LoginSession;
import com.solravik.newpms.util.LogUtil;

/**
 * 爱彼迎 房源与本地房型匹配 匹配全部列表
 */
public class UnionAbyFxListActivity extends BaseActivity {
	public String LOG_TAG = "UnionAbyFxListActivity";
	public Bundle extras;
	public String json = "";
	public RadioGroup rdg_aby_tab;
	public RadioButton rdi_aby_1;
	public RadioButton rdi_aby_2;
	public LinearLayout line_aby_tab_1;
	public LinearLayout line_aby_tab_2;
	public LinearLayout line_aby_list_1;
	public LinearLayout line_aby_list_2;

	/**
	 * Airbnb listings from the last GetList reply; showRoomTypes writes add_otaroomtypeid,
	 * add_roomtypename, add_ykid and add_roomtypeid into each object, and tab 2 reads them back.
	 */
	public JSONArray listings;
	/**
	 * Rebuilt on every room type reply from the listings whose id equals some room type's
	 * otaroomtypeid; it feeds tab 1.
	 */
	public JSONArray matched_listings;
	public JSONArray roomtypes;

	// 上一条请求的接口地址
	public String urlPath = "";
	// 房源列表接口
	public String ABYList_urlPath = "Airbnb/GetList";
	// 房型列表接口
	public String GetRoomTypes_urlPath = "OtaCon/GetBindPmsRoomType";
	// 取消关联接口
	public String CloseRoomType_urlPath = "OtaCon/CloseRoomtype";
	// 匹配房源接口
	public String SetListings_urlPath = "Airbnb/SetListings";
	// 绑定房型接口
	public String InsertOTABindHotel_urlPath = "OtaCon/InsertOTABindHotel";

	/**
	 * rm_names, rm_ids and roomTypeIds are parallel arrays, one slot per room type in reply order.
	 * They stay empty until a room type reply arrives, so the picker shows nothing before that.
	 */
	public String[] rm_names = new String[0];
	public String[] rm_ids = new String[0];
	public String[] roomTypeIds = new String[0];

	// 匹配 或 解绑
	public boolean isBind = true;
	/**
	 * Set by the bind or unbind click and read later by showCancelDetail to build the SetListings
	 * parameters. isBind, set in the same clicks, picks the success or failure message shown for
	 * the SetListings reply.
	 */
	public String itemRoomTypeId = "";
	public String itemOtaId = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.union_aby);

		LogUtil.d(LOG_TAG, "start");
		initViews();
	}

	/**
	 * Wires the header back button and the tab switcher, then sends the first request of the load
	 * chain.
	 */
	private void initViews() {
		// 消息头
		View inc_head_layout = findViewById(R.id.ind_head);
		TextView tv_head_title = (TextView) inc_head_layout
				.findViewById(R.id.tv_head_title);
		tv_head_title.setText("房源");
		LinearLayout line_btn_back = (LinearLayout) inc_head_layout
				.findViewById(R.id.line_btn_back);
		line_btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 获取从上页传递过来的值
		extras = getIntent().getExtras();
		// The "json" extra is optional; without it the field keeps its empty default.
		if (extras != null && extras.containsKey("json")) {
			json = extras.getString("json");
		}

		// 选项卡
		rdg_aby_tab = (RadioGroup) findViewById(R.id.rdg_aby_tab);
		rdi_aby_1 = (RadioButton) findViewById(R.id.rdi_aby_1);
		rdi_aby_2 = (RadioButton) findViewById(R.id.rdi_aby_2);
		line_aby_tab_1 = (LinearLayout) findViewById(R.id.line_aby_tab_1);
		line_aby_tab_2 = (LinearLayout) findViewById(R.id.line_aby_tab_2);
		// list 1 2 内容li
		line_aby_list_1 = (LinearLayout) findViewById(R.id.line_aby_list_1);
		line_aby_list_2 = (LinearLayout) findViewById(R.id.line_aby_list_2);

		// The check listener tells the tabs apart by these tags, not by view id: "no1" shows tab 1
		// and any other tag shows tab 2.
		rdi_aby_1.setTag("no1");
		rdi_aby_2.setTag("no2");
		// RadioButton修改tag传值
		rdg_aby_tab
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						RadioButton rb_tab = (RadioButton) findViewById(checkedId);
						if (rb_tab.getTag().toString().equals("no1")) {
							line_aby_tab_1.setVisibility(View.VISIBLE);
							line_aby_tab_2.setVisibility(View.GONE);
							rdi_aby_1.setTextColor(getResources().getColor(
									R.color.white));
							rdi_aby_2.setTextColor(getResources().getColor(
									R.color.trans_white));
						} else {
							line_aby_tab_1.setVisibility(View.GONE);
							line_aby_tab_2.setVisibility(View.VISIBLE);
							rdi_aby_1.setTextColor(getResources().getColor(
									R.color.trans_white));
							rdi_aby_2.setTextColor(getResources().getColor(
									R.color.white));

						}
						LogUtil.d(LOG_TAG + "-checkId", checkedId + ",tag:"
								+ rb_tab.getTag() + "," + rb_tab.getText());
					}
				});

		// 获取远程数据
		urlPath = ABYList_urlPath;
		// Only GetList is requested here; room types are requested from showListings once the
		// listings arrive.
		sendRequest(urlPath, buildParams(urlPath, "", "", "", ""));

	}

	/**
	 * 请求失败处理
	 */
	@Override
	public void onRequestFailed(String failReason) {
		super.onRequestFailed(failReason);
	}

	/**
	 * 请求结果处理
	 */
	@Override
	public void onResponse(String result) {
		JSONObject resJson = parseJson(result);
		// A reply is routed by whatever endpoint urlPath holds when it arrives. A URL that matches
		// no branch is ignored.
		if (urlPath.equals(ABYList_urlPath)) {
			// 获取房源列表 id name
			showListings(resJson);
		} else if (urlPath.equals(GetRoomTypes_urlPath)) {
			// 获取房型列表 id name
			showRoomTypes(resJson);
		} else if (urlPath.equals(SetListings_urlPath)) {
			// 匹配房源
			if (isBind) {
				// 匹配房源
				showBindDetail(resJson, 1);
			} else {
				// 解绑
				showBindDetail(resJson, 2);
			}
		} else if (urlPath.equals(CloseRoomType_urlPath)) {
			// 取消 与 房型关联解绑
			showCancelDetail(resJson, 2);

		} else if (urlPath.equals(InsertOTABindHotel_urlPath)) {
			// 匹配 ota房型匹配
			showCancelDetail(resJson, 1);

		}
	}

	/**
	 * 根据返回值显示数据
	 * 
	 * @param resJson
	 */
	private void showRoomTypes(JSONObject resJson) {
		// Rebuilds both tabs from the room type reply and the listings stored earlier; it relies
		// on showListings having set listings first.
		if (resJson != null) {
			try {
				// With no result, a message is shown and the existing rows, arrays and listings
				// are left as they were.
				if (resJson.isNull("result")) {
					showMessage("无房型，请先添加房型");
				} else {
					line_aby_list_1.removeAllViews();
					roomtypes = resJson.getJSONArray("result");
					int rlength = roomtypes.length();

					// The arrays are reallocated to the new count, so a reply with fewer room
					// types does not leave stale entries at the end.
					rm_names = new String[rlength];
					rm_ids = new String[rlength];
					roomTypeIds = new String[rlength];
					for (int k = 0; k < roomtypes.length(); k++) {
						rm_ids[k] = roomtypes.getJSONObject(k).getString("id");
						rm_names[k] = roomtypes.getJSONObject(k).getString(
								"roomtypename");
						roomTypeIds[k] = roomtypes.getJSONObject(k)
								.getString("roomtypeid");
					}
					// Matching compares listing "id" with room type "otaroomtypeid" as strings.
					// Example: listing "123" and a room type whose otaroomtypeid is "123" make
					// that listing matched and copy that room type's name, id and roomtypeid onto
					// it.
					matched_listings = new JSONArray();
					for (int i = 0; i < listings.length(); i++) {
						JSONObject yk_listing = listings.getJSONObject(i);// 把房源列表中那条覆盖
						String yk_listing_id = yk_listing.getString("id");
						// Defaults for a listing with no matching room type: otaroomtypeid "0" and
						// empty name and ids. The empty add_roomtypeid is what later stops binding
						// until a type is picked.
						String yk_otaroomtypeid = "0";
						String yk_roomtypename = "";
						String yk_ykid = "";
						String yk_roomtypeid = "";// 本地房型id
						// Every room type is scanned, so a listing matched by two room types is
						// put into matched_listings twice, and the last match's values win.
						for (int j = 0; j < roomtypes.length(); j++) {
							JSONObject rm_type = roomtypes.getJSONObject(j);
							String ykotaroomtypeid = rm_type
									.getString("otaroomtypeid");// 爱彼迎的房源id
							String ykrtname = rm_type
									.getString("roomtypename");// 本地房型名称
							String ykid = rm_type.getString("id");
							if (yk_listing_id.equals(ykotaroomtypeid)) {
								// 已经关联
								matched_listings.put(yk_listing);
								yk_otaroomtypeid = ykotaroomtypeid;
								yk_roomtypename = ykrtname;
								yk_ykid = ykid;
								yk_roomtypeid = rm_type.getString("roomtypeid");
							}
						}
						// 最后才插入这几对值
						yk_listing.put("add_otaroomtypeid", yk_otaroomtypeid);
						yk_listing.put("add_roomtypename", yk_roomtypename);
						yk_listing.put("add_ykid", yk_ykid);
						yk_listing.put("add_roomtypeid", yk_roomtypeid);
					}
					JSONArray tempListing = matched_listings;
					// Tab 1 gets one row per matched listing, each with price and availability
					// links and an unbind button.
					for (int s = 0; s < tempListing.length(); s++) {
						LayoutInflater inflater = getLayoutInflater();
						View myItem = inflater.inflate(
								R.layout.union_fangxing_item_aby_1, null);
						TextView tv_aby_fx_name = (TextView) myItem
								.findViewById(R.id.tv_aby_fx_name);
						TextView tv_aby_fx_id = (TextView) myItem
								.findViewById(R.id.tv_aby_fx_id);
						TextView tv_aby_fx_roomtypeid = (TextView) myItem
								.findViewById(R.id.tv_aby_fx_roomtypeid);
						TextView tv_aby_unbinder = (TextView) myItem
								.findViewById(R.id.tv_aby_unbinder);
						LinearLayout line_aby_dingjia = (LinearLayout) myItem
								.findViewById(R.id.line_aby_dingjia);
						LinearLayout line_aby_keding = (LinearLayout) myItem
								.findViewById(R.id.line_aby_keding);
						String aby_list_id = tempListing.getJSONObject(s)
								.getString("id");// 爱彼迎房源id必须获取
						String aby_list_name = tempListing.getJSONObject(s)
								.getString("name");
						String add_roomtypeid = tempListing.getJSONObject(s)
								.getString("add_roomtypeid");
						tv_aby_fx_name.setText(aby_list_name);
						tv_aby_fx_id.setText(aby_list_id);
						tv_aby_fx_roomtypeid.setText(add_roomtypeid);// 本地房型id

						// 订价
						line_aby_dingjia.setTag(R.id.tag_f, aby_list_id);
						line_aby_dingjia
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										String list_id_tag = v.getTag(
												R.id.tag_f).toString();
										Bundle bd = new Bundle();
										bd.putString("id", list_id_tag);
										openActivity(UnionAbyDingjiaActivity.class, bd);
									}
								});
						// 可定
						line_aby_keding.setTag(R.id.tag_f, aby_list_id);
						line_aby_keding
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										String list_id_tag = v.getTag(
												R.id.tag_f).toString();
										Bundle bd = new Bundle();
										bd.putString("id", list_id_tag);
										openActivity(UnionAbySetActivity.class, bd);
									}
								});

						// The tags hold the row's TextViews rather than strings, so the click
						// reads their current text.
						tv_aby_unbinder.setTag(R.id.tag_f,
								tv_aby_fx_roomtypeid);
						tv_aby_unbinder.setTag(R.id.tag_ff, tv_aby_fx_id);
						tv_aby_unbinder.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								// 解绑
								TextView tvRID = (TextView) v
										.getTag(R.id.tag_f);// 本地的房型id
								TextView tvAId = (TextView) v
										.getTag(R.id.tag_ff);// 爱彼迎的房源id
								AlertDialog.Builder builder = new AlertDialog.Builder(
										UnionAbyFxListActivity.this)
										.setMessage("确定要删除匹配吗？");
								builder.setTitle("提示");
								// The button labelled with R.string.cancel is the positive button
								// and does nothing. The confirming action is on the negative
								// button labelled R.string.sure.
								builder.setPositiveButton(
										getString(R.string.cancel),
										new AlertDialog.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {

											}
										});
								builder.setNegativeButton(
										getString(R.string.sure),
										new AlertDialog.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												// 后做为提交上面传参
												isBind = false;
												// isBind and the item ids are stored before
												// CloseRoomtype is sent, because the follow-up
												// SetListings call is built from them in
												// showCancelDetail.
												itemRoomTypeId = tvRID.getText()
														.toString();
												itemOtaId = tvAId.getText()
														.toString();
												urlPath = CloseRoomType_urlPath;
												sendRequest(urlPath,
														buildParams(
																urlPath,
																tvRID.getText()
																		.toString(),
																"", "", ""));
											}
										});
								AlertDialog dialog = builder.create();
								dialog.show();
							}
						});

						line_aby_list_1.addView(myItem);
					}

					// Tab 2 lists every listing, matched or not, prefilled with the local room
					// type copied onto it above.
					line_aby_list_2.removeAllViews();
					for (int j = 0; j < listings.length(); j++) {
						LayoutInflater inflater = getLayoutInflater();
						View myItem = inflater.inflate(
								R.layout.union_fangxing_item_aby_2, null);

						TextView tv_aby_fx_name = (TextView) myItem
								.findViewById(R.id.tv_aby_fx_name);
						TextView tv_aby_fx_id = (TextView) myItem
								.findViewById(R.id.tv_aby_fx_id);
						TextView tv_aby_yk_fx_name = (TextView) myItem
								.findViewById(R.id.tv_aby_yk_fx_name);
						TextView tv_aby_yk_fx_id = (TextView) myItem
								.findViewById(R.id.tv_aby_yk_fx_id);
						TextView tv_aby_yk_fx_roomtypeid = (TextView) myItem
								.findViewById(R.id.tv_aby_yk_fx_roomtypeid);
						TextView tv_aby_binder = (TextView) myItem
								.findViewById(R.id.tv_aby_binder);
						String aby_list_name = listings.getJSONObject(j)
								.getString("name");// 房源名称
						String aby_list_id = listings.getJSONObject(j)
								.getString("id");// 房源id
						// 本地的房型名称
						String add_roomtypename = listings.getJSONObject(j)
								.getString("add_roomtypename");
						// 本地房型记录id
						String add_ykid = listings.getJSONObject(j).getString(
								"add_ykid");
						// 匹配房源号ID 本地
						String add_roomtypeid = listings.getJSONObject(j)
								.getString("add_roomtypeid");

						tv_aby_fx_name.setText(aby_list_name);
						tv_aby_fx_id.setText(aby_list_id);
						tv_aby_yk_fx_name.setText(add_roomtypename);
						tv_aby_yk_fx_id.setText(add_ykid);
						tv_aby_yk_fx_roomtypeid.setText(add_roomtypeid);// 本地房源号

						// The picker writes into this row's TextViews, which the bind button reads
						// through its own tags. which indexes rm_names, rm_ids and roomTypeIds,
						// and all three were filled in the same order.
						tv_aby_yk_fx_name
								.setTag(R.id.tag_f, tv_aby_yk_fx_id);
						tv_aby_yk_fx_name.setTag(R.id.tag_ff,
								tv_aby_yk_fx_roomtypeid);
						tv_aby_yk_fx_name
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(final View v) {
										// With no room types loaded, tapping the name does
										// nothing.
										if (rm_names.length > 0) {
											new AlertDialog.Builder(
													UnionAbyFxListActivity.this)
													.setTitle("选择房型")
													.setItems(
															rm_names,
															new DialogInterface.OnClickListener() {
																@Override
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	TextView tv_yk_fx_id = (TextView) v
																			.getTag(R.id.tag_f);
																	TextView tv_yk_fx_roomtypeid = (TextView) v
																			.getTag(R.id.tag_ff);

																	TextView tv_fx_name = (TextView) v;
																	tv_fx_name
																			.setText(rm_names[which]);// 房型name
																	tv_yk_fx_id
																			.setText(rm_ids[which]);
																	tv_yk_fx_roomtypeid
																			.setText(roomTypeIds[which]);// 本地的房型id

																}
															}).show();
										}
									}

								});
						// 绑定
						tv_aby_binder
								.setTag(R.id.tag_f, tv_aby_yk_fx_id);
						tv_aby_binder.setTag(R.id.tag_ff,
								tv_aby_yk_fx_roomtypeid);
						tv_aby_binder.setTag(R.id.tag_fff, tv_aby_fx_id);// 爱彼迎房源id
						tv_aby_binder.setTag(R.id.tag_ffff, tv_aby_fx_name);
						tv_aby_binder.setOnClickListener(new OnClickListener() {
							// 关联
							@Override
							public void onClick(View v) {
								// 去绑定

								TextView tv_aby_yk_fx_id = (TextView) v
										.getTag(R.id.tag_f);
								TextView tv_yk_fx_id = (TextView) v
										.getTag(R.id.tag_ff);// 本地房型id
								TextView tv_aby_fx_id = (TextView) v
										.getTag(R.id.tag_fff);// 爱彼迎房源id
								TextView tv_aby_fx_name = (TextView) v
										.getTag(R.id.tag_ffff);// 爱彼迎房名称
								// Marks the coming SetListings reply as a bind, so the match
								// messages are shown.
								isBind = true;
								String tv_yk_fx_str_id = tv_yk_fx_id.getText()
										.toString();
								itemRoomTypeId = tv_yk_fx_str_id;
								itemOtaId = tv_aby_fx_id.getText().toString();
								// The local room type id is empty for a listing that is unmatched
								// and not yet picked; in that case no request is sent.
								if (tv_yk_fx_str_id.equals("")) {
									showMessage("请选择房型！");
								} else {
									// The arguments are the room type record id (rm_ids), the
									// listing id, the listing name and the local roomtypeid,
									// matching submitBindId's parameter order.
									submitBindId(tv_aby_yk_fx_id.getText()
											.toString(), tv_aby_fx_id.getText()
											.toString(), tv_aby_fx_name
											.getText().toString(),
											tv_yk_fx_id.getText().toString());
								}
							}
						});

						line_aby_list_2.addView(myItem);
					}
				}

			} catch (Exception e) {
				// Any missing key or parse error stops the rebuild where it happened. Rows added
				// before that point stay on screen, and the later rows are not built.
				e.printStackTrace();
			}
		}
	}

	/**
	 * @category 接口地址有关的参数设置
	 * @param url
	 *            当前接口
	 * @param str
	 *            特定参数1
	 * @return
	 */
	private Map<String, String> buildParams(String url, String str,
			String str2, String str3, String str4) {
		// Also sets urlPath, so building parameters for an endpoint marks it as the pending
		// request.
		urlPath = url;
		Map<String, String> params = new HashMap<String, String>();
		if (url.equals(ABYList_urlPath)) {
			// 爱彼迎房源列表
			params.put("PageSize", "100");
		} else if (url.equals(GetRoomTypes_urlPath)) {
			// 本地 房型列表
			params.put("id", LoginSession.abyOtaId);
		} else if (url.equals(CloseRoomType_urlPath)) {
			// 取消关联参数
			params.put("OtaId", LoginSession.abyOtaId);
			// str is the local room type id taken from the matched row.
			params.put("RoomTypeId", str);
		} else if (url.equals(SetListings_urlPath)) {
			// 关联房源参数
			params.put("Keyword", str); // 本地房型id
			params.put("Id", str2);// aby房源id
			params.put("Types", str3);
		} else if (url.equals(InsertOTABindHotel_urlPath)) {
			// 房型 ota关联参数
			params.put("Id", str);
			// The str through str4 slots map to the record id, listing id, listing name and local
			// room type id.
			params.put("OtaHotelId", "0");// ota客栈id
			params.put("OtaId", LoginSession.abyOtaId);
			params.put("OtaRoomTypeId", str2);// AB房源id
			params.put("OtaRoomTypeName", str3);// AB房源名
			params.put("RoomTypeId", str4);// 本地房型id
			params.put("Types", "1");
		}
		return params;
	}

	/**
	 * 根据爱彼迎房源列表结果显示
	 */
	private void showListings(JSONObject resJson) {
		// Stores the listings, then always requests room types when the reply is non-null, even
		// when result is null. In that case showRoomTypes works with the listings from an earlier
		// load.
		if (resJson != null) {
			try {
				if (resJson.isNull("result")) {
					showMessage("无房型，请先添加房型");
				} else {
					JSONObject listJson = resJson.getJSONObject("result");
					listings = listJson.getJSONArray("listings");
				}

				urlPath = GetRoomTypes_urlPath;// 获取本地房型
				sendRequest(urlPath, buildParams(urlPath, "", "", "", ""));

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 根据爱彼迎房型匹配结果显示
	 */
	private void showBindDetail(JSONObject resJson, int type) {
		// type 1 reports a match and type 2 an unbind. Only code "0" counts as success, and only
		// success reloads from GetList, which rebuilds both tabs.
		if (resJson != null) {
			try {
				if (resJson.getString("code").equals("0")) {
					if (type == 1) {
						showMessage("匹配成功");
					} else if (type == 2) {
						showMessage("解绑成功");
					}
					urlPath = ABYList_urlPath;// 提交成功后刷新页面
					sendRequest(urlPath, buildParams(urlPath, "", "", "", ""));
				} else {
					if (type == 1) {
						showMessage("匹配失败");
					} else if (type == 2) {
						showMessage("解绑失败");
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/***
	 * 根据房型绑定或解绑结果继续提交爱彼迎房源匹配
	 */
	private void showCancelDetail(JSONObject json, int type) {
		// Second step of a bind or unbind. type 1 follows InsertOTABindHotel and type 2 follows
		// CloseRoomtype; on code "0" the same listing is sent to SetListings with Types "0" or
		// "1".
		if (json != null) {
			try {
				if (json.getString("code").equals("0")) {
					if (type == 1) {
						// 匹配
						urlPath = SetListings_urlPath;// 直接关联房源提交数据
						sendRequest(urlPath,
								buildParams(urlPath, itemRoomTypeId,
										itemOtaId, "0", ""));
					} else if (type == 2) {
						// 解绑
						urlPath = SetListings_urlPath;// 直接解绑 房源提交数据
						sendRequest(urlPath,
								buildParams(urlPath, itemRoomTypeId,
										itemOtaId, "1", ""));
					}
				} else {
					// Only the failure branch calls dismissProgress here; the success branch goes
					// straight on to the next request.
					dismissProgress();
					if (type == 1) {
						showMessage("匹配失败");
					} else if (type == 2) {
						showMessage("解绑失败");
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * @category 提交参数
	 * @param id
	 *            房型表id
	 * @param otaroomtypeid
	 *            ota房型id
	 * @param name
	 *            ota房型名
	 * @param roomtypeid
	 *            本地房型id
	 */
	private void submitBindId(String id, String otaroomtypeid, String name,
			String roomtypeid) {
		// Sends the room type binding as a JSON body. Setting urlPath first makes onResponse hand
		// the reply to showCancelDetail with type 1, which continues to SetListings.
		try {
			JSONObject json = new JSONObject();
			urlPath = InsertOTABindHotel_urlPath;
			json.put("Id", id);
			json.put("OtaHotelId", "0");
			json.put("OtaId", LoginSession.abyOtaId);
			json.put("OtaRoomTypeId", otaroomtypeid);
			json.put("OtaRoomTypeName", name);
			json.put("RoomTypeId", roomtypeid);
			// Types is always "1" in this body, whatever the later SetListings step sends.
			json.put("Types", "1");
			postJson(urlPath, json);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}

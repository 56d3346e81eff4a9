/*
 * Drives the home screen: it shows today's date, the current hotel and three order counts, and
 * sends taps on its tiles to other screens. Data moves through chained AsyncTasks: the hotel-list
 * request fills the hotel drop-down and, on success, starts the order-count request; picking
 * another hotel sends a change request whose success saves the new hotel and again reloads the
 * counts. All three tasks share one loading dialog and the same "hosterror" string for network
 * failures. A background thread checks for an app update and posts to a main-thread Handler, which
 * may show an update dialog and then builds the ad carousel from cached JSON. Camera recognition
 * results and returns from the quick-business screen come back through onActivityResult and
 * refresh the screen.
 */
package com.solravik.newpms.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.Toast;

import com.solravik.newpms.App;
import com.solravik.newpms.R;
import com.solravik.newpms.http.HttpManager;
import com.solravik.newpms.icard.CameraActivity;
import com.solravik.newpms.icard.utils.CheckPermission;
import com.solravik.newpms.icard.utils.Devcode;
import com.solravik.newpms.icard.utils.PermissionActivity;
import com.solravik.newpms.net.NetworkManager;
import com.solravik.newpms.net.PmsUpdateNet;
import com.solravik.newpms.util.BaseFunction;
import com.solravik.newpms.util.DateUtil;
import com.solravik.newpms.util.ImageCycleView;
import com.solravik.newpms.util.ImageCycleView.ImageCycleViewListener;
import com.solravik.newpms.util.ListViewAdaptWidth;
import com.solravik.newpms.util.LogUtil;
import com.solravik.newpms.util.SolravikLoadingDialog;
import com.solravik.newpms.util.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewHomeActivity extends BaseActivity {

	
	private String TAG = "NewHomeActivity";
	
	/**
	 * Created inside getVersion on the worker thread; its updateNew() result is stored in
	 * pmsUpdateResult and decides which Handler message is posted.
	 */
	private PmsUpdateNet pmsUpdateNet;
	private boolean pmsUpdateResult;
	
	
	private TextView tvHotelName;
	private TextView tvDate, tvYudao, tvLidian, tvZaidian;
	/**
	 * Starts empty and is replaced whole by AfterDataHotel with the server's result array; initPop
	 * then builds a fresh adapter on the new array, so the drop-down shows the last list received.
	 */
	private JSONArray jsonArrayHotel = new JSONArray();
	private HotelNameAdapter hotelNameAdapter;
	private LayoutInflater inflater;
	private SolravikLoadingDialog qDialog;
	private ListViewAdaptWidth lvPopup;
	/**
	 * Stays null until the first hotel list arrives, which is why the hotel-name click handler
	 * returns early while it is null.
	 */
	private PopupWindow popupWindow;
	
	/**
	 * The hotel in use; the adapter compares a tapped hotel's id against currentHotelId to decide
	 * whether a change request is needed.
	 */
	private String currentHotelId = "", currentHotelName = "", currentHotelList = "";
	/**
	 * Holds the hotel picked in the drop-down while the change request runs; these values become
	 * current and are saved only when the server answers with code "0" and result true.
	 */
	private String changeHotelId = "", changeHotelName = "", changeHotelList = "";

	
	
	/**
	 * Used both to test permissions through CheckPermission and as the list handed to
	 * PermissionActivity.
	 */
	public static final String[] PERMISSION = new String[] {
		Manifest.permission.WRITE_EXTERNAL_STORAGE,
		Manifest.permission.READ_EXTERNAL_STORAGE,
		Manifest.permission.CAMERA,
		Manifest.permission.READ_PHONE_STATE,
		Manifest.permission.VIBRATE,
		Manifest.permission.INTERNET
	};
	
	/**
	 * Request codes matched in onActivityResult; request_code_quick is also used when a
	 * recognition result opens NewBusiActivity, so a return from that screen refreshes the counts
	 * in both cases.
	 */
	private final int request_code_camera = 801,
			request_code_quick = 202;
	
	/**
	 * Passed unchanged to both PermissionActivity and CameraActivity.
	 */
	private String devcode = Devcode.devcode;
	

	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_home);
		
		LogUtil.d(TAG, "start");
		
		init();
	}
	
	private void init(){
		tvHotelName = (TextView) findViewById(R.id.tv_home_hotelname);
		tvDate = (TextView) findViewById(R.id.tv_home_date);
		tvYudao = (TextView) findViewById(R.id.tv_home_yudao);
		tvLidian = (TextView) findViewById(R.id.tv_home_lidian);
		tvZaidian = (TextView) findViewById(R.id.tv_home_zaidian);
		
		LinearLayout lineCode = (LinearLayout) findViewById(R.id.line_home_code);
		LinearLayout lineOrders = (LinearLayout) findViewById(R.id.line_home_orders);
		LinearLayout lineFangtai = (LinearLayout) findViewById(R.id.line_home_fangtai);
		LinearLayout lineNote = (LinearLayout) findViewById(R.id.line_home_note);
		LinearLayout lineTongji = (LinearLayout) findViewById(R.id.line_home_tongji);
		LinearLayout lineZhilian = (LinearLayout) findViewById(R.id.line_home_zhilian);
		LinearLayout lineFangxing = (LinearLayout) findViewById(R.id.line_home_fangxing);
		LinearLayout lineYudao = (LinearLayout) findViewById(R.id.line_home_yudao);
		LinearLayout lineLidian = (LinearLayout) findViewById(R.id.line_home_lidian);
		LinearLayout lineZaidian = (LinearLayout) findViewById(R.id.line_home_zaidian);
		LinearLayout lineQuick = (LinearLayout) findViewById(R.id.line_home_quick);
		
		
		// The header shows today's date followed by the weekday, both formatted by DateUtil.
		Calendar dateNow = Calendar.getInstance();
		String strNYR = DateUtil.getNYR(dateNow);
		String str_week = DateUtil.getWeek(dateNow);
		tvDate.setText(strNYR + " " + str_week);
		
		// Shows the stored hotel at once so the header is filled before the network answers;
		// AfterDataHotel overwrites it after saving the fresh list.
		currentHotelName = BaseFunction.GetCurHotelName(this);
		currentHotelId = BaseFunction.GetCurHotelId(this);
		tvHotelName.setText(currentHotelName);
		
		// First link of the data chain: the hotel list, then on success the order counts. onResume
		// starts the same task, so a fresh start sends this request from both places.
		GetHotelTask getHotelTask = new GetHotelTask();
		getHotelTask.execute();
		
		
		tvHotelName.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 酒店列表尚未加载
				if(popupWindow == null){
					return;
				}
				// Each tap toggles the popup below the hotel name.
				if(popupWindow.isShowing()){
					popupWindow.dismiss();
				}else{
					popupWindow.showAsDropDown(tvHotelName);
				}
			}
		});
		
		
		// The three count tiles open the order list with a "function" extra naming the filter; the
		// plain orders tile below passes no extra.
		lineYudao.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NewHomeActivity.this, OrderListActivity.class);
				intent.putExtra("function", "yudao");
				startActivity(intent);
			}
		});
		lineLidian.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NewHomeActivity.this, OrderListActivity.class);
				intent.putExtra("function", "lidian");
				startActivity(intent);
			}
		});
		lineZaidian.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NewHomeActivity.this, OrderListActivity.class);
				intent.putExtra("function", "zaidian");
				startActivity(intent);
			}
		});
		
		
		lineCode.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				turnToCamera();
			}
		});
			
		lineOrders.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NewHomeActivity.this, OrderListActivity.class);
				startActivity(intent);
			}
		});
	
		// Started for a result so that returning from NewBusiActivity reloads the hotel list and
		// counts through onActivityResult.
		lineQuick.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NewHomeActivity.this, NewBusiActivity.class);
				intent.putExtra("type", "quick");
				intent.putExtra("from", "home");
				startActivityForResult(intent, request_code_quick);
			}
		});
		
		lineFangxing.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NewHomeActivity.this, FangxingActivity.class);
				startActivity(intent);
			}
		});
		
		lineFangtai.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NewHomeActivity.this, NewStatusActivity.class);
				startActivity(intent);
			}
		});
		
		lineNote.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NewHomeActivity.this, NoteActivity.class);
				startActivity(intent);
			}
		});
		
		lineTongji.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens a fixed statistics page in WebtopActivity with its own title.
				Intent intent = new Intent(NewHomeActivity.this, WebtopActivity.class);
				intent.putExtra("webUrl", "https://pms.hotel-app.example/app/statisticsview.html");
				intent.putExtra("from", "home");
				intent.putExtra("title", "统计预览");
				startActivity(intent);
			}
		});
		
		lineZhilian.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NewHomeActivity.this, UnionIndexActivity.class);
				startActivity(intent);
			}
		});
		
		// 检查版本更新
		new Thread(getVersion).start();
		// 初始化广告页
		initAd();
	}
	
	
	/**
	 * Opens ID recognition. From API 23, when CheckPermission.permissionSet(PERMISSION) returns
	 * true, the flow goes through PermissionActivity instead of starting CameraActivity directly;
	 * below API 23 the camera starts at once with the same extras. Results of either route arrive
	 * in onActivityResult, where request code 0 is handled like request_code_camera.
	 */
	private void turnToCamera(){
		Intent intent = new Intent(this, CameraActivity.class);
    	// android 6 权限验证
		if(Build.VERSION.SDK_INT >= 23){
			CheckPermission checkPermission = new CheckPermission(this);
			if(checkPermission.permissionSet(PERMISSION)){
				PermissionActivity.startActivityForResult(this, 0, 2, devcode,
						0, 0, 1, PERMISSION);
			}else{
				// Same extras as the pre-API-23 branch below; a change to one needs the same
				// change in the other.
				intent.putExtra("nMainId", 2);
		    	intent.putExtra("devcode", devcode);
		    	intent.putExtra("flag", 0);
		    	intent.putExtra("nCropType", 0);
		    	intent.putExtra("from", "home");
				startActivityForResult(intent, request_code_camera);
			}
		}else{
	    	intent.putExtra("nMainId", 2);
	    	intent.putExtra("devcode", devcode);
	    	intent.putExtra("flag", 0);
	    	intent.putExtra("nCropType", 0);
	    	intent.putExtra("from", "home");
			startActivityForResult(intent, request_code_camera);
		}
	}
	
	
	/**
	 * Builds the hotel drop-down around the latest jsonArrayHotel; it runs after every successful
	 * hotel-list load, so each load replaces the previous PopupWindow and adapter. The background
	 * drawable, together with focusable and outside-touchable, lets a tap outside close the
	 * window, and every dismissal hides the dimming overlay through setBgTrans.
	 */
	@SuppressLint("InflateParams")
	private void initPop(){
		View view = LayoutInflater.from(this).inflate(R.layout.popup_listview, null);
		
		hotelNameAdapter = new HotelNameAdapter(this, jsonArrayHotel);
		lvPopup = (ListViewAdaptWidth) view.findViewById(R.id.lv_popup);
		lvPopup.setAdapter(hotelNameAdapter);
		
		popupWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setFocusable(true);
		popupWindow.setContentView(view);
		popupWindow.update();
		
		popupWindow.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                // popupWindow隐藏时恢复屏幕正常透明度
            	setBgTrans(View.GONE);
            }
        });
	}
	
	/**
	 * Shows or hides the line_bg_trans overlay; the popup's dismiss listener passes View.GONE.
	 */
	private void setBgTrans(int visible) {
		LinearLayout lineBg = (LinearLayout) findViewById(R.id.line_bg_trans);
		lineBg.setVisibility(visible);
	}

	/**
	 * Applies bgAlpha to the whole window and turns on dimming behind it.
	 */
	public void setBackgroundAlpha(float bgAlpha) {
    	WindowManager.LayoutParams lp = getWindow().getAttributes();
    	lp.alpha = bgAlpha; // 0.0-1.0
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    	getWindow().setAttributes(lp);
    }
	
	// 加载
	public void BeforeData() {
		// Only the first call creates and shows the dialog; the post-execute handlers dismiss it
		// but never set qDialog back to null, so later calls do nothing.
		if(qDialog == null){
			qDialog = new SolravikLoadingDialog(this, R.layout.solravik_loading_dialog,
					R.style.FullHeightDialog);
			qDialog.show();
		}
		
	}

	// 获取酒店名
	public void AfterDataHotel(String returnMsg) {		
		// Expects an object with code, message and result. With code "0", result must be a
		// non-empty array whose first entry has hotelname: the bare getString call throws
		// otherwise, which lands in the catch with the generic failure toast and leaves the popup
		// and counts as they were. Any other code, or a missing code, shows the server's message;
		// if message is missing too, the catch shows the generic toast.
		try {
			JSONObject jsonObject = new JSONObject(returnMsg);
			
			if (jsonObject.has("code")) {
				if(jsonObject.getString("code").equals("0")){
					jsonArrayHotel = jsonObject.getJSONArray("result");
					jsonArrayHotel.getJSONObject(0).getString("hotelname");
					currentHotelList = jsonArrayHotel.toString();
					BaseFunction.SaveCurHotelList(this, currentHotelList);
					
					// Name and id are read back from BaseFunction storage after the list is saved,
					// not taken from the response.
					currentHotelName = BaseFunction.GetCurHotelName(this);
					currentHotelId = BaseFunction.GetCurHotelId(this);
					tvHotelName.setText(currentHotelName);
					initPop();
					
					// 获取订单
					OrderTask orderTask = new OrderTask();
		        	// Counts are fetched only after the hotel list succeeded, so a failed list
		        	// load leaves the previous numbers on screen.
		        	orderTask.execute();
				}
				else {
					Toast.makeText(this, jsonObject.getString("message"), App.TOAST)
							.show();
				}
			} else {
				Toast.makeText(this, jsonObject.getString("message"), App.TOAST).show();
			}
			
		} catch (Exception e) {	
			LogUtil.e(TAG, e.toString());
			Toast.makeText(this, getString(R.string.request_failed), App.TOAST).show();
		}
		
    }
	
	/**
	 * Runs on the worker thread. Posts an empty parameter map through the token request; any
	 * exception becomes "hosterror", which each onPostExecute checks before parsing.
	 */
	public String GetHttpDataHotel() {
        String action = "hotel/getUserHotelDrop";
        Map<String, String> map = new HashMap<String, String>();
        
        String post_url = "https://pms.hotel-app.example/" + action;
        LogUtil.d(TAG + "_url", HttpManager.GetFullUrl(map, post_url));
        String result;
        try {
        	result = HttpManager.postRequestToken(this, post_url, map);
            LogUtil.d(TAG + "_result", result);
        } catch (Exception e) {
        	result = "hosterror";
            LogUtil.e(TAG + "_http", e.toString());
        }
        return result;
    }
	
	/**
	 * onPreExecute and onPostExecute run on the main thread around the blocking request in
	 * doInBackground, so AfterDataHotel can touch views directly.
	 */
	public class GetHotelTask extends AsyncTask<Void, Void, String>{
        @Override
        protected void onPreExecute() {
        	BeforeData();
        }

        @Override
        protected String doInBackground(Void... v) {
        	return GetHttpDataHotel();
        }

        @Override
        protected void onPostExecute(String returnMsg) {
        	if(qDialog != null){
        		qDialog.dismiss();
        	}

        	// A network failure shows the generic toast; any other reply, even an error body, goes
        	// to the parser.
        	if(returnMsg.equals("hosterror") || returnMsg =="hosterror"){
				Toast.makeText(NewHomeActivity.this, getString(R.string.request_failed), App.TOAST).show();
			}else{
				AfterDataHotel(returnMsg);
			}
        }
    }

	
	// 切换酒店
	public void AfterDataChange(String returnMsg) {		
		// With code "0" the server's message is toasted whatever the result, but the switch is
		// committed only when result is true: the pending values become current, are saved through
		// BaseFunction and the counts are reloaded for the new hotel. If result is false the old
		// hotel stays current and the header is unchanged. A result that can't be read as a
		// boolean throws into the catch.
		try {
			JSONObject jsonObject = new JSONObject(returnMsg);
			
			if (jsonObject.has("code")) {
				if(jsonObject.getString("code").equals("0")){
					Boolean result = jsonObject.getBoolean("result");
					Toast.makeText(NewHomeActivity.this, jsonObject.getString("message"), App.TOAST).show();
					if(result){
						currentHotelId = changeHotelId;
						currentHotelName = changeHotelName;
						tvHotelName.setText(changeHotelName);
						BaseFunction.SaveCurHotelId(NewHomeActivity.this, changeHotelId);
						BaseFunction.SaveCurHotelName(NewHomeActivity.this, changeHotelName);
						// The saved list is the one current when the hotel was tapped, copied in
						// the row's click handler.
						BaseFunction.SaveCurHotelList(NewHomeActivity.this, changeHotelList);
						
						// 获取订单
						OrderTask orderTask = new OrderTask();
			        	orderTask.execute();
					}
				}
				else {
					Toast.makeText(this, jsonObject.getString("message"), App.TOAST).show();
				}
			} else {
				Toast.makeText(this, jsonObject.getString("message"), App.TOAST).show();
			}
			
		} catch (Exception e) {	
			LogUtil.e(TAG, e.toString());
			Toast.makeText(this, getString(R.string.request_failed), App.TOAST).show();
		}
		
	}
	
	/**
	 * Sends the chosen id as HotelId; failures map to "hosterror" like the other requests.
	 */
	public String GetHttpDataChange(String HotelId) {
        String action = "hotel/changeHotel";
        Map<String, String> map = new HashMap<String, String>();
        
        map.put("HotelId", HotelId);
        String post_url = "https://pms.hotel-app.example/" + action;
        LogUtil.d(TAG + "_url", HttpManager.GetFullUrl(map, post_url));
        String result;
        try {
        	result = HttpManager.postRequestToken(this, post_url, map);
            LogUtil.d(TAG + "_result", result);
        } catch (Exception e) {
        	result = "hosterror";
            LogUtil.e(TAG + "_http", e.toString());
        }
        return result;
    }
	
	
	/**
	 * Takes the hotel id as its first parameter, v[0]; it must be started with one id, and any
	 * extra ones are ignored.
	 */
	public class ChangeTask extends AsyncTask<String, Void, String>{

        @Override
        protected void onPreExecute() {
        	BeforeData();
        }

        @Override
        protected String doInBackground(String... v) {
        	
        	return GetHttpDataChange(v[0]);
        }

        @Override
        protected void onPostExecute(String returnMsg) {
        	if(qDialog != null){
        		qDialog.dismiss();
        	}

        	if(returnMsg.equals("hosterror") || returnMsg =="hosterror"){
				Toast.makeText(NewHomeActivity.this, getString(R.string.request_failed), App.TOAST).show();
			}else{
				AfterDataChange(returnMsg);
			}
        }
    }
	
	// 酒店列表项
	class HolderView{
		/**
		 * Caches the row's text view so reused rows skip findViewById.
		 */
		TextView tvHotelName;
	}
	
	/**
	 * Shows one row per hotel object in the array; each row's text view carries the hotel id and
	 * name as view tags, which its click handler reads back. The constructor sets the activity's
	 * shared inflater only while it is still null.
	 */
	class HotelNameAdapter extends BaseAdapter {

		private JSONArray data = null;
		private Context context;
		
		public HotelNameAdapter(Context ctx, JSONArray data){
			if (inflater == null) {
				inflater = LayoutInflater.from(ctx);
			}
			
			this.data = data;
			context = ctx;
		}
		
		@Override
		public int getCount() {	
			// A null array counts as empty.
			return null == data ? 0 : data.length();
		}

		@Override
		public Object getItem(int position) {
			// Returns null when the position can't be read from the array.
			Object o = null;
			try {
				o = data.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return o;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			
			final HolderView holder;
			
			// A passed-in view is reused only if it already carries a holder tag; otherwise a new
			// row is inflated.
			if (null != view && null != view.getTag()) {
				holder = (HolderView) view.getTag();
			} else {
				holder = new HolderView();
				view = inflater.inflate(R.layout.popup_listview_item, null);
				holder.tvHotelName = (TextView) view.findViewById(R.id.tv_popup_item);
				view.setTag(holder);
			}
			
			try {
				// Each entry is parsed again from its string form; a missing hotelname or id
				// throws, and since the catch only logs, the row keeps its previous text and
				// listener, or none for a new row.
				JSONObject hotel = new JSONObject(data.get(position).toString());
				final String hotelName = hotel.getString("hotelname");
				final String hotelId = hotel.getString("id");
				
				holder.tvHotelName.setText(hotelName);				
				// Id and name are stored on the view itself, so the click handler reads the values
				// bound to this view when it is tapped.
				holder.tvHotelName.setTag(R.id.tag_f, hotelId);
				holder.tvHotelName.setTag(R.id.tag_ff, hotelName);
				
				holder.tvHotelName.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String hotelId = v.getTag(R.id.tag_f).toString();
						String hotelName = v.getTag(R.id.tag_ff).toString();	
						
						// Tapping the hotel already in use sends no request; the popup closes
						// either way. Example: with current id "12", a tap on "12" only dismisses,
						// while a tap on "15" stores "15" as pending and starts ChangeTask.
						if(!hotelId.equals(currentHotelId)){
							changeHotelId = hotelId;
							changeHotelName = hotelName;
							changeHotelList = currentHotelList;
							
							ChangeTask changeTask = new ChangeTask();
							changeTask.execute(hotelId);
						}
						
						popupWindow.dismiss();
					}
				});
				
			} catch (JSONException e) {
				Utility.log(TAG, e.toString());
			} catch (OutOfMemoryError e) {
				Utility.log(TAG, e.toString());
			}
					
			return view;
		}
		
	}
	
	
	// 获取订单数量
	private class OrderTask extends AsyncTask<Void, Void, String>{
        @Override
        protected void onPreExecute() {
        	BeforeData();
        }

        @Override
        protected String doInBackground(Void... v) {
        	return GetHttpDataOrder();
        }

        @Override
        protected void onPostExecute(String result) {
        	if(qDialog != null){
        		qDialog.dismiss();
        	}

        	if(result.equals("hosterror") || result =="hosterror"){
				Toast.makeText(NewHomeActivity.this, getString(R.string.request_failed), App.TOAST).show();
			}else{
				AfterDataOrder(result);
			}
        }
    }
	
	/**
	 * Sends an empty parameter map, so no hotel id is passed with this request.
	 */
	private String GetHttpDataOrder() {
        String action = "roomstate/getOrderCount";
        Map<String, String> map = new HashMap<String, String>();
        
       
        String post_url = "https://pms.hotel-app.example/" + action;
        LogUtil.d(TAG + "_url", HttpManager.GetFullUrl(map, post_url));
        String result;
        try {
        	result = HttpManager.postRequestToken(this, post_url, map);
            LogUtil.d(TAG + "_result", result);
        } catch (Exception e) {
        	result = "hosterror";
            LogUtil.e(TAG + "_http", e.toString());
        }
        return result;
    }
	
	/**
	 * Reads the first object of result: ordernum fills the yudao count, registernum the zaidian
	 * count and leavenum the lidian count. All three getString calls run before any text is set,
	 * so an empty array or a missing key leaves every count unchanged and shows the generic toast.
	 */
	private void AfterDataOrder(String returnMsg) {		
		try {
			JSONObject jsonObject = new JSONObject(returnMsg);
			
			if (jsonObject.has("code")) {
				if(jsonObject.getString("code").equals("0")){
					JSONArray jsonArrayCount = jsonObject.getJSONArray("result");
					JSONObject orderCount = jsonArrayCount.getJSONObject(0);
					String yudao = orderCount.getString("ordernum");
					String zaidian = orderCount.getString("registernum");
					String lidian = orderCount.getString("leavenum");
					
					tvYudao.setText(yudao);
					tvZaidian.setText(zaidian);
					tvLidian.setText(lidian);
				}
				else {
					Toast.makeText(this, jsonObject.getString("message"), App.TOAST)
							.show();
				}
			} else {
				Toast.makeText(this, jsonObject.getString("message"), App.TOAST).show();
			}
			
		} catch (Exception e) {	
			LogUtil.e(TAG, e.toString());
			Toast.makeText(this, getString(R.string.request_failed), App.TOAST).show();
		}
	}
	
	
	// 退出程序
	
	public void myExit() {
    	// Broadcasts the "ExitApp" action for any receiver registered for it, then finishes this
    	// activity.
    	Intent intent = new Intent();
    	intent.setAction("ExitApp");
    	sendBroadcast(intent);
    	super.finish();
    }
	
	/**
	 * The positive button carries the cancel label and only closes the dialog; the negative button
	 * carries the confirm label and calls myExit.
	 */
	public void exitDialog(Context ctx, String msg, String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx)
				.setMessage(msg);
		builder.setTitle(title);
		builder.setPositiveButton(getString(R.string.cancel), null);
		builder.setNegativeButton(getString(R.string.sure),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						myExit();
					}
				});
		builder.create().show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i(TAG + "_home_out", keyCode + "");
		boolean exit;
		// The back key opens the exit confirmation and is not passed to the superclass, so the
		// dialog, not the default back handling, decides whether to leave; other keys go to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				exitDialog(this, getString(R.string.exit_msg), getString(R.string.info));
			} catch (Exception e) {
				Log.d(TAG + "_exit", e.toString());
			}
			exit = false;
		} else {
			exit = super.onKeyDown(keyCode, event);
		}
		return exit;
	}
	
	
	/**
	 * Reloads the hotel list, and through it the counts, each time the screen comes back to the
	 * front, for example after returning from the order list.
	 */
	@SuppressLint({ "Override" })
	public void onResume() {
		super.onResume();
		Log.d(TAG + "_onResume", "1");
		GetHotelTask getHotelTask = new GetHotelTask();
		getHotelTask.execute();
	}
	
	
	/**
	 * Quick-business returns reload the list and counts whatever the result code. Camera results,
	 * request code 801 or 0, open NewBusiActivity only if the extras contain recogResult; a
	 * cancelled or empty return does nothing. That launch uses request_code_quick, so the screen
	 * also refreshes when the business screen closes.
	 */
	@SuppressLint({ "Override" })
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		
		case request_code_quick:
			// 刷新已预抵和在店
			GetHotelTask getHotelTask = new GetHotelTask();
			getHotelTask.execute();
			break;
		case 0:
		case request_code_camera:		
			LogUtil.d(TAG + "_onResult", "1");
			Bundle bundle = null;
			if (data != null) {
				bundle = data.getExtras();
			}
			if (bundle != null && bundle.containsKey("recogResult")) {
				Intent intent = new Intent(this, NewBusiActivity.class);
				intent.putExtra("type", "quick");
				intent.putExtra("from", "camera");
				intent.putExtra("recogResult", bundle.getString("recogResult"));
				startActivityForResult(intent, request_code_quick);
			}
			break;
			
		}
	}
	
	
	
	// 检查版本更新
	private Dialog uDialog;
	/**
	 * Created with the no-argument constructor while the activity is built on the main thread, so
	 * handleMessage runs there and may touch views. Message 1 only builds the ads; message 2 shows
	 * the update dialog first; any other value is ignored.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				initAd();
				break;
			case 2:
				updateDialog2(NewHomeActivity.this);
				initAd();
				break;
			}
		}
	};

	
	/**
	 * Fills the dialog with the tips stored by BaseFunction. The no-reminder button sets
	 * App.update_ornot and saves today's date, which getVersion later compares with App.updateDays
	 * to hold the dialog back; the confirm button opens the stored update URL and leaves the
	 * dialog open; both close controls just dismiss it.
	 */
	@SuppressWarnings("deprecation")
	public void updateDialog2(Activity act) {

		uDialog = new Dialog(act, R.style.myAlertDialog);
		View view = View.inflate(this, R.layout.dialog_update_new, null);
		uDialog.setContentView(view);
		
		TextView tv_content = (TextView) view.findViewById(R.id.tv_update_content);
		Button btnNoalert = (Button) view.findViewById(R.id.btn_update_noalert);
		Button btnSure = (Button) view.findViewById(R.id.btn_update_sure);
		Button btnClose = (Button) view.findViewById(R.id.btn_update_close);
		LinearLayout lineClose = (LinearLayout) view.findViewById(R.id.line_update_close);

		
		tv_content.setText(BaseFunction.GetUpdateTips(this));
		
		
		btnNoalert.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				App.update_ornot = true;
				String nowDate = DateUtil.getStandardDate(Calendar
						.getInstance());
				BaseFunction.SaveUpdateTime(NewHomeActivity.this, nowDate);
				uDialog.dismiss();
				
			}
		});
		
		btnSure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				downApk(BaseFunction.GetUpdateUrl(NewHomeActivity.this));
				
			}
		});
		
		lineClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				uDialog.dismiss();
				
			}
		});
		
		btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				uDialog.dismiss();
				
			}
		});
		
		uDialog.show();
	}
	
	
	
	// 检查版本更新 Runnable
  	@SuppressLint({ "Override", "SimpleDateFormat" })
  	private Runnable getVersion = new Runnable() {
  		
  		// Runs on its own thread, so it only posts messages and leaves UI work to mHandler. No
  		// network, or no update, gives message 1. With an update, an empty stored date gives 2;
  		// otherwise the days between the stored date and today decide: if App.updateDays were 7, a
  		// date saved 3 days ago gives 1 and one saved 7 days ago gives 2. If anything throws, no
  		// message is posted and only the ads built by init remain.
  		public void run() {
  			
  			try {
  				pmsUpdateNet = new PmsUpdateNet (NewHomeActivity.this);
  				
  				if(NetworkManager.noNetworking(NewHomeActivity.this)){
  					mHandler.sendEmptyMessage(1);
  				}else {
  					LogUtil.d(TAG+"_getVersion", "1");
  					pmsUpdateResult = pmsUpdateNet.updateNew();
  					LogUtil.d(TAG+"_getVersion", pmsUpdateResult+"");
  					if(!pmsUpdateResult){
  						mHandler.sendEmptyMessage(1);
  					}else {  						
  						String updateTime = BaseFunction.GetUpdateTime(NewHomeActivity.this);
  						if(updateTime.equals("")){
  							mHandler.sendEmptyMessage(2);
  						}else {
  							String nowDate = DateUtil.getStandardDate(Calendar
  									.getInstance());
  							int days = DateUtil.daysBetween(DateUtil.getCalendar(updateTime), DateUtil.getCalendar(nowDate));
  							Utility.log(TAG, "days:"+days);
  							if(days>=App.updateDays){
  								mHandler.sendEmptyMessage(2);
  							}else {
  								mHandler.sendEmptyMessage(1);
  							}
  						}
  					}				
  				}
  				
  			} catch (Exception e) {
  				
  			}
  		}
  	};
	
  	
  	/**
  	 * Hands the URL to any app that handles a VIEW intent for it; FLAG_ACTIVITY_NEW_TASK starts
  	 * that app in its own task. Used for the update download and for ad type "3".
  	 */
  	private void downApk(String update_url){
		Utility.log(TAG+"_downApk", update_url);
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");	
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri content_url = Uri.parse(update_url);
		intent.setData(content_url);
		startActivity(intent);
	}
	
  	
  	
  	
  	// 初始化广告页
  	private ArrayList<String> mImageUrl = null;
  	/**
  	 * The four lists are filled in the same loop and run in parallel: index i in each describes ad
  	 * i, and the carousel position indexes all of them.
  	 */
  	private ArrayList<String> mImageLink = null;
  	private ArrayList<String> mImageType = null;
  	private ArrayList<String> mImageTitle = null;
  	
  	/**
  	 * Rebuilds the lists from the cached ad JSON on each call; it runs from init and again from
  	 * the Handler. An empty cache leaves the lists empty and the carousel untouched. A JSON error
  	 * stops the loop before setImageResources, so the carousel keeps its previous images while the
  	 * lists may hold only part of the entries.
  	 */
  	@SuppressLint("UseSparseArrays")
  	private void initAd() {
  		
  		mImageUrl = new ArrayList<String>();
  		mImageLink = new ArrayList<String>();
  		mImageType = new ArrayList<String>();
  		mImageTitle = new ArrayList<String>();
  		
  		String strHotelAd = BaseFunction.GetUpdateAd(this);
  		
  		try{
  			Utility.log(TAG+"-initAd", strHotelAd);
  			if(!strHotelAd.equals("")){
  				JSONObject jsonAd = new JSONObject(strHotelAd);
  				JSONArray jsonArray = jsonAd.getJSONArray("result");
  				
  	  			for(int i=0; i<jsonArray.length(); i++){
  	  				
  	  				mImageUrl.add(jsonArray.getJSONObject(i).getString("ImgUrl"));
  	  				mImageLink.add(jsonArray.getJSONObject(i).getString("link"));
  	  				mImageType.add(jsonArray.getJSONObject(i).getString("type"));
  	  				mImageTitle.add(jsonArray.getJSONObject(i).getString("title"));
  	  			}
  	  			
  	  		    ImageCycleView mAdView = (ImageCycleView) findViewById(R.id.ad_view);	
  	  		    mAdView.setImageResources(mImageUrl, mAdCycleViewListener);
  			}
  			
  		}catch(JSONException e ){
  			Utility.log(TAG+"-initAd", e.toString());
  			e.printStackTrace();
  		}
  	}
  	
  	@SuppressLint("Override")
    private ImageCycleViewListener mAdCycleViewListener = new ImageCycleViewListener() {
  		

  		// position is used directly as an index into the three lists filled by initAd.
  		@Override
  		public void onImageClick(int position, View imageView) {
  			
  			showPic(mImageType.get(position), mImageLink.get(position), mImageTitle.get(position));
  		}
  	};
  	
  	/**
  	 * Acts only on a non-empty link: type "0" opens it in WebviewActivity with the ad title, type
  	 * "3" hands it to downApk, and types "1", "2" or any other value start nothing.
  	 */
  	private void showPic(String pic_type, String pic_link, String pic_name){
  		if(pic_type.equals("0")){
  			if(!pic_link.equals("")){
  	  			Intent intent = new Intent(NewHomeActivity.this, WebviewActivity.class);
  	  			intent.putExtra("webUrl", pic_link);
  	  			intent.putExtra("title", pic_name);
  	  			startActivity(intent);
  	  		}
  		}else if(pic_type.equals("1")){
  			if(!pic_link.equals("")){
  				
  			}
  		}else if(pic_type.equals("2")){
  			if(!pic_link.equals("")){
  				
  			}
  		}else if(pic_type.equals("3")){
  			if(!pic_link.equals("")){
  				downApk(pic_link);
  			}
  		}
  	}
  	

}

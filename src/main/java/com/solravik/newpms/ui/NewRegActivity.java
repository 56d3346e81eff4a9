/*
 * Registers a new hotel account. The send button checks the phone number and asks for an SMS code,
 * and the register button checks every field and posts them. Both replies arrive through the same
 * onResponse, so action_now records which request went out last.
 */
package com.solravik.newpms.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.solravik.newpms.R;
import com.solravik.newpms.util.StringUtil;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 注册：手机号、密码、姓名、酒店名称、物业类型、短信验证码
 */
public class NewRegActivity extends BaseActivity {

	private static final String SEND_CODE = "common/sendMessage";
	private static final String REGISTER = "common/register";

	private EditText et_reg_phone, et_reg_pwd, et_reg_name, et_reg_hotel, et_reg_code;
	private RadioGroup rdgReg;
	/**
	 * Set just before each request; onResponse compares it with REGISTER to tell the two replies
	 * apart.
	 */
	private String action_now = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_reg);
		View v_head = findViewById(R.id.ind_reg);
		((TextView) v_head.findViewById(R.id.tv_head_title)).setText(getString(R.string.reg_new_title));
		v_head.findViewById(R.id.line_head_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		et_reg_phone = (EditText) findViewById(R.id.et_reg_phone);
		et_reg_pwd = (EditText) findViewById(R.id.et_reg_pwd);
		et_reg_name = (EditText) findViewById(R.id.et_reg_name);
		et_reg_hotel = (EditText) findViewById(R.id.et_reg_hotel);
		et_reg_code = (EditText) findViewById(R.id.et_reg_code);
		rdgReg = (RadioGroup) findViewById(R.id.rdgReg);
		((Button) findViewById(R.id.btn_reg_send)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendCode();
			}
		});
		findViewById(R.id.line_reg_reg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				register();
			}
		});
	}

	/** The phone number, or null after telling why it can't be used. */
	private String phone() {
		// Empty input is refused before the format check, so each case shows its own message.
		String phone = et_reg_phone.getText().toString().trim();
		if (phone.equals("")) {
			showMessage("手机号不能为空");
			return null;
		}
		if (!StringUtil.isPhoneNum(phone)) {
			showMessage("请输入正确手机号码");
			return null;
		}
		return phone;
	}

	private void sendCode() {
		String phone = phone();
		if (phone == null) {
			return;
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("telphone", phone);
		// Sends the fixed type value reg with the number; no progress dialog is shown for this
		// request.
		map.put("type", "reg");
		action_now = SEND_CODE;
		sendRequest(SEND_CODE, map);
	}

	private void register() {
		String phone = phone();
		if (phone == null) {
			return;
		}
		String pwd = et_reg_pwd.getText().toString().trim();
		String name = et_reg_name.getText().toString().trim();
		String hotel = et_reg_hotel.getText().toString().trim();
		String code = et_reg_code.getText().toString().trim();
		// Checks run in this order and stop at the first failure: a trimmed password shorter than
		// six characters, for example five, is refused before the name, hotel and code are looked
		// at.
		if (pwd.length() < 6) {
			showMessage("密码不能少于6位");
			return;
		} else if (name.equals("")) {
			showMessage("请输入姓名");
			return;
		} else if (hotel.equals("")) {
			showMessage("请输入酒店名称");
			return;
		} else if (code.equals("")) {
			showMessage("验证码不能为空");
			return;
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("UserMobile", phone);
		map.put("UserPwd", pwd);
		map.put("UserName", name);
		map.put("HotelName", hotel);
		// Sends the label text of the checked radio button, not its id.
		map.put("HotelType", ((RadioButton) findViewById(rdgReg.getCheckedRadioButtonId())).getText().toString());
		map.put("VCode", code);
		action_now = REGISTER;
		showProgress();
		sendRequest(REGISTER, map);
	}

	@Override
	public void onResponse(String response) {
		// dismissProgress does nothing when no dialog was ever made, as after a code request sent
		// before any registration.
		dismissProgress();
		JSONObject jo = parseJson(response);
		// parseJson has already logged a reply that is not a JSON object, and nothing is shown for
		// it.
		if (jo == null) {
			return;
		}
		showMessage(jo.optString("message"));
		// The server's message is shown for every reply; only a registration reply with code "0"
		// opens the login screen and closes this one.
		if (action_now.equals(REGISTER) && jo.optString("code").equals("0")) {
			openActivity(NewLoginActivity.class, null);
			finish();
		}
	}
}

/*
 * Lets the user set a door-lock password: it collects a user name, a 6-character password and a
 * start and end time, then posts them with the lock's identifiers to DoorLock/SetPwd. initViews
 * reads the lock code, lock id and room number from the launching intent and wires the views.
 * Tapping either time field opens a dialog whose date and time pickers keep selectedDateTime and
 * the dialog title in step; confirming writes that value into the tapped field. The add button
 * validates the input and starts PwdRequestTask, which runs postRequest in the background and
 * handleResponse on the UI thread. currentRequest is shared state that decides both whether the
 * loading dialog shows and which response branch runs; on success the screen returns RESULT_OK and
 * closes.
 */
package com.solravik.newpms.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.solravik.newpms.R;
import com.solravik.newpms.http.HttpManager;
import com.solravik.newpms.util.DateDialogUtil;
import com.solravik.newpms.util.DateUtil;
import com.solravik.newpms.util.LogUtil;
import com.solravik.newpms.util.SolravikLoadingDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 智能锁设置密码
 */

public class LockRoomAddActivity extends BaseActivity implements DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {
    public String tag = "LockRoomAddActivity";

    /**
     * Request path for setting the password; it is compared against currentRequest to choose the
     * loading and response behaviour.
     */
    public String setPwdPath = "DoorLock/SetPwd";

    /**
     * Path of the request in flight. The add button sets it before the task starts so that
     * showLoading, which runs first, already sees it.
     */
    public String currentRequest = "";
    public SolravikLoadingDialog loadingDialog;

    /**
     * Lock identifiers copied from intent extras; they stay empty strings when the extras lack the
     * "lockno" key.
     */
    public String lockNo = "";
    public String lockId = "";
    public String roomNo = "";

    public DatePicker datePicker;
    public TimePicker timePicker;
    public AlertDialog dateDialog;
    /**
     * Picker value formatted as yyyy-MM-dd HH:mm, rebuilt on every date or time change.
     */
    public String selectedDateTime;
    public String startTime;
    /**
     * Current clock time from DateUtil, set in initViews and used as the pickers' starting value.
     */
    public String defaultTime;

    //用户名，密码，起始时间，截至时间
    public EditText userNameInput;
    public EditText passwordInput;
    public TextView startTimeView;
    public TextView endTimeView;

    @Override
    public void onCreate(Bundle savedInstanceStates) {
        super.onCreate(savedInstanceStates);
        setContentView(R.layout.lock_add_pwd);
        LogUtil.d(tag, "start");
        initViews();
    }


    @Override
    public void onDateChanged(DatePicker datePicker, int i, int i1, int i2) {
        Calendar c = Calendar.getInstance();
        // DatePicker months are 0-based like Calendar's, so the month passes through unchanged.
        c.set(this.datePicker.getYear(), this.datePicker.getMonth(), this.datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute());
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        selectedDateTime = df.format(c.getTime());
        dateDialog.setTitle(selectedDateTime);
    }

    @Override
    public void onTimeChanged(TimePicker timePicker, int i, int i1) {
        // A time change reuses the date handler so that the title and selectedDateTime cover both
        // pickers.
        onDateChanged(null, 0, 0, 0);
    }

    /**
     * 显示进度框
     */
    public void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new SolravikLoadingDialog(this, R.layout.solravik_loading_dialog, R.style.FullHeightDialog);
        }
        // The dialog is created on first use and shown only for the set-password request.
        if (currentRequest.equals(setPwdPath)) {
            loadingDialog.show();
        }
    }

    public void initPickers(DatePicker datePicker, TimePicker timePicker) {
        Calendar cal = Calendar.getInstance();
        // Starts from defaultTime and falls back to building a string from the current calendar
        // only when defaultTime is null or empty.
        startTime = defaultTime;
        if (startTime == null || "".equals(startTime)) {
            startTime = cal.get(Calendar.YEAR) + "-"
                    + cal.get(Calendar.MONTH) + "-"
                    + cal.get(Calendar.DATE) + "- "
                    + cal.get(Calendar.HOUR_OF_DAY) + ":"
                    + cal.get(Calendar.MINUTE) + ":"
                    + cal.get(Calendar.SECOND);
        } else {
            cal = DateDialogUtil.getCalendarByInintData(startTime);
        }
        // Passing this registers the activity as the date-change listener; the time listener is
        // attached separately in showDateTimePicker.
        datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), this);
        timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
    }

    /**
     * 起始时间和结束时间
     *
     * @param dateTimeView 选择后显示时间的控件
     */
    public AlertDialog showDateTimePicker(final TextView dateTimeView) {
        // A new layout and new pickers are inflated on each call, and the datePicker, timePicker
        // and dateDialog fields are replaced with them.
        LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.common_datetime, null);
        datePicker = (DatePicker) layout.findViewById(R.id.datepicker);
        timePicker = (TimePicker) layout.findViewById(R.id.timepicker);
        initPickers(datePicker, timePicker);
        timePicker.setIs24HourView(true);
        timePicker.setOnTimeChangedListener(this);

        dateDialog = new AlertDialog.Builder(this)
                .setTitle(startTime)
                .setView(layout)
                .setPositiveButton("", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Adds seconds to the minute value: a picked 09:05 shows as "...
                        // 09:05:00".
                        dateTimeView.setText(selectedDateTime + ":00");
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .show();

        // Runs after show() has assigned dateDialog, so selectedDateTime and the title hold the
        // initial picker value even if the user confirms without changing anything.
        onDateChanged(null, 0, 0, 0);
        return dateDialog;
    }

    private String postRequest(String requestPath) {
        Map<String, String> params = new HashMap<String, String>();
        // Set again here on the background thread; it matches the value the add button already
        // stored.
        currentRequest = requestPath;
        // Parameters are filled only for the set-password path; any other path is posted with an
        // empty map.
        if (requestPath.equals(setPwdPath)) {
            //密码锁设置
            params.put("lock_code", lockNo);
            params.put("lock_id", lockId);
            params.put("roomno", roomNo);
            // All values are taken from the views as they stand at send time, after validateInput
            // has checked that none is empty.
            params.put("lockAuth_password", passwordInput.getText().toString());
            params.put("lockAuth_username", userNameInput.getText().toString());
            params.put("lockAuth_start_time", startTimeView.getText().toString());
            params.put("lockAuth_end_time", endTimeView.getText().toString());
        }
        String requestUrl = "" + requestPath;

        // 不记录参数，避免密码写入日志
        LogUtil.d(tag + "_url", requestUrl);

        String result = "";
        try {
            // Any exception becomes the sentinel "hosterror", which onPostExecute checks to show
            // the generic failure message.
            result = HttpManager.postRequestToken(this, requestUrl, params);
            LogUtil.d(tag + "_result", result);
        } catch (Exception e) {
            LogUtil.e(tag + "_http", e.toString());
            result = "hosterror";
        }
        return result;
    }


    // called by PwdRequestTask
    private void handleResponse(String responseData) {
        try {
            JSONObject result = new JSONObject(responseData);
            // A code of "0" means success. Any other code, or a missing code, shows the server's
            // message and the screen stays open.
            if (result.has("code")) {
                if (result.getString("code").equals("0"))//code =0 表示成功，其他表示失败
                {
                    if (currentRequest.equals(setPwdPath)) {
                        //设置密码
                        Toast.makeText(this, result.getString("message"), Toast.LENGTH_SHORT).show();
                        // Lets the caller know the password was set before the screen closes.
                        setResult(RESULT_OK);
                        finish();
                    }

                } else {
                    Toast.makeText(this, result.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, result.getString("message"), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Unparseable JSON or a missing "message" key ends here and is only logged, so the
            // user sees nothing.
            LogUtil.e(tag + "_afterdata", e.toString());
        }
    }

    private void initViews() {
        View headView = findViewById(R.id.ind_head);
        TextView tv_head_title = (TextView) headView.findViewById(R.id.tv_head_title);
        tv_head_title.setText("");

        LinearLayout line_btn_back = (LinearLayout) headView.findViewById(R.id.line_btn_back);
        line_btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        try {
            Intent intent = getIntent();
            if (intent != null) {
                Bundle bundle = intent.getExtras();
                // Extras are read only when "lockno" is present; a Bundle returns null for the
                // other keys if they are absent.
                if (bundle != null && bundle.containsKey("lockno")) {
                    lockNo = bundle.getString("lockno");
                    lockId = bundle.getString("lockid");
                    roomNo = bundle.getString("roomno");
                }
            }
        } catch (Exception e) {
            LogUtil.d(tag, e.toString());
        }
        //初始化view  用户名 密码 起始时间 截至时间
        //用户名
        userNameInput = (EditText) findViewById(R.id.et_lock_shiyongzhe);
        //密码
        passwordInput = (EditText) findViewById(R.id.et_lock_mima);
        //起始时间
        startTimeView = (TextView) findViewById(R.id.tv_lock_qishishijian);
        //截至时间
        endTimeView = (TextView) findViewById(R.id.tv_lock_jieshushijian);
        //按钮
        LinearLayout addButton = (LinearLayout) findViewById(R.id.line_lock_pwd_add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The request starts only when every check passes; each failure has already shown
                // its own toast.
                if (validateInput()) {
                    currentRequest = setPwdPath;
                    new PwdRequestTask().execute(setPwdPath);
                }
            }
        });

        //开始时间和结束时间
        defaultTime = DateUtil.getClockDate(Calendar.getInstance());
        // Both time fields share showDateTimePicker, which writes the confirmed value back into
        // whichever view was tapped.
        startTimeView.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView textview = (TextView) view;
                showDateTimePicker(textview);
            }
        }));
        endTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView textview = (TextView) view;
                showDateTimePicker(textview);
            }
        });

    }

    /**
     * 校验输入是否合法
     *
     * @return 输入合法时为true
     */
    private Boolean validateInput() {
        Boolean result = false;
        String userNameStr = userNameInput.getText().toString();
        String passwordStr = passwordInput.getText().toString();
        String startTimeStr = startTimeView.getText().toString();
        String endTimeStr = endTimeView.getText().toString();

        // The checks run in order (user name, password, start, end, password length) and stop at
        // the first failure, so only one toast appears.
        if (userNameStr.equals("")) {
            Toast.makeText(this, "使用者不能为空", Toast.LENGTH_SHORT).show();
        } else {
            if (passwordStr.equals("")) {
                Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
            } else {
                if (startTimeStr.equals("")) {
                    Toast.makeText(this, "起始时间不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    if (endTimeStr.equals("")) {
                        Toast.makeText(this, "结束时间不能为空", Toast.LENGTH_SHORT).show();
                    } else {
                        // The password must be exactly 6 characters; its content is not checked.
                        if (passwordStr.length() != 6) {
                            Toast.makeText(this, "", Toast.LENGTH_SHORT).show();
                        } else {
                            result = true;
                        }
                    }
                }
            }
        }
        return result;
    }

    // Async http request task
    public class PwdRequestTask extends AsyncTask<String, Void, String> {
        @Override
        public String doInBackground(String... uri) {
            // Runs off the UI thread; only the first path argument is used.
            return postRequest(uri[0]);
        }

        @Override
        public void onPreExecute() {
            // Runs on the UI thread before the background work starts.
            showLoading();
        }

        @Override
        public void onPostExecute(String result) {
            // onPostExecute runs on the UI thread, so dismissing the dialog and showing toasts
            // here is allowed.
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            if (result.equals("hosterror") || result == "hosterror") {
                Toast.makeText(LockRoomAddActivity.this, getString(R.string.request_failed), Toast.LENGTH_SHORT).show();
            } else {
                handleResponse(result);
            }
        }
    }


}

/*
 * Collects a feedback type, a remark and up to six images, then uploads them together as one
 * multipart request. Tapping the add tile in the image grid asks for storage permission and then
 * opens a bottom popup offering album or camera. Each picker returns under request code 188, and
 * onActivityResult appends the chosen media to selectMedia, the same list the grid adapter shows.
 * The submit button runs isCheck and then submitSuggest, which turns the selected media into
 * files, reads the checked radio button and hands everything to uploadImg. The upload's response
 * goes to processResult, which shows the server message and closes the screen when the code is
 * "0".
 */
package com.solravik.newpms.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.solravik.newpms.App;
import com.solravik.newpms.R;
import com.solravik.newpms.adapter.GridImageAdapter;
import com.solravik.newpms.picselect.FullyGridLayoutManager;
import com.solravik.newpms.util.BaseFunction;
import com.solravik.newpms.util.FileUploadRequest;
import com.solravik.newpms.util.LogUtil;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SuggestActivity extends BaseActivity {
    public String logTag = "SuggestActivity";
    public String currentRequestPath = "";

    /*
    *变量
     */
    public String uploadImgPath = "FeedBack/UploadFileFeedBack";
    /**
     * Its children are read as RadioButtons by submitSuggest: the index of the checked one becomes
     * the "types" value and its label becomes the "contents" value.
     */
    public RadioGroup radioGroup;
    public Button saveBtn;
    public EditText remarkEdit;

    /**
     * Built anew by initPopWindow on each add-picture tap, and set back to null by
     * dismissPopupWindow once it closes.
     */
    public PopupWindow popupWindow;
    // 添加图片
    public int maxSelectNum = 6;
    public GridImageAdapter adapter;
    public RecyclerView recyclerView;
    /**
     * This is the list behind the grid, because the adapter is given this same list.
     * onActivityResult appends picker results to it, and submitSuggest turns each entry's path
     * into a File for upload. Nothing in this class removes entries.
     */
    public List<LocalMedia> selectMedia = new ArrayList<>();

    /**
     * 打开相册选择图片
     */
    private void openAlbum() {
        // Opens a multi-select gallery with a camera tile, 1:1 cropping and compression. Results
        // come back through onActivityResult under request code 188, the same code the popup's
        // album and camera choices use.
        PictureSelector.create(this).openGallery(PictureMimeType.ofImage()).maxSelectNum(maxSelectNum).minSelectNum(1).imageSpanCount(4).selectionMode(2).previewImage(true).isCamera(true).isZoomAnim(true).enableCrop(true).compress(true)
                .glideOverride(160, 160).withAspectRatio(1, 1).hideBottomControls(false).forResult(188);
    }

    /**
     * 拍照或相册的弹窗设置
     */
    private void initPopWindow() {
        // A fresh popup and view tree are built on every call, so the listeners bound below belong
        // to this instance's rows.
        View customView = View.inflate(this, R.layout.layout_bottom_dialog, null);
        TextView albumTv = (TextView) customView.findViewById(R.id.tv_album);
        TextView cameraTv = (TextView) customView.findViewById(R.id.tv_camera);
        TextView qxTv = (TextView) customView.findViewById(R.id.tv_cancel);
        popupWindow = new PopupWindow(customView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The transparent background drawable and outside-touchable setting together let a tap
        // outside the popup dismiss it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        //设置背景半透明
        WindowManager.LayoutParams bgAlpha = getWindow().getAttributes();
        bgAlpha.alpha = 0.5f;
        getWindow().setAttributes(bgAlpha);
        //监听popupWindow是否消失
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                //恢复背景不透明
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
            }
        });
        //设置popupWindow动画
        popupWindow.setAnimationStyle(R.style.main_menu_photo_anim);
        //显示popupWindow
        popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);

        // One listener serves all three rows. Album opens a multi-select gallery capped at
        // maxSelectNum, camera opens a single capture, and cancel falls through to default. Each
        // row then closes the popup.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.tv_album:
                        PictureSelector.create(SuggestActivity.this)
                                .openGallery(PictureMimeType.ofImage())
                                .maxSelectNum(maxSelectNum)
                                .minSelectNum(1)
                                .imageSpanCount(4)
                                .selectionMode(2)
                                .forResult(188);
                        break;
                    case R.id.tv_camera:
                        PictureSelector.create(SuggestActivity.this)
                                .openCamera(PictureMimeType.ofImage())
                                .forResult(188);
                        break;
                    default:
                        break;
                }
                dismissPopupWindow();
            }
        };
        albumTv.setOnClickListener(listener);
        cameraTv.setOnClickListener(listener);
        qxTv.setOnClickListener(listener);
    }

    /**
     * 关闭图片选择弹窗
     */
    public void dismissPopupWindow() {
        // Guards against dismissing twice. Clearing the field afterwards means the next add tap
        // builds a new popup.
        if(popupWindow != null&&popupWindow.isShowing()) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    /**
     * 点击事件
     */
    public GridImageAdapter.OnAddPicClickListener onAddPicClickListener
            = new GridImageAdapter.OnAddPicClickListener() {
        @SuppressLint("CheckResult")
        @Override
        public void onAddPicClick() {
            // Storage write access must be granted before any picker opens. On refusal only a
            // short toast is shown and no popup appears.
            RxPermissions rxPermissions = new RxPermissions(SuggestActivity.this);
            rxPermissions.requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(new Consumer<Permission>() {
                @Override
                public void accept(Permission permissionResult) {
                    if (permissionResult.granted) {
                        initPopWindow();
                    } else {
                        Toast.makeText(SuggestActivity.this, "拒绝"
                                , Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    };

    /**
     * 意见反馈提交
     */
    private void submitSuggest() {
        // Each selected media path becomes a File, in selection order. With no images picked, the
        // list is simply empty.
        List<File> fileList = new ArrayList<>();
        for (int i = 0; i < selectMedia.size(); i++) {
            LocalMedia localMedia = selectMedia.get(i);
            File img = new File(localMedia.getPath());
            fileList.add(img);
        }
        int count = radioGroup.getChildCount();
        String selectRadio = "";
        String typesIndex = "0";
        // Scans every child for a checked button, and the last checked one wins. For example, with
        // the third child checked, typesIndex is "2" and contents is that button's label.
        for (int i = 0; i < count; i++) {
            RadioButton radioButton = (RadioButton) radioGroup.getChildAt(i);
            if (radioButton.isChecked()) {//最后一个选择的 那个是checked的 那个值
                typesIndex = i + "";
                selectRadio = radioButton.getText().toString();
            }
        }
        // An empty label here means no button was checked, so no request is built.
        if (selectRadio.equals("")) {
            showMessage("请选择一个类型");
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("types", typesIndex);
            params.put("contents", selectRadio);
            params.put("remark", remarkEdit.getText().toString());
            // The imageurl field carries the same base address that the upload URL below is built
            // on.
            params.put("imageurl", "https://hotel.example/");
            // The progress dialog is made non-cancelable so the screen stays blocked while the
            // upload runs; both upload listeners dismiss it.
            this.showProgress();
            this.setProgressCancelable(false);
            uploadImg("https://hotel.example/" + uploadImgPath, fileList, params);

        }
    }

    /**
     * 判断输入不为空，并且图片不能超过6张
     */
    private boolean isCheck() {
        // An empty remark blocks submission before the image count is checked.
        if (remarkEdit.getText().toString().equals("")) {
            showMessage("请填写意见");
            return false;
        }
        // Picker results are appended rather than replacing the list, so repeated picks can exceed
        // the six a single picker session allows. For example, picking 4 and then 3 gives 7, which
        // is refused here.
        if (selectMedia.size() > 6) {
            showMessage("上传图片不能大于6张");
            return false;
        }
        return true;
    }

    /**
     * 点击事件
     */

    private void initViews() {
        // The shared header layout gets its title and a back area that only finishes the activity.
        View viewHead = findViewById(R.id.ind_head);
        TextView tvHeadTitle = ((TextView) viewHead.findViewById(R.id.tv_head_title));
        tvHeadTitle.setText("意见反馈");
        LinearLayout lineBtnBack = (LinearLayout) viewHead.findViewById(R.id.line_btn_back);
        lineBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        {
            radioGroup = (RadioGroup) findViewById(R.id.rdg_sugg_list);
            saveBtn = (Button) findViewById(R.id.btn_sugg_submit);
            remarkEdit = (EditText) findViewById(R.id.et_sugg_remark);
            // The local checks on remark and image count run first; submitSuggest then does its
            // own check that a type is selected.
            saveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isCheck()) {
                        submitSuggest();
                    }
                }
            });
        }


    }

    /**
     * 初始化图片选择按钮的监听函数
     */
    private void initRecyclerView() {
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Uses a three-column vertical grid. The adapter is handed selectMedia and maxSelectNum as
        // its select limit.
        FullyGridLayoutManager manager = new FullyGridLayoutManager(this,
                3, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(manager);
        adapter = new GridImageAdapter(this, onAddPicClickListener);
        adapter.setList(selectMedia);
        adapter.setSelectMax(maxSelectNum);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new GridImageAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                // The position indexes straight into selectMedia. The media type chooses between
                // previewing images over the whole list, playing a video or playing audio, and any
                // other type does nothing.
                if (selectMedia.size() > 0) {
                    LocalMedia media = selectMedia.get(position);
                    String pictureType = media.getPictureType();//判断文件类型
                    int mediaType = PictureMimeType.isPictureType(pictureType);
                    switch (mediaType) {
                        case 1://图片

                            PictureSelector.create(SuggestActivity.this).externalPicturePreview(position, selectMedia);

                            break;
                        case 2://视频

                            PictureSelector.create(SuggestActivity.this).externalPictureVideo(media.getPath());
                            break;
                        case 3:
                            PictureSelector.create(SuggestActivity.this).externalPictureAudio(media.getPath());
                            break;
                    }
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results under the pickers' request code 188 are merged; a cancelled pick
        // leaves the list as it was.
        if (resultCode == RESULT_OK) {
            if (requestCode == 188) {
                List<LocalMedia> pathList = PictureSelector.obtainMultipleResult(data);
                // Appends instead of replacing, so earlier picks survive a later selection. The
                // adapter is then reset to the same list and redrawn.
                selectMedia.addAll(pathList);
                adapter.setList(selectMedia);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews and initRecyclerView look up their views.
        setContentView(R.layout.suggest);
        LogUtil.d(logTag, "start");
        initViews();
        initRecyclerView();
    }

    /**
     * When the finished path equals the upload path, this shows the non-cancelable progress dialog
     * again.
     */
    public void onRequestSuccess(String requestPath) {
        if (requestPath.equals(uploadImgPath)) {
            this.showProgress();
            this.setProgressCancelable(false);
        }
    }

    @Override
    public void onResponse(String response) {
        // Handles only replies whose tracked path is the upload path. The upload started by
        // uploadImg handles its own reply through its listener.
        if (currentRequestPath.equals(uploadImgPath)) {
            processResult(response);
        }
    }


    public void onRequestError(VolleyError error) {
        this.dismissProgress();
    }

    /**
     * 解析单个图片上传的结果
     */
    private void processResult(String result) {
        // A "code" of "0" counts as success and closes the screen after the server message is
        // shown. Any other code leaves the form open, so the user can submit again. Malformed JSON
        // or missing keys end in the catch and are only logged.
        try {
            JSONObject json = new JSONObject(result);
            showMessage(json.getString("message"));
            if (json.getString("code").equals("0")) {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();

            logError("afterResult3", e.toString());
        }
    }

    /**
     * 上传图片
     */
    private void uploadImg(String url, List<File> files, Map<String, String> params) {
        // Sends a multipart request in which every file goes under the field name "f_file[]", with
        // the form params alongside. Both listeners hide the progress dialog, but only the success
        // listener parses the body.
        FileUploadRequest imgRequest = new FileUploadRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // 上传成功返回
                LogUtil.d("uploadImg", "success,response = " + response);
                dismissProgress();
                //解析result
                processResult(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.e("uploadImg", "error,response = " + error.getMessage());
                dismissProgress();
            }
        }, "f_file[]", files, params) {
            // 请求信息

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("Authorization", "bearer " + BaseFunction.GetToken(SuggestActivity.this));
                map.put("hotelid", BaseFunction.GetCurHotelId(SuggestActivity.this));
                return map;
            }
        };
        // Queued on the app-wide Volley queue; the listeners above run once the request completes.
        App.requestQueue.add(imgRequest);

    }
}

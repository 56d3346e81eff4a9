/*
 * Shows the about page with the app version and a WeChat image, and lets the user save that image
 * to the Download folder. initView sends the WeChat-info request, and onResponse branches on
 * currentRequest. A null result chains the QR-code request, and a non-null result shows a bundled
 * image. Once an image is shown, setWxImageClick makes a tap check storage permission and, if no
 * permission dialog was opened, save the image as a PNG and announce it to the media scanner.
 */
package com.solravik.newpms.ui;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import android.support.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.solravik.newpms.R;
import com.solravik.newpms.util.BaseFunction;
import com.solravik.newpms.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AboutUsActivity extends BaseActivity {
    public TextView yiguanzhuText;
    public ImageView wxImage;

    public String deniedPermissions;
    public String logTag = "AboutUsActivity";
    /**
     * Name of the request sent last. onResponse routes the reply by it, so it must be set before
     * each sendRequest; buildParams also sets it.
     */
    public String currentRequest = "";
    public String wechatInfoApi = "system/GetWeChatInfo";
    public String qrCodeApi = "system/getqrcode";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_us);

        LogUtil.d(logTag, "start");

        initView();
    }

    private void initView() {
        View head = findViewById(R.id.ind_head);
        TextView tvHeadTitle = head.findViewById(R.id.tv_head_title);
        tvHeadTitle.setText("关于我们");

        LinearLayout llBtnBack = head.findViewById(R.id.line_btn_back);
        llBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        final TextView tvVersionName = (TextView) findViewById(R.id.tv_about_version);
        tvVersionName.setText("V" + BaseFunction.GetVersionName(this));

        yiguanzhuText = (TextView) findViewById(R.id.tv_about_yiguanzhu);
        wxImage = (ImageView) findViewById(R.id.img_about_wx);

        currentRequest = wechatInfoApi;
        sendRequest(currentRequest, this.buildParams(currentRequest));
    }

    @Override
    public void onResponse(String result) {
        JSONObject jsonObject = parseJson(result);
        // A present but null result chains the QR-code request and hides yiguanzhuText. A non-null
        // result shows the bundled drawable. A missing result key changes nothing on screen.
        if (currentRequest.equals(wechatInfoApi)) {
            try {
                if (jsonObject.has("result")) {
                    if (jsonObject.isNull("result")) {
                        currentRequest = qrCodeApi;
                        sendRequest(currentRequest, this.buildParams(currentRequest));
                        yiguanzhuText.setVisibility(View.GONE);
                    } else {
                        wxImage.setVisibility(View.VISIBLE);
                        wxImage.setImageDrawable(getResources().getDrawable(R.drawable.ykgzh));
                        yiguanzhuText.setVisibility(View.VISIBLE);
                        setWxImageClick();
                    }
                }
            } catch (Exception e) {
                logError("after", e.toString());
                e.printStackTrace();
            }

        } else if (currentRequest.equals(qrCodeApi)) {
            try {
                // getString throws when result is absent or jsonObject is null. The catch below
                // then leaves the screen unchanged, because visibility is set only after this
                // line.
                String url = jsonObject.getString("result");
                wxImage.setVisibility(View.VISIBLE);
                // The click handler is attached only once Glide delivers the image, so the view is
                // not clickable before an image loads. Returning false lets Glide set the image
                // itself.
                Glide.with(AboutUsActivity.this).load(url).listener(new RequestListener() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                        setWxImageClick();
                        return false;
                    }
                }).into(wxImage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRequestFailed(String api) {
    }

    /**
     * Records url as current and builds its form fields. Only the QR-code request carries a
     * parameter; the WeChat-info request sends an empty map.
     */
    private Map<String, String> buildParams(String url) {
        currentRequest = url;
        Map<String, String> map = new HashMap<String, String>();

        if (url.equals(wechatInfoApi)) {

        } else if (url.equals(qrCodeApi)) {
            map.put("url", "https://portal.example/");
        }
        return map;
    }


    /**
     * Set synchronously by requestStoragePermission, so the click handler can read it right after
     * that call. onRequestPermissionsResult clears it.
     */
    public boolean permissionRequesting = false;//正在请求中
    public final int permissionRequestCode = 127;//自定义请求码

    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        String pmss = "", ccc = "";
        // The names and grant codes are joined only for logging. grantResults is indexed up to
        // permissions.length, which relies on the platform giving both arrays the same length.
        for (int i = 0; i < permissions.length; i++) {
            pmss += permissions[i] + ",";
        }
        for (int i = 0; i < permissions.length; i++) {
            ccc += grantResults[i] + ",";
        }

        LogUtil.d("onPmsResult", pmss + "|" + ccc);

        // Cleared for any request code. The save is not retried here, so after granting the user
        // must tap the image again.
        permissionRequesting = false;
        if (requestCode == permissionRequestCode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // 授权结果不做额外处理
            }
        }
    }

    /**
     * 发起权限判断
     */
    @TargetApi(23)
    private void requestStoragePermission() {
        // Below API 23 nothing is requested. Otherwise a missing WRITE_EXTERNAL_STORAGE opens the
        // system dialog asynchronously and sets permissionRequesting at once, so the current tap
        // does not save.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> needRequestPermissionList = new ArrayList<>();

            if (collectUngrantedPermission(needRequestPermissionList, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                LogUtil.d("getPms", "WRITE");
                deniedPermissions += "Manifest.permission.WRITE_EXTERNAL_STORAGE Deny \n";
            }

            LogUtil.d("getPms_size", needRequestPermissionList.size() + "," + needRequestPermissionList.toString());

            if (needRequestPermissionList.size() > 0) {
                permissionRequesting = true;
                String[] needRequestPermissionListToArr = needRequestPermissionList.toArray(new String[needRequestPermissionList.size()]);
                requestPermissions(needRequestPermissionListToArr, permissionRequestCode);
            } else {
                permissionRequesting = false;
            }

        } else {//6.0以下无需动态申请权限
            permissionRequesting = false;
        }

    }

    @TargetApi(23)
    private boolean collectUngrantedPermission(ArrayList<String> list, String Manifest) {
        if (checkSelfPermission(Manifest) == PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(Manifest) != PackageManager.PERMISSION_DENIED) {
            return true;
        } else {
            list.add(Manifest);
            return false;
        }
    }

    @TargetApi(23)
    private boolean collectPermissionNeedingRequest(ArrayList<String> list, String Manifest) {
        if (checkSelfPermission(Manifest) == PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(Manifest) != PackageManager.PERMISSION_DENIED) {
            return true;
        }
		/*点击完“拒绝”这个方法是true；点击完不再弹出以后，这个方法是false*/
        if (shouldShowRequestPermissionRationale(Manifest)) {
            return true;
        } else {
            list.add(Manifest);
            return false;
        }
    }

    //点击图片 保存
    private void setWxImageClick() {
        // requestStoragePermission runs on every tap. The save happens only when it left
        // permissionRequesting false, which means the permission is held or the device is below
        // API 23.
        wxImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestStoragePermission();
                if (!permissionRequesting) {
                    saveImageToGallery(wxImage);
                } else {
                    showMessage("请开启文件存储权限。");
                }
            }
        });
    }

    //保存 微信二维码图片
    private void saveImageToGallery(ImageView wxImage) {
        // Saves the view's drawing cache, so the file holds the image as displayed at its
        // on-screen size.
        wxImage.buildDrawingCache();
        Bitmap bitmap = wxImage.getDrawingCache();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] bt = baos.toByteArray();
        String downloadPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download";
        File path = new File(downloadPath);
        if (!path.exists()) {
            path.mkdir();
        }
        // mkdir creates only the last directory level. The file name is the current time in
        // milliseconds.
        File file = new File(path, new Date().getTime() + ".png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(bt, 0, bt.length);
                out.flush();
            } finally {
                // The stream is closed even when write fails. Any failure, including opening the
                // file, shows the failure toast instead of the success toast.
                out.close();
            }
            //保存图片后发送广播通知更新数据库
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(file));
            sendBroadcast(intent);
            Toast.makeText(this, "图片保存成功~", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "保存失败~请开启文件读写权限！", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }
}

/*
 * Lets the user photograph the front of an ID card, recognizes it with the Baidu OCR SDK, and
 * forwards the name and ID number to NewBusiActivity. onCreate starts the local quality-control
 * model through OcrManager before wiring the two buttons, and onDestroy releases it again. Both
 * buttons open the SDK's CameraActivity with the same output file and request code.
 * onActivityResult reads the image back from that same CameraFileUtil path and passes it to
 * recognizeIdCard. That method's success callback opens the next screen and finishes this one.
 */
package com.solravik.newpms.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.ocr.sdk.OCR;
import com.baidu.ocr.sdk.OnResultListener;
import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.IDCardParams;
import com.baidu.ocr.sdk.model.IDCardResult;
import com.baidu.ocr.ui.camera.CameraActivity;
import com.solravik.newpms.R;
import com.solravik.newpms.util.CameraFileUtil;
import com.solravik.newpms.util.LogUtil;
import com.solravik.newpms.util.OcrManager;

import java.io.File;

public class OcrChooseActivity extends BaseActivity {
    /**
     * Base tag for every log line here; each step appends its own suffix so the entries can be
     * told apart.
     */
    public String logTag = "OcrChooseActivity";

    /**
     * Request code shared by both camera launches; onActivityResult acts only on results carrying
     * this code.
     */
    public static final int REQUEST_CAMERA = 302;


    /**
     * 应用内部集成本地生图SDK-拍照
     */
    private void startNativeCamera () {
        Intent intent = new Intent(OcrChooseActivity.this, CameraActivity.class);
        intent.putExtra("outputFilePath",
                CameraFileUtil.getFile(getApplication()).getAbsolutePath());
        // The two native flags are the only difference from startCamera; both launches write to
        // the same CameraFileUtil file.
        intent.putExtra("nativeEnable",
                true);
        intent.putExtra("nativeEnableManual",
                true);
        // 设置身份证正反面
        intent.putExtra("contentType", "IDCardFront");
        // The captured image is handled in onActivityResult under REQUEST_CAMERA.
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    /**
     * 非应用内部本地生图调起接受的方式
     *
     */
    private void startCamera () {
        Intent intent = new Intent(OcrChooseActivity.this, CameraActivity.class);
        intent.putExtra("outputFilePath",
                CameraFileUtil.getFile(getApplication()).getAbsolutePath());
        // Only the front side is requested here; onActivityResult branches on whatever contentType
        // the camera returns.
        intent.putExtra("contentType", "IDCardFront");
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    private void initViews () {

        // The header is an included layout, so its title and back button are looked up inside
        // ind_head rather than on the activity.
        View ind_head = findViewById(R.id.ind_head);
        TextView tv_head_title = ind_head.findViewById(R.id.tv_head_title);
        tv_head_title.setText("扫一扫");
        LinearLayout line_btn_back = ind_head.findViewById(R.id.line_btn_back);
        line_btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OcrChooseActivity.this.finish();
            }
        });
        line_btn_back.setVisibility(View.VISIBLE);

        // btn_local starts the camera with the native flags, btn_yun starts it without them.
        Button btn_local = (Button) findViewById(R.id.btn_ocr_bendi);
        Button btn_yun = (Button) findViewById(R.id.btn_ocr_yun);

        btn_local.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startNativeCamera();
            }
        });
        btn_yun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startCamera();
            }
        });
    }

    private void initOcr () {

        LogUtil.d(logTag + "_initbaidu", "0");

        // Init failures never reach the user: error codes arrive in onInitError and thrown
        // exceptions are caught, and both are only logged.
        try {
            // 初始化本地质量控制模型,释放代码在onDestory中
            OcrManager.init(OcrChooseActivity.this, OCR.getInstance(this).getLicense(), new OcrManager.OcrInitListener() {
                @Override
                public void onInitError (int errorCode, Throwable e) {
                    String msg;
                    // Maps the known codes to readable text; any other code is logged as its bare
                    // number.
                    switch (errorCode) {
                        case 10:
                            msg = "加载so失败，请确保apk中存在ui部分的so";
                            break;
                        case 11:
                            msg = "授权本地质量控制token获取失败";
                            break;
                        case 12:
                            msg = "本地质量控制";
                            break;
                        default:
                            msg = String.valueOf(errorCode);
                    }
                    LogUtil.d(logTag + "_initbaidu", msg);
                }
            });
        } catch (Exception e) {
            LogUtil.d(logTag + "_initbaidu_e", e.toString());
        }
    }


     /**
     * 释放OCR资源
     */
    private void releaseOcr () {
        LogUtil.d(logTag + "_releaseCamera", "1");
        // Counterpart of OcrManager.init in initOcr, reached only from onDestroy.
        OcrManager.release();
    }

    /**
     * 拍身份证
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled captures, foreign request codes and a null result intent are all ignored.
        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK && data != null) {
            String contentType = data.getStringExtra("contentType");
            LogUtil.d(logTag + "_onActResult-2", "contentType:" + contentType);
            // The image path is rebuilt from CameraFileUtil rather than read from the intent, so
            // it must resolve to the same file that was passed as outputFilePath.
            String filePath = CameraFileUtil.getFile(getApplicationContext()).getAbsolutePath();
            LogUtil.d(logTag + "_onActResult-2", "filePath:" + filePath);
            // An empty or unrecognised contentType is logged but starts no recognition.
            if (!TextUtils.isEmpty(contentType)) {
                if ("IDCardFront".equals(contentType)) {
                    recognizeIdCard("front", filePath);
                } else if ("IDCardBack".equals(contentType)) {
                    recognizeIdCard("back", filePath);
                }
            }

        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_ocr_choose);
        LogUtil.d(logTag, "start");

        // initOcr runs before initViews, so the model initialization is requested before either
        // camera button is wired.
        this.initOcr();

        this.initViews();

    }

    @Override
    public void onDestroy() {
        // 释放内存资源
        LogUtil.d(logTag + "_ocr_destroy", "1");
        // Releases the OCR model before the base class tears down the activity.
        releaseOcr();
        super.onDestroy();
    }

    /**
     * 识别身份证照片
     */
    private void recognizeIdCard(String idCardSide, String filePath) {
        // Builds the request from the saved image file and the card side ("front" or "back").
        IDCardParams param = new IDCardParams();
        param.setImageFile(new File(filePath));
        // 设置身份证正反面
        param.setIdCardSide(idCardSide);
        // 设置方向检测
        param.setDetectDirection(true);
        // 设置图像压缩质量
        param.setImageQuality(20);

        LogUtil.d(logTag + "_recIDCard", "1");

        // The result arrives through this callback. On success, NewBusiActivity is opened as a
        // "quick" entry from "home_camera" with the card's name and number. This screen then
        // finishes, so Back does not return to it.
        OCR.getInstance(this).recognizeIDCard(param, new OnResultListener<IDCardResult>() {
            @Override
            public void onResult (IDCardResult result) {
                if (result != null) {
                    LogUtil.d(logTag + "_recIDCard", result.toString());

                    Intent intent = new Intent(OcrChooseActivity.this, NewBusiActivity.class);
                    intent.putExtra("type", "quick");
                    intent.putExtra("from", "home_camera");
                    intent.putExtra("icard_name", result.getName().toString());
                    intent.putExtra("icard_num", result.getIdNumber().toString());
                    startActivity(intent);
                    finish();

                } else {
                    LogUtil.d(logTag + "_recIDCard", "null");
                }
            }
            @Override
            public void onError(OCRError error) {
                // Recognition errors are only logged; the user stays on this screen and can
                // capture again.
                LogUtil.d(logTag + "_recIDCard_err", error.getMessage());

            }
        });
    }
}

/*
 * Shows a web page, passed in as "webUrl", inside a WebView and watches its navigation for a
 * redirect that starts with LoginSession.redirectUrlPrefix and carries a "code=" parameter. That
 * code is saved and sent to a token endpoint, and each reply with code "0" starts the next step:
 * the insert-key request, then the ebook-amount request, both keyed by LoginSession.abyOtaId. The
 * field currentRequest names the step in flight and onResponse dispatches on it. When the last
 * reply has a non-empty ebookingid, the result is passed as JSON under key "json" to
 * UnionAbyFxListActivity and this screen closes. onCreate must run initViews before
 * configureWebView, which uses the WebView and chrome client that initViews creates.
 */
package com.solravik.newpms.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.solravik.newpms.R;

import com.solravik.newpms.util.LoginSession;
import com.solravik.newpms.util.LogUtil;
import com.solravik.newpms.util.StatusBarUtil;
import com.solravik.newpms.util.Tracker;

/**
 * ota网址
 * 1，获取token
 * 2，授权
 */
public class WebviewGoodActivity extends BaseActivity {

    private Intent intent;
    //------------------------------------------------------------------------
    private WebView webView;//预览网页
    private WebChromeClient chromeClient;
    private View placeholderView;
    private ProgressBar progressBar;

    private String tokenPath = "Airbnb/GetToken";//获取token
    private String ebookAmountPath = "OtaCon/GetEbookAmount";//获取酒店ebookid
    private String insertKeyPath = "OtaCon/InsertEbookKey";//添加酒店

    private String TAG = "WebviewGoodActivity";
    private int progressLimit = 150;

    private String tokenValue = "";
    private String refreshTokenValue = "";
    private String emailValue = "";

    private String accountValue = "";
    private String passwordValue = "";
    private String sessionValue = "";
    private Boolean pendingFlag = false;

    private String webUrl = "";
    private String authCode = "";
    private boolean isLoading = true;

    //------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_good);
        LogUtil.e(TAG, "start");
        Tracker.with(this).setColor(getResources().getColor(R.color.white)).apply();
        StatusBarUtil.setDarkText(true, this);
        initViews();
        configureWebView();
    }

    /**
     * 初始化布局控件
     */
    public void initViews() {
        intent = getIntent();
        // webUrl stays empty when the extra is absent, and configureWebView then loads no page at
        // all.
        if (intent.getExtras() != null && intent.getExtras().containsKey("webUrl")) {
            webUrl = intent.getExtras().getString("webUrl");
            LogUtil.e(TAG + "-strUrl", webUrl);
        }

        //返回按钮
        LinearLayout line_wbv_back = (LinearLayout) findViewById(R.id.line_wbv_back);
        line_wbv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        webView = (WebView) findViewById(R.id.wbview_index_main);
        progressBar = (ProgressBar) findViewById(R.id.pb_loading);

        // The chrome client is only created here; configureWebView attaches it to the WebView.
        chromeClient = new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                // The progress value runs from 0 to 100 and is copied to the loading bar as it
                // comes.
                progressBar.setProgress(progress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (title != null) {
                    // authCode keeps the most recent non-null page title; a null title leaves the
                    // previous value in place.
                    authCode = title;
                }
            }
        };
    }

    //------------------------------------------------------------------------
    @SuppressLint({"NewApi", "JavascriptInterface"})
    public void configureWebView() {
        WebSettings settings = webView.getSettings();
        settings.setAllowFileAccess(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        //缩放
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        //自适应屏幕
        settings.setUseWideViewPort(true);
        //弹窗
        settings.setSupportMultipleWindows(false);
        //HTML5 API flags
        settings.setDomStorageEnabled(true);

        //以下几个是支持js的属性
        settings.setJavaScriptEnabled(true);
        settings.setGeolocationEnabled(true);

        // Web databases and geolocation data go under app-private directories; 0 is the numeric
        // value of Context.MODE_PRIVATE.
        settings.setDatabasePath(getDir("databases", Context.MODE_PRIVATE).getPath());
        settings.setGeolocationDatabasePath(getDir("geolocation", 0).getPath());
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);

        // These later calls replace the zoom and layout values set above, so the final state is no
        // zoom and a SINGLE_COLUMN layout.
        webView.setWebChromeClient(chromeClient);
        //禁止缩放
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        //设置自适应屏幕，两者合用
        settings.setLoadWithOverviewMode(true);

        //开启下载监听及处理
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimetype, long contentLength) {
                // Downloads are not fetched here; the URL is handed to whatever app handles
                // ACTION_VIEW for it.
                Uri uri = Uri.parse(url);
                Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(viewIntent);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // isLoading is cleared when a page finishes and set again when the next starts;
                // shouldOverrideUrlLoading reads it to decide whether to step in.
                isLoading = false;
                if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            public void onPageStarted(WebView view, String url,
                                      Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                isLoading = true;
                if (progressBar != null && progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @SuppressLint("NewApi")
            @Override
            public void onReceivedSslError(WebView view,
                                           final SslErrorHandler handler, SslError error) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(WebviewGoodActivity.this);
                String message = "SSL Certificate error.";
                // The primary error picks a specific message; any other error code keeps the
                // generic text.
                switch (error.getPrimaryError()) {
                    case SslError.SSL_UNTRUSTED:
                        message = "The certificate authority is not trusted.";
                        break;
                    case SslError.SSL_EXPIRED:
                        message = "The certificate has expired.";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = "The certificate Hostname mismatch.";
                        break;
                    case SslError.SSL_NOTYETVALID:
                        message = "The certificate is not yet valid.";
                        break;
                }
                message += " Do you want to continue anyway?";

                builder.setTitle("SSL Certificate Error");
                builder.setMessage(message);
                //continue anyway
                builder.setPositiveButton("continue",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handler.proceed();
                            }
                        });
                //cancel
                builder.setNegativeButton("cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handler.cancel();
                            }
                        });
                final AlertDialog dialog = builder.create();
                dialog.show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LogUtil.e(TAG + "_wbv_client", url + ",loading:" + isLoading);
                // For a redirect URL starting with the prefix and ending in "?code=abc&state=1",
                // the substring from "code=" is "code=abc&state=1", and characters 5 up to the "&"
                // give "abc".
                if (url.indexOf(LoginSession.redirectUrlPrefix) == 0 && url.indexOf("code=") > 0) {//回调地址，截取code
                    String authorization = url.substring(url.indexOf("code="));
                    String str_code = "";
                    // The substring begins with "code=", so an "&" can only appear after index 0;
                    // without one, everything after "code=" is the code.
                    if (authorization.indexOf("&") > 0) {
                        str_code = authorization.substring(5, authorization.indexOf("&"));
                    } else {
                        str_code = authorization.substring(5);
                    }

                    // The code is stored under "init_code" and also sent straight away as the
                    // token request's "keyword".
                    saveValue("init_code", str_code);

                    //请求token
                    currentRequest = tokenPath;
                    getRequest(currentRequest, getRequestParams(currentRequest, str_code));

                    // Returning true keeps the WebView from loading the redirect page itself.
                    return true;
                } else {
                    //页面加载中不拦截
                    if (isLoading) {
                        return false;
                    } else {
                        view.loadUrl(url);
                    }
                }
                return true;
            }
        });


        if (!webUrl.equals("")) {
            webView.loadUrl(webUrl);//指定网址预览
        }
        settings.setDefaultTextEncodingName("utf-8");
    }

    //------------------------------------------------------------------------
    private String currentRequest = "";//当前请求

    /**
     * 获取url后拼接的参数
     */
    private Map<String, String> getRequestParams(String method_name, String result) {
        // As in the other screens, building parameters records the request in flight, which
        // onResponse then relies on.
        currentRequest = method_name;

        Map<String, String> params = new HashMap<>();
        if (method_name.equals(tokenPath)) {//获取token
            // Only the token request uses the result argument; the later steps pass "" and send
            // LoginSession.abyOtaId instead.
            params.put("keyword", result);
        } else if (method_name.equals(insertKeyPath)) {//添加酒店
            params.put("OtaId", LoginSession.abyOtaId);
        } else if (method_name.equals(ebookAmountPath)) {//获取ebookid
            params.put("id", LoginSession.abyOtaId);
        }
        return params;
    }

    @Override
    public void onResponse(String json) {
        JSONObject jsonObject = parseJson(json);

        // The token and insert-key replies share one handler and are told apart by the mode
        // number.
        if (currentRequest.equals(tokenPath)) {//获取token
            setTokenResult(jsonObject, 1);
        } else if (currentRequest.equals(insertKeyPath)) {//添加酒店
            setTokenResult(jsonObject, 2);
        } else if (currentRequest.equals(ebookAmountPath)) {//获取酒店ebookid
            setEibookid(json, 3);
        }
    }

    @Override
    public void onRequestFailed(String reason) {
        // Failures of the insert-key and ebook-amount requests skip the base class handling, so
        // only a token failure reaches it.
        if (!currentRequest.equals(insertKeyPath) && !currentRequest.equals(ebookAmountPath)) {
            super.onRequestFailed(reason);
        }
    }

    /**
     * 接收token
     */
    private void setTokenResult(JSONObject jsonObject, int mode) {
        // A null reply is ignored; a missing "code" or any value other than "0" shows
        // request_failed and ends the chain.
        if (jsonObject != null) {
            try {
                if (jsonObject.has("code")) {
                    if (jsonObject.getString("code").equals("0")) {

                        // Mode 1 sends the insert-key request with getRequest, while mode 2 sends
                        // the ebook-amount request with sendRequest.
                        if (mode == 1) {//获取token
                            currentRequest = insertKeyPath;
                            getRequest(currentRequest, getRequestParams(currentRequest, ""));

                        } else if (mode == 2) {//添加酒店
                            currentRequest = ebookAmountPath;
                            sendRequest(currentRequest, getRequestParams(currentRequest, ""));
                        }
                    } else {
                        showMessage(getString(R.string.request_failed));
                    }
                } else {
                    showMessage(getString(R.string.request_failed));
                }
            } catch (Exception e) {
                // Exceptions raised while reading "code" are only printed.
                e.printStackTrace();
            }
        }
    }


    /**
     * 设置
     *
     * @param json 返回的JSON字符串
     */
    private void setEibookid(String json, int step) {
        JSONObject jsonObject = parseJson(json);

        // Only step 3 is handled, which is the value onResponse passes for the ebook-amount reply.
        if (jsonObject != null && step == 3) {
            try {
                if (!jsonObject.isNull("result")) {
                    JSONObject strings = jsonObject.getJSONObject("result");
                    // A missing or empty "ebookingid" leaves the user on the web page with no
                    // message.
                    if (!strings.isNull("ebookingid") && !strings.getString("ebookingid").equals("")) {

                        String data = strings.toString();
                        Bundle bundle = new Bundle();
                        bundle.putString("json", data);
                        openActivity(UnionAbyFxListActivity.class, bundle);
                        // Closing this screen after opening the list means going back does not
                        // return to the web page.
                        this.finish();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // On an exception while reading the result, the user is told that getting the data
                // failed.
                showMessage("获取数据失败");
            }
        }
    }

    //------------------------------------------------------------------------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result intent may arrive without data, so its extras are read only when data is not
        // null.
        Bundle resBundle = data != null ? data.getExtras() : null;
        if (resBundle != null) {
        }
    }

}

/*
 * Android Application subclass that keeps process-wide constants and the session state in static
 * fields, which the rest of the app reads and writes. onCreate records the instance, sets JPush's
 * debug mode from openDebug, then initializes JPush and creates the Volley request queue.
 * getResource and requestQueue depend on onCreate having run. DIR is built only once, at class
 * load, from getStorePath and IMAGE_DIR.
 */
package com.solravik.newpms;

import android.app.Application;
import android.content.res.Resources;
import android.os.Environment;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import com.solravik.newpms.util.LogUtil;

import java.io.File;
import java.util.List;

public class App extends Application {

    /**
     * Only onCreate sets it, and getResource reads it.
     */
    private static App instance;
    public final static String VERSION_URL = "https://a.pmsvendor.example/";
    public final static String BASE_URL = "https://pms.pmsvendor.example/manage/mobilepms.jsp";
    public final static String NEW_BASE_URL = "https://pmst2.pmsvendor.example/";

    public final static String URL_TONGJI = "https://pmst2.pmsvendor.example/app/statisticsview.html";

    public static final String SOLRAVIK = "pmsvendor_newpms/";
    public static final String IMAGE_DIR = "/image/temp/";
    public static final String IMAGE_FORM = ".png";
    /**
     * Evaluated once, when App is first loaded, not on each use. For a root "/sdcard",
     * getStorePath gives "/sdcard/" + SOLRAVIK. DIR is that text followed by "/image/temp//",
     * because IMAGE_DIR already starts and ends with a slash and File.separator adds one more. If
     * getStorePath returns null, string concatenation makes the text begin with "null".
     */
    public static final String DIR = getStorePath() + IMAGE_DIR + File.separator;
    public static List<Loupan> listLoupans;
    public static User nowUser;
    public static String loupan_id;
    public static NewUser newUser;
    public static String hongbao = "0";
    public static Boolean update_ornot = false;
    public static int updateDays = 15;
    public static String url_qqstore="http://a.app.qq.com/o/simple.jsp?pkgname=com.solravik.newpms";
    /**
     * Log tag "App", used by the debug line in onCreate.
     */
    private static String TAG = App.class.getSimpleName();
    /**
     * Only onCreate reads it, so a change made after onCreate does not reach JPush.
     */
    public static boolean openDebug = false;
    /** Volley's queue, for the requests made with Volley (the feedback upload). */
    public static RequestQueue requestQueue;

    @Override
    public void onCreate() {
        // Assigned before the library setup, so getResource already works during the rest of
        // onCreate.
        instance = this;
        LogUtil.d(TAG, "oncreate");
        JPushInterface.setDebugMode(openDebug);
        // Runs with the application context, after the debug mode has been set.
        JPushInterface.init(this);
        requestQueue = Volley.newRequestQueue(this);

    }

    /**
     * Static access to the application's Resources for code that has no Context. It returns null
     * before onCreate.
     */
    public static Resources getResource() {
        return instance != null ? instance.getResources() : null;
    }

    /**
     * Returns null when there is no external storage root or the lookup throws; otherwise the
     * root, a separator and SOLRAVIK.
     */
    public static String getStorePath() {
        // 获得存储空间，内存卡|sdcard
        String path = null;
        try {
            // The lookup sits in a try because DIR calls this method during class initialization.
            // An exception here becomes a null path and does not fail the loading of App.
            File file = Environment.getExternalStorageDirectory();
            if (file != null) {
                // A File's text form is its path, so a root of "/sdcard" gives "/sdcard/" +
                // SOLRAVIK.
                path = file + File.separator + SOLRAVIK;
            }
        } catch (Exception e) {
        }
        return path;
    }

    /**
     * "<.*?>" is non-greedy, so in "<b>x</b>&gt;" it matches "<b>" and "</b>" separately, and
     * "&gt;" matches too, and so do line feeds and carriage returns.
     */
    public static final String REGEX = "<.*?>|&middot;|&ldquo;|&rdquo;|&mdash;|&hellip;|&cap;|&gt;"
            + "|&lt;|&quot;|&#39;|\\n|\\r";
    public static final String POST_MM = "POST";
    public static final String GET_METHOD = "GET";
    public static final String POST_METHOD = GET_METHOD;
    public static final int TOAST = 3000;
    public static final String LoadImagePathSD = "cache_newpms";
    public static final int CONNECT_TIMEOUT = 25000;// 连接超时时间
    /**
     * 200 is the HTTP OK status code.
     */
    public static final int RESPONSE_CODE = 200;
    public static final String AESSEED = "AES_SEED_PLACEHOLDER";
    public static final String POST_ENCODE = "utf-8";
}

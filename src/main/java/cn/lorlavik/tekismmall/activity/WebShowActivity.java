/*
 * Shows a web page, whose URL arrives as the "url" intent extra, in a WebView built in code. The
 * header title follows the page title, and a back image finishes the activity. One JSLorlavik
 * object is shared two ways: it is the location listener fed by the best fine-accuracy, low-power
 * provider, and page scripts can reach it as "lorlavik". onCreate starts location updates and
 * loads the page. onDestroy detaches and destroys the WebView, clears session cookies and cache,
 * then stops the updates, while finish empties the window's view tree first.
 */
package cn.lorlavik.tekismmall.activity;

import android.app.Activity;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.fragment.AlertDialogFragment;
import cn.lorlavik.tekismmall.model.JSLorlavik;
import cn.lorlavik.tekismmall.view.AppWebViewClient;

import java.lang.ref.WeakReference;

public class WebShowActivity extends Activity {

    private static final String TAG = WebShowActivity.class.getSimpleName();

    private WebView            webView;
    /**
     * Held weakly, so onDestroy must check that the layout is still reachable before detaching the
     * WebView from it.
     */
    private WeakReference<LinearLayout> containerRef;
    private LocationManager    locationManager;

    /**
     * Created with the activity so it already exists when onCreate registers it both for location
     * updates and as the JavaScript bridge.
     */
    private JSLorlavik lorlavik = new JSLorlavik();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_show);

        // location
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setBearingRequired(false);
        // When no provider is returned, all location setup is skipped and the page still loads.
        String provider = locationManager.getBestProvider(criteria, false);
        if (provider != null) {
            try {
                // May be null when the provider has no cached fix; it is passed on as is, giving
                // the object a starting position before any update arrives.
                Location lastLocation = locationManager.getLastKnownLocation(provider);
                lorlavik.setPos(lastLocation);
                // Updates come at most every 2000 ms and only after a 1 m move; this same lorlavik
                // instance is the one removeUpdates releases in onDestroy.
                locationManager.requestLocationUpdates(provider, 2000, 1, lorlavik);
            } catch(SecurityException e) {
                // Reached when location permission is missing; the page still loads, only without
                // position data.
                Log.e(TAG, "获取定位权限错误: " + e.getMessage());
            }
        }

        LinearLayout container = (LinearLayout) findViewById(R.id.ll_webview);
        containerRef = new WeakReference<LinearLayout>(container);
        // Built in code rather than in the layout, so the activity alone owns it and can detach
        // and destroy it in onDestroy.
        webView = new WebView(this);
        container.addView(webView);

        ImageView imgBack = (ImageView) findViewById(R.id.img_back_webview);
        final TextView txtTitle = (TextView) findViewById(R.id.txtTitle);

        // Read as a serializable extra and cast, so the extra must hold a String.
        String url = (String) getIntent().getSerializableExtra("url");
        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // LOAD_NO_CACHE makes every load go to the network instead of using cached copies.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Page scripts call into the same object that receives location updates, under the global
        // name lorlavik.
        webView.addJavascriptInterface(lorlavik , "lorlavik");

        webView.loadUrl(url);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Runs each time the page reports a title, so the header tracks navigation inside
                // the WebView.
                txtTitle.setText(title);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // The page's alert is shown as the app's own info dialog, and the script stays
                // blocked until confirm is called from its OK button.
                AlertDialogFragment.showInfoDailog(message, getFragmentManager(), new AlertDialogFragment.OnOkListener() {
                    @Override
                    public void onOk() {
                        result.confirm();
                    }
                });
                // Returning true tells the WebView the alert is handled here, so it shows no
                // default dialog of its own.
                return true;
            }

        });
        webView.setWebViewClient(new AppWebViewClient());

        imgBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        if ( webView != null ) {
            LinearLayout containerView = containerRef.get();
            if ( containerView != null ) {
                // The WebView is taken out of its parent before destroy, since WebView expects to
                // be removed from the view system before it is destroyed.
                containerView.removeAllViews();
            }
            webView.setVisibility(View.GONE);
            // remove cookie
            CookieManager cookieManager = CookieManager.getInstance();
            // From API 21 the asynchronous removeSessionCookies is used, with a callback that
            // ignores the result; older versions fall back to the synchronous call.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
                cookieManager.removeSessionCookies(new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean aBoolean) {}
                });
            } else {
                cookieManager.removeSessionCookie();
            }

            // clear cache all
            webView.clearCache(true);
            webView.clearHistory();
            webView.stopLoading();
            webView.removeAllViews();
            // destroy
            webView.destroy();
            // Nulled so a repeated onDestroy skips this whole teardown.
            webView = null;
        }

        // Stopping updates is guarded against SecurityException like the request in onCreate; a
        // failure is ignored because the activity is ending.
        try {
            if (locationManager != null) {
                locationManager.removeUpdates(lorlavik);
            }
        } catch(SecurityException e) {
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        // release all view and child view
        ViewGroup view = (ViewGroup) getWindow().getDecorView();
        // Removes every view from the window before finishing, so the page's views are released
        // without waiting for onDestroy.
        view.removeAllViews();
        super.finish();
    }
}

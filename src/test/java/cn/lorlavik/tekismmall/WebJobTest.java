package cn.lorlavik.tekismmall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import cn.lorlavik.tekismmall.activity.ProductDetailActivity;
import cn.lorlavik.tekismmall.activity.WebShowActivity;
import cn.lorlavik.tekismmall.model.JSLorlavik;
import cn.lorlavik.tekismmall.model.ProductDetailModel;

public class WebJobTest extends AppTest {

    private static final String PAGE = "http://m.shop.example/static/rules/coupon.htm";

    @Test
    public void thePageLoadsRunsAnInstructionAndTellsTheLogin() throws Exception {
        loginAs(1);
        WebShowActivity activity = Robolectric.buildActivity(WebShowActivity.class,
                new Intent().putExtra("url", PAGE)).setup().get();
        // The WebView is taken as the first child of ll_webview, so any view placed ahead of it
        // breaks this cast.
        WebView web = (WebView) ((ViewGroup) activity.findViewById(R.id.ll_webview)).getChildAt(0);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(PAGE, shadow.getLastLoadedUrl());
        shadow.getWebChromeClient().onReceivedTitle(web, "优惠券规则");
        assertEquals("优惠券规则", ((TextView) activity.findViewById(R.id.txtTitle)).getText().toString());

        // True means the app handled the link itself, and the 5 from the path arrives as the id of
        // a ProductDetailModel extra.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "lorlavik://product/5"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProductDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(5, ((ProductDetailModel) next.getSerializableExtra("PRODUCT_DETAIL_DATA")).getId());

        JSLorlavik js = (JSLorlavik) shadow.getJavascriptInterface("lorlavik");
        // loginInfo returns a JSON string, and after loginAs(1) the test expects token-1 and
        // device-1 in it.
        JSONObject login = new JSONObject(js.loginInfo());
        assertEquals("token-1", login.getString("token"));
        assertEquals("device-1", login.getString("device"));
    }

    @Test
    public void productPagesOpenTheProductBadInstructionsAreConsumedAndOtherLinksLoad() throws Exception {
        // There is no loginAs here, so the bridge must answer with an empty object at the end.
        WebShowActivity activity = Robolectric.buildActivity(WebShowActivity.class,
                new Intent().putExtra("url", PAGE)).setup().get();
        WebView web = (WebView) ((ViewGroup) activity.findViewById(R.id.ll_webview)).getChildAt(0);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A shop product page is also caught and opens the product, with the digits after product!
        // passed as the string extra proId.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://m.shop.example/product/product!7.html"));
        assertEquals("7", shadowOf(activity).getNextStartedActivity().getStringExtra("proId"));
        // A lorlavik link with a non-numeric id is still consumed, but no screen may start.
        assertTrue(client.shouldOverrideUrlLoading(web, "lorlavik://product/abc"));
        assertNull(nextStarted(activity));
        // False leaves ordinary pages for the WebView to load itself.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://m.shop.example/b.htm"));
        assertNull(nextStarted(activity));
        assertEquals("{}", ((JSLorlavik) shadowOf(web).getJavascriptInterface("lorlavik")).loginInfo());
    }
}

/*
 * Shows a splash screen for two seconds, then sends the user to one of three screens. onCreate
 * records whether this is the first launch in SharedPreferences, starts a background thread that
 * fetches the ad list and preloads one random ad image, and schedules nextTask on the main-thread
 * Handler. nextTask reads what that thread filled in (ads, adIndex, bitmap): a first launch goes
 * to the intro pager, otherwise an ad screen appears when an image is ready and a random roll
 * passes, else the main screen. Only what the download has finished by the deadline counts;
 * nothing waits for it.
 */
package cn.lorlavik.tekismmall.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.model.AdModel;
import cn.lorlavik.tekismmall.util.FileUtil;
import cn.lorlavik.tekismmall.util.HttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

//启动页面，加载广告
public class StartActivity extends Activity {
    private static final String FIRST_KEY = "first_run_2017";
    /**
     * Splash delay in milliseconds before nextTask fires.
     */
    private final int START_DISPLAY_TIME = 2000;
    private Bitmap bitmap;
    /**
     * Written by the background thread and read by nextTask on the main thread; a copy-on-write
     * list lets both use it without extra locking.
     */
    private List<AdModel> ads = new CopyOnWriteArrayList<AdModel>();
    private int adIndex;
    /**
     * Set in onCreate from preferences; true only on the launch that finds FIRST_KEY unset or
     * still true.
     */
    private Boolean isFirst = false;

    private Handler callback = new Handler();
    private Runnable nextTask = new Runnable() {
        @Override
        public void run() {
            if(isFirst){
                Intent intent = new Intent();
                intent.setClass(StartActivity.this,StartPagerActivity.class);
                startActivity(intent);
            } else {
                // nextInt(100) yields 0..99, so n > 20 holds for 79 of 100 values; e.g. n = 20
                // falls through to MainActivity even when an ad image is ready.
                int n = new Random().nextInt(100);
                if(!ads.isEmpty() && bitmap != null && n > 20) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    // adIndex is the index whose image was loaded into bitmap, so the ad passed on
                    // matches the preloaded picture.
                    bundle.putSerializable("ad",ads.get(adIndex));
                    intent.putExtras(bundle);
                    intent.setClass(StartActivity.this,AdvertisementActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(StartActivity.this, MainActivity.class);
                    startActivity(intent);
                }
            }
            // Finishing in every branch keeps Back on the next screen from returning to the
            // splash.
            StartActivity.this.finish();
        }
    };
    /**
     * Runs off the main thread: posts to the ads service, parses a JSON array of objects with
     * image, title, url and an optional product, then preloads one of them.
     */
    private Runnable getStartData = new Runnable() {
        @Override
        public void run() {
            String url = "https://api.shop.example/mall_v105/gateway.do?service=start_ads";
            String jsonStr = HttpUtils.post(url, null, null);
            // A null or empty response leaves ads empty, so nextTask goes to MainActivity.
            if(jsonStr != null && !"".equals(jsonStr)){
                try {
                    JSONArray jsonArray = new JSONArray(jsonStr);
                    for(int i=0;i<jsonArray.length();i++){
                        JSONObject data = jsonArray.getJSONObject(i);
                        AdModel ad = new AdModel();
                        ad.setImage(data.getString("image"));
                        ad.setTitle(data.getString("title"));
                        ad.setUrl(data.getString("url"));
                        if(data.has("product")){
                            ad.setProduct(data.getLong("product"));
                        }
                        ads.add(ad);
                    }
                    // Picks an index in [0, size); e.g. three ads give 0, 1 or 2, and the same
                    // index goes into adIndex so the ad passed on matches the bitmap.
                    if(!ads.isEmpty()){
                        int n = new Random().nextInt(ads.size());
                        adIndex = n;
                        bitmap = returnBitmap(ads.get(n).getImage());
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash);

        SharedPreferences preferences = getSharedPreferences("phone", MODE_PRIVATE);
        // Defaults to true when the key was never written, so the first launch sees true and at
        // once stores false for every later launch.
        isFirst = preferences.getBoolean(FIRST_KEY, true);
        if(isFirst){
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(FIRST_KEY, false);
            editor.commit();
        }
        // The network request must not run on the main thread, so it gets its own thread.
        new Thread(getStartData).start();

        // The timer starts right away and does not depend on the download finishing.
        callback.postDelayed(nextTask, START_DISPLAY_TIME);
    }

    /**
     * Downloads and decodes the image at url on the calling (background) thread, hands the result
     * to FileUtil.saveAdBitmapForCache, and returns it; an I/O failure returns null.
     */
    private Bitmap returnBitmap(String url) {
        URL imageUrl = null;
        Bitmap bitmap = null;
        try {
            imageUrl = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) imageUrl
                    .openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            // decodeStream returns null when the bytes are not a decodable image.
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        FileUtil.saveAdBitmapForCache(this, bitmap);
        return bitmap;
    }

    @Override
    protected void onDestroy() {
        // Leaving during the splash cancels the timed jump.
        callback.removeCallbacks(nextTask);
        // Recycling frees the bitmap's pixel memory; nulling the field keeps it from being used
        // afterwards.
        if(bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        super.onDestroy();
    }
}

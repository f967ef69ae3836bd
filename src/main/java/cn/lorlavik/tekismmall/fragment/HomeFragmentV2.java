/*
 * Builds a mall home screen from a JSON array of page modules fetched over HTTP. A loader thread
 * parses the response into PageModule objects and posts the list to a Handler on the fragment's
 * thread. The Handler stores the list in modules and calls initHomeUI, which clears the container
 * and hands each module to a builder chosen by its type. Image taps go through onClick to
 * processClickEvent, which routes a link to a web page, a parsed ClientInstruction or a category
 * screen. A load starts in onViewCreated, on each pull-to-refresh, and when the offline dialog
 * reports a connection.
 */
package cn.lorlavik.tekismmall.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.activity.CartgoryActivity;
import cn.lorlavik.tekismmall.activity.QRCodeCaptureActivity;
import cn.lorlavik.tekismmall.activity.SearchTitleActivity;
import cn.lorlavik.tekismmall.activity.WebShowActivity;
import cn.lorlavik.tekismmall.entity.MallApplication;
import cn.lorlavik.tekismmall.instruction.ClientInstruction;
import cn.lorlavik.tekismmall.model.PageModule;
import cn.lorlavik.tekismmall.model.PageModuleElement;
import cn.lorlavik.tekismmall.pulltorefresh.PullToRefreshBase;
import cn.lorlavik.tekismmall.pulltorefresh.PullToRefreshScrollView;
import cn.lorlavik.tekismmall.util.HttpUtils;
import cn.lorlavik.tekismmall.util.NetworkUtils;
import cn.lorlavik.tekismmall.util.ViewUtils;
import cn.lorlavik.tekismmall.view.PageAwareViewFlipper;
import cn.lorlavik.tekismmall.view.SearchView;
import cn.lorlavik.tekismmall.view.SquareLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 该版本界面根据功能模块来创建首页结构
 */
public class HomeFragmentV2 extends Fragment implements View.OnClickListener{
    private final static String TAG = HomeFragmentV2.class.getSimpleName();
    /**
     * Interval in milliseconds passed to both slide show flippers' setFlipInterval, so auto-play
     * advances every 5 seconds.
     */
    private static final int SLIDE_SPEED = 5000;

    private PullToRefreshScrollView mRefreshScrollView;
    /**
     * Every module view and the footer image are added here; initHomeUI empties it before each
     * rebuild, so modules never stack from earlier loads.
     */
    private LinearLayout mHomeContainer;

    /**
     * Replaced as a whole by the handler with each freshly loaded list; it is only read and
     * written inside handler code and initHomeUI, never from the loader thread.
     */
    private List<PageModule> modules = new LinkedList<PageModule>();

    /**
     * Builds the view tree and wires its listeners, but starts no loading; the first load is
     * started in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home_fragment_v2, container, false);

        //获取视图
        mHomeContainer = (LinearLayout) view.findViewById(R.id.home_container);
        mRefreshScrollView = (PullToRefreshScrollView) view.findViewById(R.id.prs_scroll); //可下拉更新的ScrollView
        SearchView searchView = (SearchView) view.findViewById(R.id.search_view);
        //点击输入框跳转到搜索页面(去掉输入框)
        searchView.enableInput(false);
        // The scan icon is created in code and handed to the search view as its right-hand item,
        // so the listener below must be attached to this same instance.
        ImageView rightBarItem = new ImageView(getActivity());
        rightBarItem.setImageResource(R.drawable.qr_code_menu);
        searchView.setRightBarItem(rightBarItem);

        // Typing is turned off above, so a tap on the text field only opens the separate search
        // screen.
        searchView.getEditText().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SearchTitleActivity.class);
                startActivity(intent);
            }
        });

        rightBarItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap that arrives after the fragment has been detached would have no context
                // for the Intent, so it is dropped.
                if(getActivity() == null)
                    return;

                Intent intent = new Intent(getActivity(), QRCodeCaptureActivity.class);
                startActivity(intent);
            }
        });

        //设定刷新事件
        mRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                //加载首页数据
                IndexDataLoadThread loadthread = new IndexDataLoadThread();
                loadthread.start();
            }
        });

        return view;
    }

    /**
     * Runs the first load: with a network it starts the loader thread, without one it posts
     * NETWORK_UN_AVAILABLE so the offline dialog is shown from handler code.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //初次加载
        if(NetworkUtils.isNetworkAvailable() == true){
            IndexDataLoadThread loadthread = new IndexDataLoadThread();
            loadthread.start();
        }else{
            Thread thread = new Thread(NoWiFiThread);
            thread.start();
        }
    }

    /**
     * Builders store each image's link string as its view tag before registering this fragment as
     * listener; a view with no tag yields null, which processClickEvent ignores.
     */
    @Override
    public void onClick(View view) {
        String link = (String) view.getTag();
        processClickEvent(link);
    }

    /**
     * 图片点击事件
     * @param link 点击事件url
     */
    private void processClickEvent(String link){
        // A null link does nothing. An "http:" or "https:" link opens WebShowActivity with the
        // link as the "url" extra, and the code then still goes on to the instruction and category
        // steps below.
        if(link == null)
            return;

        if(link.startsWith("http:") || link.startsWith("https:")){
            Intent intent = new Intent(getActivity(), WebShowActivity.class);
            intent.putExtra("url", link);
            startActivity(intent);
        }

        // Any exception from parse or execute is swallowed. If parse returns an object,
        // instruction stays non-null even when execute then throws, so the category fallback is
        // skipped.
        ClientInstruction instruction = null;
        try {
            instruction = ClientInstruction.parse(link);
            instruction.execute(getActivity());
        } catch (Exception e) {

        }

        // Reached only when no instruction was produced; the link is then tried as a numeric
        // category id.
        if(instruction == null){//跳转到分类页面
            long idVal = 0;
            try{
                idVal = Long.valueOf(link);
            }catch(Exception e){
                Log.e(TAG, "非法链接参数：" + link);
            }

            // Example: link "42" gives idVal 42 and opens CartgoryActivity with extra "id" = 42L;
            // link "abc" logs an error and leaves idVal at 0, and "0" also opens nothing.
            if(idVal != 0) {
                Intent intent = new Intent(getActivity(), CartgoryActivity.class);
                intent.putExtra("id", idVal);
                startActivity(intent);
            }
        }
    }

    /**
     * Created with the no-argument constructor, it is bound to the looper of the thread that
     * builds the fragment, so handleMessage runs there and may touch views, while the loader
     * thread only posts messages to it.
     */
    private Handler handler = new Handler(){
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            // A reply that arrives after the fragment has left its activity has nothing to draw into.
            if(getActivity() == null)
                return;

            switch (msg.what){
                case MessageType.INDEX_DATA_LOADED:
                    // The first load is not a pull-to-refresh, so the spinner is only stopped when
                    // one is actually running.
                    if(mRefreshScrollView.isRefreshing() == true) {
                        mRefreshScrollView.onRefreshComplete();
                    }
                    // The list is taken even when empty (failed or blank load); initHomeUI then
                    // returns early, so the screen keeps whatever was drawn before.
                    modules = (List<PageModule>) msg.obj;
                    initHomeUI();
                    break;
                // The dialog's onConnected callback starts a new loader thread, which is the retry
                // path when the app starts offline.
                case MessageType.NETWORK_UN_AVAILABLE:
                    //显示网络不可用对话框
                    NetworkOfflineDlgFragment.showDailog(getActivity(), new NetworkOfflineDlgFragment.OnNetworkStateListener() {
                        @Override
                        public void onConnected() {
                            Log.d(TAG, "网络已连接...");

                            //加载首页数据
                            IndexDataLoadThread loadthread = new IndexDataLoadThread();
                            loadthread.start();
                        }
                    });

                    break;
            }

            super.handleMessage(msg);
        }
    };

    /**
     * Values for Message.what; the handler's switch ignores any other value.
     */
    private class MessageType{
        private static final int INDEX_DATA_LOADED = 1;//首页数据加载完成
        private static final int NETWORK_UN_AVAILABLE = 2;//网络不可用
    }

    /**
     * 首页数据加载
     */
    class IndexDataLoadThread extends Thread {

        public IndexDataLoadThread(){
        }

        /**
         * Runs off the main thread: posts to the home_index service, parses the reply, and always
         * ends by sending INDEX_DATA_LOADED with whatever modules were collected.
         */
        @Override
        public void run() {
            //URL地址
            StringBuffer urlString = new StringBuffer();
            urlString.append("https://api.shop.example/mall_v105/gateway.do?service=home_index");

            String response = "";
            List<PageModule> loaded = new LinkedList<PageModule>();
            // Both extra arguments are null; the reply is treated as the raw JSON array text.
            response = HttpUtils.post(urlString.toString(), null, null);

            // A blank reply skips parsing, so an empty list is posted.
            if (!"".equals(response)) {
                Log.d(TAG, response);

                try {
                    JSONArray array = new JSONArray(response);
                    /* 服务器返回的数据格式：
                    [{
                        type: 模块类型,
                        name: 模块名称,
                        order: 显示顺序,
                        count: 显示数量,
                        attr: {
                            "width": 宽度,
                            "height": 高度,
                            "background": 背景图片地址,
                            "color": 字体(标题)颜色
                        },
                        "items": [
                            {image: 图片URL, link: 点击跳转地址, title: 标题, "order": 1, attr: {}},
                            {image: 图片URL, link: 点击跳转地址, title: 标题, "order": 2, attr: {}}
                            ...
                        ]
                    },
                    ...]*/

                    // The list is filled here on the loader thread and handed to the handler, which
                    // draws it in place of the previous one. Modules are added and later drawn in
                    // the server's array order; the "order" field is stored but not used for
                    // sorting. A module of an unknown type is skipped. A missing key or wrong type
                    // throws JSONException and ends the loop. Modules added before that point stay
                    // in the list and are still drawn.
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        PageModule.PageModuleType pageModuleType = null;
                        try {
                            // getString throws JSONException when "type" is missing, which ends
                            // the whole loop; only a type name that PageModule.PageModuleType does
                            // not define is caught here and skipped.
                            pageModuleType = PageModule.PageModuleType.valueOf(object.getString("type"));
                        } catch (IllegalArgumentException e) {
                            // 未知的模块类型, 跳过
                        }
                        // name, order, count, items and attr are all required keys; a missing one
                        // throws JSONException and stops parsing at this module.
                        if (pageModuleType != null) {
                            PageModule module = new PageModule();
                            module.setType(pageModuleType);
                            module.setName(object.getString("name"));
                            module.setOrder(object.getInt("order"));
                            module.setCount(object.getInt("count"));

                            //初始化模块内容项
                            JSONArray items = object.getJSONArray("items");
                            // Items are stored in array order; their "order" field is saved but
                            // nothing here sorts by it, and later builders read items by list
                            // position.
                            for (int j = 0; j < items.length(); j++) {
                                JSONObject item = items.getJSONObject(j);
                                PageModuleElement element = new PageModuleElement();
                                element.setImage(item.getString("image"));
                                element.setLink(item.getString("link"));
                                element.setTitle(item.getString("title"));
                                element.setOrder(item.getInt("order"));

                                // Each item must carry an "attr" object, even an empty one, or the
                                // JSONException ends the loop.
                                JSONObject attr = item.getJSONObject("attr");

                                element.getAttr().putAll(parseAttr(attr));
                                module.getItems().add(element);
                            }

                            //初始化模块属性
                            JSONObject attr = object.getJSONObject("attr");
                            // Module attributes are filled after the items, so a module whose
                            // items parse but whose attr is missing is not added.
                            module.getAttr().putAll(parseAttr(attr));

                            // The module is added only after all its fields and items parsed, so a
                            // half-built module never reaches the list.
                            loaded.add(module);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Sent on every path, success or failure, so a pending refresh spinner is always
            // stopped by the handler.
            Message message = handler.obtainMessage(MessageType.INDEX_DATA_LOADED, loaded);
            handler.sendMessage(message);
        }
    }

    /**
     * Runs on its own thread only to post NETWORK_UN_AVAILABLE; the dialog itself is shown by the
     * handler.
     */
    private Runnable NoWiFiThread = new Runnable() {
        @Override
        public void run() {
            Message message = handler.obtainMessage(MessageType.NETWORK_UN_AVAILABLE);
            handler.sendMessage(message);
        }
    };

    /**
     * 根据服务器返回的JSON数据来构建首页UI
     */
    private void initHomeUI(){
        // Returning here, before the container is cleared, leaves the previous screen in place
        // when a load produced nothing.
        if(modules.isEmpty())
            return;

        mHomeContainer.removeAllViews();

        // Modules are drawn top to bottom in list order; a type without a case adds nothing.
        for(PageModule module : modules){
            switch (module.getType()){
                case slideShow:
                    createSlideShow(module, mHomeContainer);
                    break;
                case categoryList:
                    createCategoryList(module, mHomeContainer);
                    break;
                case singleImageList:
                    createSingleImageList(module, mHomeContainer);
                    break;
                case titleAndList:
                    createTitleAndList(module, mHomeContainer);
                    break;
                case slideShowNodot:
                    createSlideShowNodot(module, mHomeContainer);
                    break;
                case sideBySide:
                    createSideBySide(module, mHomeContainer);
                    break;
                default:
                    break;
            }
        }

        // A footer image is appended after all modules on every rebuild, with a 10 dp gap below
        // it.
        int padding10 = ViewUtils.calculateDpToPx(10);
        //创建底部图片
        SquareLayout layout = new SquareLayout(getActivity());
        layout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        layout.setW_h_ratio(0.2f);
        mHomeContainer.addView(layout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        ImageView imageView = new ImageView(getActivity());
        layout.addView(imageView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        imageView.setImageResource(R.drawable.home_index_footer);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setPadding(0, 0, 0, padding10);
    }

    /**
     * 处理触屏动作
     */
    class FlipperViewToucher implements View.OnTouchListener{
        /**
         * flipper is the view whose pages are swapped; x and y hold the press point recorded on
         * ACTION_DOWN and compared against each later event.
         */
        private ViewFlipper flipper;
        private float x = 0.0f;
        private float y = 0.0f;

        public FlipperViewToucher(ViewFlipper flipper){
            this.flipper=flipper;
        }

        /**
         * Horizontal travel of more than 80 px is a swipe, less than 30 px vertical travel without
         * a swipe is a tap; true is returned for every other event so the gesture keeps reaching
         * this listener.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                x = event.getX();
                y = event.getY();
                Log.d(TAG, "按下(x=" + x + ")");
            }else{
                // The press coordinates from ACTION_DOWN are compared against this event's
                // position.
                if((event.getAction() & MotionEvent.ACTION_UP) != 0){
                    Log.d(TAG, "放开(x=" + event.getX() + ")");

                    // Example: pressed at x=300, released at x=190; 300-190 = 110 > 80, so the
                    // next page slides in from the right.
                    if(x - event.getX() > 80){
                        //向左划出(下一张图片)
                        flipper.setInAnimation(getActivity(), R.anim.push_left_in);
                        flipper.setOutAnimation(getActivity(), R.anim.push_left_out);
                        flipper.showNext();
                        return false;
                    }else{
                        // Example: pressed at x=100, released at x=250; 250-100 = 150 > 80, so the
                        // previous page is shown with the right-to-left animations.
                        if(event.getX() - x > 80){
                            //向右划出(上一张图片)

                            flipper.setInAnimation(getActivity(), R.anim.push_right_in);
                            flipper.setOutAnimation(getActivity(), R.anim.push_right_out);
                            flipper.showPrevious();

                            //划出图片向左动作恢复
                            flipper.setInAnimation(getActivity(), R.anim.push_left_in);
                            flipper.setOutAnimation(getActivity(), R.anim.push_left_out);
                            return false;
                        }else{
                            //点击事件
                            if(Math.abs(y - event.getY()) < 30){
                                // Example: released at x=305 after a press at x=300 with y changed
                                // by 10 px; neither swipe test passes and 10 < 30, so this counts
                                // as a tap on the displayed page.
                                int child = flipper.getDisplayedChild();

                                // The builders store the module as the flipper's tag; the
                                // displayed child index is used directly as an index into the
                                // module's items list.
                                PageModule pageModule = (PageModule) flipper.getTag();
                                if(pageModule != null){
                                    PageModuleElement element = pageModule.getItems().get(child);

                                    processClickEvent(element.getLink());
                                }
                            }
                        }
                    }
                }
            }

            // Returning true also for ACTION_DOWN is what keeps the later events of the gesture
            // coming to this listener.
            return true;
        }

    }

    /**
     * 创建首页幻灯片
     * @param module 幻灯片模块
     */
    private void createSlideShow(PageModule module, ViewGroup parentView){
        // Builds an auto-playing slide show with a "(page/total)" counter in the bottom-right
        // corner, stretched to the screen width.
        if(module == null || parentView == null)
            return;

        if(getActivity() == null)
            return;

        int imageWidth;
        int imageHeight;

        // A zero width or height from the module means "not given" and falls back to MATCH_PARENT
        // or WRAP_CONTENT.
        if(module.getWidth() != 0) {
            imageWidth = module.getWidth();
        }else{
            imageWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        if(module.getHeight() != 0) {
            imageHeight = module.getHeight();
        }else{
            imageHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        }


        // Height is scaled only when both sides are given. Example: 750x300 on a 1080 px screen
        // gives 300*1080/750 = 432. With only a height the raw value is kept; with only a width
        // the height is WRAP_CONTENT. Width always becomes the screen width.
        int screenWidth = ViewUtils.getScreenWidth();

        //图片按比例放大到屏幕尺寸
        if(module.getWidth() != 0 && module.getHeight() != 0)
            imageHeight = imageHeight * screenWidth / imageWidth;
        imageWidth = screenWidth;

        //根据屏幕大小计算幻灯片容器大小
        android.widget.LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                imageWidth, imageHeight);

        // The frame lets the counter text lie on top of the flipper; both share the same size
        // params.
        FrameLayout frameLayout = new FrameLayout(getActivity());
        frameLayout.setLayoutParams(layoutParams);
        parentView.addView(frameLayout);

        PageAwareViewFlipper flipper = new PageAwareViewFlipper(getActivity());
        flipper.setLayoutParams(layoutParams);
        frameLayout.addView(flipper);

        // Items are read by index from 0 to displayCount()-1, and the count also becomes the
        // counter's denominator.
        int count = module.displayCount();
        for(int i = 0; i < count; i++){
            PageModuleElement element = module.getItems().get(i);

            //包装图片
            LinearLayout layout = new LinearLayout(flipper.getContext());
            FrameLayout.LayoutParams frParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layout.setLayoutParams(frParams);

            ImageView imageView = new ImageView(flipper.getContext());
            android.widget.LinearLayout.LayoutParams imageLayoutParams
                    = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            imageView.setLayoutParams(imageLayoutParams);

            imageView.setScaleType(ImageView.ScaleType.FIT_XY);

            layout.addView(imageView);

            ImageLoader.getInstance().displayImage(element.getImage(), imageView, MallApplication.displayImageOptions);

            flipper.addView(layout);
        }

        // setAutoStart plus startFlipping begins auto-play at once; the left-moving animations set
        // here are what FlipperViewToucher restores after a right swipe.
        flipper.setFlipInterval(SLIDE_SPEED);
        flipper.setAutoStart(true);
        flipper.setInAnimation(getActivity(), R.anim.push_left_in);
        flipper.setOutAnimation(getActivity(), R.anim.push_left_out);
        flipper.startFlipping();

        FrameLayout.LayoutParams textLayParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        textLayParam.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        textLayParam.setMargins(0, 0, 10, 10);

        final TextView navbar = new TextView(getActivity());
        // The first text is built from the currently displayed child, e.g. "(1/5)" for five items.
        navbar.setText(new StringBuffer().append("(").append(flipper.getDisplayedChild() + 1).append("/").append(count).append(")").toString());
        navbar.setLayoutParams(textLayParam);
        frameLayout.addView(navbar);

        // PageAwareViewFlipper reports page changes; newPage is zero-based, so page 2 of 5 shows
        // "(3/5)".
        flipper.setOnPageChangedListener(new PageAwareViewFlipper.OnPageChangedListener() {
            @Override
            public void onPageChanged(int oldPage, int newPage) {
                //更新描述
                StringBuffer buffer = new StringBuffer();
                buffer.append("(").append(newPage + 1).append("/").append(count).append(")");
                navbar.setText(buffer.toString());
            }
        });

        //增加触屏动作处理
        flipper.setOnTouchListener(new FlipperViewToucher(flipper));
        // The touch listener reads this tag only when a tap happens, so setting it after the
        // listener is enough.
        flipper.setTag(module);//设置模块实例
    }

    /**
     * 创建首页幻灯片(没有导航)
     * @param module 幻灯片模块
     */
    private void createSlideShowNodot(PageModule module, ViewGroup parentView){
        // Same sizing and auto-play as createSlideShow but with a plain ViewFlipper and no page
        // counter; swipes and taps work through the same touch listener.
        if(module == null || parentView == null)
            return;

        if(getActivity() == null)
            return;

        int imageWidth;
        int imageHeight;

        if(module.getWidth() != 0) {
            imageWidth = module.getWidth();
        }else{
            imageWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        if(module.getHeight() != 0) {
            imageHeight = module.getHeight();
        }else{
            imageHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        int screenWidth = ViewUtils.getScreenWidth();

        //图片按比例放大到屏幕尺寸
        if(module.getWidth() != 0 && module.getHeight() != 0)
            imageHeight = imageHeight * screenWidth / imageWidth;
        imageWidth = screenWidth;

        android.widget.LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                imageWidth, imageHeight);

        FrameLayout frameLayout = new FrameLayout(getActivity());
        frameLayout.setLayoutParams(layoutParams);
        parentView.addView(frameLayout);

        // A plain ViewFlipper has no page-change callback, so no counter is kept in step here.
        ViewFlipper flipper = new ViewFlipper(getActivity());
        flipper.setLayoutParams(layoutParams);
        frameLayout.addView(flipper);

        int count = module.displayCount();
        for(int i = 0; i < count; i++){
            PageModuleElement element = module.getItems().get(i);

            //包装图片
            LinearLayout layout = new LinearLayout(flipper.getContext());
            ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layout.setLayoutParams(params);

            ImageView imageView = new ImageView(flipper.getContext());
            android.widget.LinearLayout.LayoutParams imageLayoutParams
                    = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            imageView.setLayoutParams(imageLayoutParams);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            layout.addView(imageView);

            ImageLoader.getInstance().displayImage(element.getImage(), imageView, MallApplication.displayImageOptions);

            flipper.addView(layout);
        }

        flipper.setFlipInterval(SLIDE_SPEED);
        flipper.setAutoStart(true);
        flipper.setInAnimation(getActivity(), R.anim.push_left_in);
        flipper.setOutAnimation(getActivity(), R.anim.push_left_out);
        flipper.startFlipping();

        //增加触屏动作处理
        flipper.setTag(module);//设置模块实例
        // Tap handling reads the module from the tag set just above.
        flipper.setOnTouchListener(new FlipperViewToucher(flipper));
    }

    /**
     * 创建分类列表
     * 用于显示产品类别，每行放四个图标
     * @param module 分类列表模块
     */
    private void createCategoryList(PageModule module, ViewGroup parentView) {
        // Lays out category icons four to a row, each icon with a caption under it; every size is
        // derived from the screen width.
        if(getActivity() == null)
            return;

        if (module == null || parentView == null)
            return;

        //分隔常量
        int padding10 = ViewUtils.calculateDpToPx(10);

        //图标间隔
        int padding10_2 = padding10 * 2;
        //屏幕宽度
        int screenWidth = ViewUtils.getScreenWidth();
        //每个图标容器宽度
        int vpWidth = (screenWidth - padding10_2) / 4;
        //图片宽度
        int imageWidth = vpWidth - padding10_2 - padding10;
        //图片高度
        int imageHeight = imageWidth - padding10;
        //图标文字高度
        int itemTvHeight = ViewUtils.calculateDpToPx(20);

        //行高
        int rowHeight = imageHeight + padding10 + itemTvHeight + padding10_2;

        //根据组件获取行数量及显示条目
        int itemCount = module.displayCount();
        // Example with 1080 px screen and padding10 = 30 px: cell width (1080-60)/4 = 255, image
        // width 255-60-30 = 165, image height 165-30 = 135, and with a 60 px caption the row
        // height is 135+30+60+60 = 285.
        int rowlines = itemCount / 4;
        // Rounds the row count up: 10 items give 10/4 = 2 rows, 8 < 10, so 3 rows, the last
        // holding 2 items.
        if (rowlines * 4 < itemCount)//没填满分类项
            rowlines += 1;

        //显示图标行
        android.widget.LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);

        //设置背景颜色
        String background = module.getAttr().get(PageModule.Attribute.background);

        for (int j = 0; j < rowlines; j++) {
            LinearLayout rowLayout = new LinearLayout(getActivity());
            // Only a value starting with "#" is used as a row background; any other value leaves
            // the row without one.
            if (background != null && background.startsWith("#"))
                rowLayout.setBackgroundColor(Color.parseColor(background));
            rowLayout.setLayoutParams(rowLayoutParams);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            // The 10 dp side padding matches the 20 dp subtracted from the screen width when
            // computing each cell width.
            rowLayout.setPadding(padding10, 0, padding10, 0);
            rowLayout.setGravity(Gravity.CENTER_VERTICAL);

            parentView.addView(rowLayout);

            // Row j holds item indexes j*4 to j*4+3, e.g. row 2 starts at index 8.
            int rowIndex = j * 4;//从首列开始放item

            //图标区域
            android.widget.LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(vpWidth,rowHeight);
            //图片
            android.widget.LinearLayout.LayoutParams iconLayoutParams = new LinearLayout.LayoutParams(imageWidth, imageHeight);
            // The margins give a half-padding gap above the icon and a third below it inside the
            // cell.
            iconLayoutParams.setMargins(0, padding10 / 2, 0, padding10 / 3);
            //文字
            android.widget.LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemTvHeight);

            // The bound i < itemCount leaves the last row short instead of reading past the
            // displayed items.
            for (int i = rowIndex; (i < (rowIndex + 4)) && (i < itemCount); i++) {//每行放置4项item
                //纵向布局容器
                LinearLayout vLayout = new LinearLayout(getActivity());

                vLayout.setOrientation(LinearLayout.VERTICAL);
                vLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                // Cell padding of 10 dp on each side is why the image width is reduced by 20 dp
                // from the cell width.
                vLayout.setPadding(padding10,padding10,padding10,padding10);
                vLayout.setLayoutParams(itemLayoutParams);

                rowLayout.addView(vLayout);

                //增加按钮
                ImageView imageView = new ImageView(rowLayout.getContext());
                imageView.setLayoutParams(iconLayoutParams);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                vLayout.addView(imageView);

                PageModuleElement element = module.getItems().get(i);
                ImageLoader.getInstance().displayImage(element.getImage(), imageView, MallApplication.displayImageOptions);
                // Only the icon is clickable; the caption below it has no listener.
                imageView.setOnClickListener(this);//配置点击处理
                imageView.setTag(element.getLink());

                TextView textView = new TextView(getActivity());
                textView.setText(element.getTitle());
                textView.setLayoutParams(textLayoutParams);
                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                textView.setTextColor(Color.BLACK);
                vLayout.addView(textView);
            }
        }
    }

    /**
     * 创建单图列表
     * 图片按屏幕宽度显示，指定了宽、高时按比例计算高度
     * @param module 单图列表模块
     */
    private void createSingleImageList(PageModule module, ViewGroup parentView){
        // Stacks full-width images one per line, each with 10 dp top padding.
        if(getActivity() == null)
            return;

        if(module == null || parentView == null)
            return;

        //取得屏幕宽度
        int screenWidth = ViewUtils.getScreenWidth();
        int k = 0;
        int itemCount = module.displayCount();
        int padding10 = ViewUtils.calculateDpToPx(10);

        Iterator<PageModuleElement> iterator = module.getItems().iterator();
        // Stops at displayCount() or at the end of the items, whichever comes first.
        while(iterator.hasNext() && k < itemCount){
            k ++;
            PageModuleElement e = iterator.next();
            int width = e.getWidth();
            int height = e.getHeight();
            // Example: a 750x250 element on a 1080 px screen gets height 250*1080/750 = 360; if
            // either side is zero the height is WRAP_CONTENT.
            if(width != 0 && height != 0){
                height = height * screenWidth / width;
            }else{
                height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            android.widget.LinearLayout.LayoutParams layoutParams
                    = new LinearLayout.LayoutParams(screenWidth, height);
            ImageView imageView = new ImageView(getActivity());
            imageView.setLayoutParams(layoutParams);
            imageView.setPadding(0, padding10, 0, 0);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);

            parentView.addView(imageView);

            imageView.setTag(e.getLink());
            imageView.setOnClickListener(this);
            ImageLoader.getInstance().displayImage(e.getImage(), imageView, MallApplication.displayImageOptions);
        }
    }

    /**
     * 标题及列表
     * 上标题，下列表（每行2个）
     * @param module 标题与列表组合模块，第一项为标题图片
     */
    private void createTitleAndList(PageModule module, ViewGroup parentView){
        // Shows the first item as a full-width title image, then the following items two per row
        // at half screen width.
        if(getActivity() == null)
            return;

        if(module == null || parentView == null)
            return;

        // Without this check the title lookup below would have no element to read.
        if(module.getItems().isEmpty()){
            Log.d(TAG, module.getName() + "模块无内容");
            return;//模块没有内容，不处理
        }

        //处理标题(top图片)
        PageModuleElement element = module.getItems().iterator().next();

        int imageWidth = 0;
        int imageHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

        //图片按比例放大到屏幕尺寸
        imageWidth = ViewUtils.getScreenWidth();

        // The title image has screen width and wrap-content height and gets no click listener or
        // tag.
        android.widget.LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(imageWidth, imageHeight);
        ImageView topImageView = new ImageView(getActivity());
        topImageView.setLayoutParams(layoutParams);

        parentView.addView(topImageView);
        ImageLoader.getInstance().displayImage(element.getImage(), topImageView, MallApplication.displayImageOptions);

        // Each list image is half the screen width, e.g. 540 px on a 1080 px screen.
        imageWidth = imageWidth / 2;

        int itemCount = module.displayCount();
        // Rounds the row count up: 5 items give 5/2 = 2 rows, 4 < 5, so 3 rows.
        int rowlines = itemCount / 2;
        if(rowlines * 2 < itemCount)
            rowlines += 1;

        for(int j = 0; j < rowlines; j++){
            //列表项开始位
            int i = j * 2;

            LinearLayout.LayoutParams itemRowParams =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            LinearLayout rowLayout = new LinearLayout(getActivity());
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowLayout.setLayoutParams(itemRowParams);

            parentView.addView(rowLayout);

            //显示一行
            for(; (i < (j * 2 + 2)) && (i < itemCount); i++){
                // Element i+1 is read because index 0 is the title image; list slot 0 shows item
                // 1.
                PageModuleElement listElement = module.getItems().get(i + 1);

                // Example: a 300x200 element at width 540 gets height 200*540/300 = 360; a missing
                // side gives WRAP_CONTENT.
                if(listElement.getWidth() != 0 && listElement.getHeight() != 0){
                    imageHeight = listElement.getHeight() * imageWidth / listElement.getWidth();
                }else{
                    imageHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
                }

                android.widget.LinearLayout.LayoutParams itemParams =
                        new LinearLayout.LayoutParams(imageWidth,imageHeight);
                ImageView imageView = new ImageView(getActivity());
                imageView.setLayoutParams(itemParams);
                rowLayout.addView(imageView);

                imageView.setTag(listElement.getLink());
                imageView.setOnClickListener(this);
                ImageLoader.getInstance().displayImage(listElement.getImage(), imageView, MallApplication.displayImageOptions);
            }
        }
    }

    /**
     * 左右组合模式
     * 所有图片在一行中等宽排列，宽高1:1
     * @param module 左右组合模块
     */
    private void createSideBySide(PageModule module, ViewGroup parentView){
        // Puts all displayed items side by side in a single row inside a frame that can carry a
        // background color.
        if(getActivity() == null)
            return;

        if(module == null || parentView == null)
            return;

        // An empty module adds no frame at all, so no background strip is drawn.
        if(module.displayCount() == 0)
            return;

        //创建外框区域
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        FrameLayout frameLayout = new FrameLayout(getActivity());
        frameLayout.setLayoutParams(params);
        parentView.addView(frameLayout);

        //设置背景色
        String background = module.getAttr().get(PageModule.Attribute.background);
        // Only "#"-prefixed values are parsed as a color, as in createCategoryList.
        if (background != null && background.startsWith("#"))
            frameLayout.setBackgroundColor(Color.parseColor(background));

        int itemCount = module.displayCount();

        //分隔常量5dp
        int padding5 = ViewUtils.calculateDpToPx(5);

        FrameLayout.LayoutParams rowLayoutParams =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowLayoutParams.gravity = Gravity.CENTER;

        LinearLayout rowLayout = new LinearLayout(getActivity());
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        rowLayout.setGravity(Gravity.CENTER_VERTICAL);
        rowLayout.setLayoutParams(rowLayoutParams);
        // No bottom padding here; each image adds its own top padding, so spacing sits above the
        // images only.
        rowLayout.setPadding(padding5, padding5, padding5, 0);

        frameLayout.addView(rowLayout);

        // One shared params object with weight 1 gives every item an equal share of the row's
        // spare width.
        LinearLayout.LayoutParams itemLayoutParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        itemLayoutParams.weight = 1;

        Iterator<PageModuleElement> iterator = module.getItems().iterator();
        int itemIndex = 0;
        // Bounded by both displayCount() and the iterator, so a count larger than the item list
        // stops at the last item.
        while(itemIndex < itemCount && iterator.hasNext()){

            SquareLayout layout = new SquareLayout(getActivity());
            layout.setFixWidth(true);//宽度与高度1:1
            layout.setLayoutParams(itemLayoutParams);

            PageModuleElement element = iterator.next();

            ImageView imageView = new ImageView(getActivity());
            imageView.setPadding(padding5, padding5, padding5, 0);

            layout.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            rowLayout.addView(layout);

            imageView.setTag(element.getLink());
            imageView.setOnClickListener(this);
            ImageLoader.getInstance().displayImage(element.getImage(), imageView, MallApplication.displayImageOptions);

            itemIndex ++;//下一列
        }
    }

    /**
     * 解析属性
     */
    private Map<PageModule.Attribute, String> parseAttr(JSONObject attr) throws JSONException {
        // Copies only the background, width, height and color keys, each read as a string; other
        // keys are ignored and absent keys are left out of the map.
        Map<PageModule.Attribute, String> result = new HashMap<PageModule.Attribute, String>();

        //背景色
        String name = PageModule.Attribute.background.name();
        // The has check keeps a missing key from throwing; getString returns a number such as 750
        // as the text "750".
        if(attr.has(name))
            result.put(PageModule.Attribute.background, attr.getString(name));

        //宽
        name = PageModule.Attribute.width.name();
        if(attr.has(name))
            result.put(PageModule.Attribute.width, attr.getString(name));

        //高
        name = PageModule.Attribute.height.name();
        if(attr.has(name))
            result.put(PageModule.Attribute.height, attr.getString(name));

        //前景色
        name = PageModule.Attribute.color.name();
        if(attr.has(name))
            result.put(PageModule.Attribute.color, attr.getString(name));

        // A new map is returned on every call, and callers merge it into the module's or element's
        // own attribute map with putAll.
        return result;
    }

}

/*
 * Shows a pager of two-column item grids and a banner of ad images that advances by itself.
 * onCreateView finds the views and lays a spinner over the activity's content frame.
 * onActivityCreated starts GetDataThread, which reads JSON from the data_url resource and, if that
 * yields no pages, calls a JsonUtil.handleJson overload that takes the activity. The thread then
 * posts a message to mHandler, which hides the spinner, builds the pager adapter and fills the ad
 * flipper. The ad flipper then gets a five-second flip tick from a single-thread scheduler. mData
 * and mAds are written on the worker thread and read on the handler's thread after the message
 * arrives.
 */
package com.elraro.gszz.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.elraro.core.model.Item;
import com.elraro.core.utils.AsynImageLoader;
import com.elraro.core.utils.JsonUtil;
import com.elraro.gszz.GridViewAdapter;
import com.elraro.gszz.R;
import com.elraro.gszz.WebviewActivity;
import com.elraro.gszz.view.CirclePageIndicator;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MainFragment extends Fragment {

    private ViewPager mViewPager;
    private CirclePageIndicator mIndicator;
    /**
     * Ads list, set only from a successful network response; it stays null otherwise, and initAds
     * then adds no images.
     */
    private LinkedList<Item> mAds;

    /**
     * Grid pages of at most 8 items each, built by splitIntoPages, which also writes this field
     * directly.
     */
    private LinkedList<LinkedList<Item>> mData;

    private DisplayMetrics mDisplayMetrics;

    private Animation leftInAnimation;
    private Animation leftOutAnimation;
    private Animation rightInAnimation;
    private ViewFlipper picFlipper;

    // 轮播图
    private ScheduledExecutorService scheduledExecutorService;

    // 异步加载图片
    AsynImageLoader imageLoader;
    private ProgressBar mProgressBar;

    private static final int WHAT_GET_DATA_FINISHED = 0x2b67;

    public static MainFragment newInstance() {
        return new MainFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_main, null);

        initView(v);

        addProgressBar();

        customIndicator();

        return v;
    }

    /**
     * The spinner is added to the activity's root content FrameLayout, not to this fragment's
     * view, so it is centred over the whole screen until the handler's default branch hides it.
     */
    private void addProgressBar() {
        mProgressBar = new ProgressBar(getActivity());
        FrameLayout baseLayout = getActivity().findViewById(
                android.R.id.content);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        baseLayout.addView(mProgressBar, lp);
    }

    private void customIndicator() {
        mViewPager.setPageMarginDrawable(new ColorDrawable(Color.BLUE));

        mIndicator.setFillColor(Color.BLACK);
        mIndicator.setStrokeColor(Color.WHITE);
        mIndicator.setPageColor(Color.WHITE);
        mIndicator.setStrokeWidth(0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        imageLoader = new AsynImageLoader(getActivity());
        // The null check lets a repeated onActivityCreated on the same instance keep the existing
        // scheduler instead of creating a second one.
        if (scheduledExecutorService == null) {
            scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        }

        initData();
        setListener();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the periodic ad task so no flip messages are posted after the fragment is
        // destroyed.
        scheduledExecutorService.shutdownNow();
    }

    private void setListener() {
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the circle indicator on the page the user swiped to.
                mIndicator.setCurrentItem(position);
            }
        });
    }

    private void initView(View v) {

        picFlipper = v.findViewById(R.id.backPicFlipper);

        mDisplayMetrics = getResources().getDisplayMetrics();

        mViewPager = v.findViewById(R.id.vp_pager);
        mIndicator = v.findViewById(R.id.cpi_indicator);

        // ad 动画
        leftInAnimation = AnimationUtils.loadAnimation(getActivity(),
                R.anim.left_in);
        leftOutAnimation = AnimationUtils.loadAnimation(getActivity(),
                R.anim.left_out);
        rightInAnimation = AnimationUtils.loadAnimation(getActivity(),
                R.anim.right_in);
    }

    class GetDataThread extends Thread {

        @Override
        public void run() {
            String url = getActivity().getString(R.string.data_url);
            // An empty URL resource skips the network entirely and leaves loading to the null
            // check below.
            if (!TextUtils.isEmpty(url)) {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    // Connect and read each time out after 5000 ms; a timeout throws and is
                    // handled by the catch block.
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    // On any status other than 200, mData is left unchanged and the fallback below
                    // is tried.
                    if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(conn.getInputStream(), "UTF-8"));
                        String str = null;
                        StringBuffer buffer = new StringBuffer();
                        // readLine drops the line breaks, so the whole body is joined into one
                        // string before parsing.
                        while ((str = reader.readLine()) != null) {
                            buffer.append(str);
                        }
                        if (!TextUtils.isEmpty(buffer)) {
                            // Both keys are parsed from the same body; ads come only from this
                            // path, the fallback loads just "datas".
                            mData = splitIntoPages(JsonUtil.handleJson(buffer.toString(), "datas"));
                            mAds = JsonUtil.handleJson(buffer.toString(), "ads");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        // If this load succeeds, the mData null check below is skipped.
                        mData = splitIntoPages(JsonUtil.handleJson("datas", getActivity()));
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
            // Reached with mData still null after a non-200 response, an empty body or an empty
            // URL, so the local data is tried once more.
            if (mData == null) {
                try {
                    mData = splitIntoPages(JsonUtil.handleJson("datas", getActivity()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Message msg = new Message();
            // The value 1 does not match case 2, so the handler takes its default branch and
            // builds the UI; the message is sent even if mData is still null.
            msg.what = 1;
            mHandler.sendMessage(msg);
        }
    }

    private void initData() {
        new GetDataThread().start();
    }

    /**
     * Fewer than 8 items become one page holding the same list; otherwise items are polled 8 at a
     * time, emptying the input list. For example, 19 items give pages of 8, 8 and 3, and exactly 8
     * give one page of 8.
     */
    private LinkedList<LinkedList<Item>> splitIntoPages(LinkedList<Item> items) {
        mData = new LinkedList<LinkedList<Item>>();

        if (items.size() < 8) {
            mData.add(items);
        } else {
            while (items.size() > 0) {
                LinkedList<Item> list = new LinkedList<Item>();
                for (int i = 0; i < 8; i++) {
                    Item item = items.poll();
                    if (item != null) {
                        list.addLast(item);
                    }
                }
                if (list.size() > 0) {
                    mData.add(list);
                }
            }
        }
        if (mData.size() == 0) {
            mData = null;
        }
        return mData;
    }

    class GridPagerAdapter extends PagerAdapter {

        private LinkedList<LinkedList<Item>> mData;

        public GridPagerAdapter(LinkedList<LinkedList<Item>> data) {
            mData = data;
        }

        @Override
        public int getCount() {
            // One pager page per 8-item group from splitIntoPages.
            return mData.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the page view itself as
            // its key.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            FrameLayout frame = new FrameLayout(getActivity());
            GridView gv = new GridView(getActivity());

            // Spacing is 10dp in pixels; at density 2.0 that is 20px horizontal, 10px vertical,
            // and 60px of left and bottom padding.
            int spacing = (int) (10 * mDisplayMetrics.density);
            gv.setNumColumns(2);
            gv.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            gv.setHorizontalSpacing(spacing);
            gv.setVerticalSpacing(spacing / 2);
            gv.setPadding(spacing * 3, 0, 0, spacing * 3);
            gv.setAdapter(new GridViewAdapter(getActivity(), mData.get(position)));

            // The grid is the screen width minus 30dp, e.g. 1080px at density 3.0 gives 990px, and
            // sits at the bottom of its frame.
            int gridWidth = (int) (mDisplayMetrics.widthPixels - 30
                    * mDisplayMetrics.density);
            frame.addView(gv, new FrameLayout.LayoutParams(gridWidth,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            container.addView(frame, lp);
            // The frame is both the added view and the key that destroyItem later removes.
            return frame;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * 初始化轮播广告
     */
    private void initAds() {
        // The null check in the condition means a missing ad list adds nothing, though the flip
        // task below is still scheduled.
        for (int i = 0; mAds != null && i < mAds.size(); i++) {
            final Item advertisementInfo = mAds.get(i);
            ImageView imageView = new ImageView(getActivity());
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            String img = advertisementInfo.img;
            if (img.startsWith("http://")) {
                imageLoader.showImageAsyn(imageView, advertisementInfo.img,
                        R.drawable.default_ad, false);
            } else if ("".equals(img)) {
                imageView.setImageResource(R.drawable.default_ad);
            } else {
                String[] split = advertisementInfo.img.split("\\.");
                int id = getResources().getIdentifier(split[0], "drawable",
                        "com.elraro.gszz");
                imageView.setImageResource(id);
            }
            // A tap opens WebviewActivity with the ad's url and its desc as the page title.
            imageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(),
                            WebviewActivity.class);
                    intent.putExtra("url", advertisementInfo.url);
                    intent.putExtra("title", advertisementInfo.desc);
                    startActivity(intent);

                }
            });
            picFlipper.addView(imageView);
        }
        // 延迟5秒后,开始每5秒执行一次
        scheduledExecutorService.scheduleAtFixedRate(scrollTask, 5, 5,
                TimeUnit.SECONDS);
    }

    /**
     * 轮播
     */
    Runnable scrollTask = new Runnable() {

        @Override
        public void run() {
            // This runs on the scheduler thread, so it only posts a message; the flipper itself is
            // changed on the handler's thread.
            Message message = new Message();
            message.what = 2;
            mHandler.sendMessage(message);
        }
    };
    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment, which
     * is where the views are touched.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the fragment is detached from its activity are dropped.
            if (getActivity() == null) {
                return;
            }
            switch (msg.what) {
                // Handles the what = 1 message from GetDataThread and any other value except 2.
                default:
                    mProgressBar.setVisibility(View.GONE);
                    mViewPager.setAdapter(new GridPagerAdapter(mData));
                    mIndicator.setViewPager(mViewPager);
                    initAds();
                    break;
                case 2:// 轮播更新
                    picFlipper.setInAnimation(leftInAnimation);
                    picFlipper.setOutAnimation(leftOutAnimation);
                    // showNext moves to the following ad image, going back to the first after the
                    // last.
                    picFlipper.showNext();
                    break;
            }
        }
    };

}

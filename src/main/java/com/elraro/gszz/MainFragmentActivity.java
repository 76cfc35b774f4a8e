/*
 * Main screen that hosts MainFragment and a bar of image buttons which open other screens, dial a
 * number, or show and hide a collapsible panel. Vertical swipes caught in dispatchTouchEvent
 * toggle the same panel. Each onResume wires the click listeners and, while
 * ClientApplication.mHasShowExpiredDialog is false, starts a background check of the service end
 * date. An expired result goes through the handler to the UI thread, where a blocking dialog is
 * shown and mIsExpired makes the back key exit at once.
 */
package com.elraro.gszz;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elraro.core.utils.activity.ActivityUtils;
import com.elraro.core.utils.net.DownLoadHelper;
import com.elraro.gszz.fragments.MainFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 *         应用主界面
 */
public class MainFragmentActivity extends FragmentActivity {

    private ImageButton mIBtnQR;
    private ImageButton mIBtnMap;
    private ImageButton mIBtnTelephone;
    private ImageButton mIBtnAbout;
    private ImageButton mIBtnRecommend;
    private ImageButton mIBtnPull;
    private LinearLayout mLinearLayout;

    private static final String SPLIT_BLANK = " ";

    private boolean mIsExpired = false;

    private static long ONE_MONTH_IN_MM = 30 * 24 * 3600;

    /**
     * Swipe distance in dp; dispatchTouchEvent scales it by screen density, so at density 2.0 a
     * swipe must travel more than 160 px.
     */
    private static int THRESHOLD_SLOP = 80;

    /**
     * Y of the last ACTION_DOWN, the start point that later MOVE and UP positions are measured
     * against.
     */
    float touchY = 0;

    private void about() {
	// 跳转至关于
	AboutActivity.actionAbout(MainFragmentActivity.this);

    }

    /**
     * Needs the layout from setContentView to be inflated first, so onCreate calls this only after
     * setting the content view.
     */
    private void initView() {
	mIBtnAbout = findViewById(R.id.ibtn_about);
	mIBtnQR = findViewById(R.id.ibtn_qr);
	mIBtnMap = findViewById(R.id.ibtn_map);
	mIBtnTelephone = findViewById(R.id.ibtn_telephone);
	mIBtnRecommend = findViewById(R.id.ibtn_recommend);
	mIBtnPull = findViewById(R.id.ibtn_pull);
	mLinearLayout = findViewById(R.id.linear_container);
    }

    private void map() {
	// 打开地图
	MapActivity.actionMap(MainFragmentActivity.this);
    }

    /**
     * The panel's parent gets a mostly opaque dark background (alpha 0xdd) while the panel is open
     * and none while it is collapsed; the arrow icon shows which way the next toggle goes.
     */
    private void pull() {
	View parent = (View) mLinearLayout.getParent();
	if (mLinearLayout.getVisibility() == View.VISIBLE) {
	    mLinearLayout.setVisibility(View.GONE);
	    mIBtnPull.setImageResource(R.drawable.ic_pull_up);

	    parent.setBackgroundColor(Color.TRANSPARENT);
	} else {
	    mIBtnPull.setImageResource(R.drawable.ic_pull_down);
	    mLinearLayout.setVisibility(View.VISIBLE);

	    parent.setBackgroundColor(0xdd323232);
	}
    }

    private void qr() {
	CaptureActivity.actionCapture(MainFragmentActivity.this);
    }

    private void recommend() {
	// 打开短信发送界面
	SendSMSActivity.actionSendSMS(MainFragmentActivity.this);
    }

    /**
     * Called from onResume, so the listeners are set again on every resume; one listener class
     * picks the action from the view id.
     */
    private void setListener() {
	mIBtnAbout.setOnClickListener(new OnClickListenerImpl());
	mIBtnQR.setOnClickListener(new OnClickListenerImpl());
	mIBtnMap.setOnClickListener(new OnClickListenerImpl());
	mIBtnTelephone.setOnClickListener(new OnClickListenerImpl());
	mIBtnRecommend.setOnClickListener(new OnClickListenerImpl());
	mIBtnPull.setOnClickListener(new OnClickListenerImpl());
    }

    /**
     * The zero-padded year-month-day pattern makes string order match date order, which the expiry
     * check relies on when it compares strings.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * With expire true the dialog cannot be dismissed except by OK, which exits the client;
     * otherwise back or OK simply close it.
     */
    private void showExpireDialog(boolean expire) {
	final Dialog dialog = new Dialog(MainFragmentActivity.this);
	dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	dialog.setCancelable(false);
	dialog.setCanceledOnTouchOutside(false);

	View view = LayoutInflater.from(MainFragmentActivity.this).inflate(
		R.layout.layout_expire_time, null);
	dialog.setContentView(view);

	Button btnOK = view.findViewById(R.id.btn_ok);

	if (expire) {
	    TextView tvText = view.findViewById(R.id.tv_text);
	    tvText.setText("你的客户端已过服务期限，暂时无法使用!");
	    btnOK.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		    dialog.dismiss();
		    // 退出
		    ActivityUtils.getInstance().exitClient(
			    getApplicationContext());
		    MainFragmentActivity.this.finish();
		}
	    });
	} else {
	    // Cancelling is turned off above, so this listener is what lets back close the non-expiry
	    // dialog.
	    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode,
			KeyEvent event) {
		    boolean handle = false;
		    if (keyCode == KeyEvent.KEYCODE_BACK) {
			dialog.dismiss();
			handle = true;
		    }
		    return handle;
		}
	    });
	    btnOK.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		    dialog.dismiss();
		}
	    });
	}
	dialog.show();
    }

    class OnClickListenerImpl implements View.OnClickListener {

	@Override
	public void onClick(View view) {

	    switch (view.getId()) {
	    case R.id.ibtn_qr:
		qr();
		break;

	    case R.id.ibtn_map:
		map();
		break;

	    case R.id.ibtn_recommend:
		recommend();
		break;

	    case R.id.ibtn_about:
		about();
		break;

	    case R.id.ibtn_telephone:
		telephone();
		break;
	    case R.id.ibtn_pull:
		pull();
		break;
	    default:
		break;
	    }
	}
    }

    private void telephone() {
	Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
		+ getString(R.string.telephone)));
	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	startActivity(intent);
    }

    /**
     * Created with the activity on the main thread, so handleMessage runs on the UI thread, where
     * the dialog must be shown.
     */
    private Handler handler = new Handler() {

	@Override
	public void handleMessage(Message msg) {
	    // From now on the back key exits at once.
	    mIsExpired = true;
	    showExpireDialog(true);
	    super.handleMessage(msg);
	}

    };

    /**
     * 检查服务到期时间
     */
    public void checkServiceExpireTime() {
	ExecutorService executor = Executors.newCachedThreadPool();
	executor.execute(new Runnable() {

	    @Override
	    public void run() {
		String url = getResources().getString(R.string.data_url);
		String result = DownLoadHelper.downLoadServiceObject(url);

		// The bundled end date is the fallback when the download returns "error" or the JSON
		// cannot be parsed.
		String enddate = getString(R.string.enddate);
		if (!"error".equals(result)) {
		    try {
			JSONObject resultJson = new JSONObject(result);
			enddate = resultJson.getString("enddate");

		    } catch (JSONException e) {
			e.printStackTrace();
		    }
		}

		// 获取当前日期
		String nowDate = sdf.format(new Date());

		// The comparison is lexicographic, so the client counts as expired only once today is
		// after enddate; on the end date itself it is not expired.
		if (nowDate.compareTo(enddate) > 0) {
		    handler.sendMessage(new Message());
		}

	    }
	});
    }

    /**
     * Once a move passes the slop, the event is consumed and never reaches child views. A downward
     * swipe collapses a visible panel and an upward swipe opens a hidden one. Shorter moves fall
     * through to normal dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
	switch (ev.getAction()) {
	case MotionEvent.ACTION_DOWN:
	    touchY = ev.getY();
	    break;
	case MotionEvent.ACTION_MOVE:
	case MotionEvent.ACTION_UP:
	    float touchY2 = ev.getY();
	    float slopValues = THRESHOLD_SLOP
		    * getResources().getDisplayMetrics().density;
	    if (Math.abs(touchY2 - touchY) > slopValues) {
		if (((touchY2 - touchY) > slopValues)
			&& (mLinearLayout.getVisibility() == View.VISIBLE)) {
		    pull();
		} else if (((touchY - touchY2) > slopValues)
			&& (mLinearLayout.getVisibility() == View.GONE)) {
		    pull();
		}
		return true;
	    }
	default:
	    break;
	}
	return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	setContentView(R.layout.activity_main);

	// A recreated activity restores its fragment, so it is only added when none is present; this
	// avoids stacking duplicates.
	if (getSupportFragmentManager().findFragmentById(R.id.frame_container) == null) {
	    getSupportFragmentManager().beginTransaction()
		    .add(R.id.frame_container, MainFragment.newInstance())
		    .commit();
	}

	initView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	if (keyCode == KeyEvent.KEYCODE_BACK) {
	    // After expiry, back leaves without the usual confirmation.
	    if (mIsExpired) {
		ActivityUtils.getInstance().exitClient(MainFragmentActivity.this);
	    } else {
		ActivityUtils.getInstance().ConfirmExit(MainFragmentActivity.this,
			getApplicationContext());
	    }
	    // Back is handled here; other keys go to the system.
	    return true;
	}
	return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
	super.onResume();
	setListener();
	// 判断是否服务到期
	if (!ClientApplication.mHasShowExpiredDialog) {
	    checkServiceExpireTime();
	    // Set as soon as the check starts, so later resumes skip it even before the result
	    // arrives.
	    ClientApplication.mHasShowExpiredDialog = true;
	}
    }
}

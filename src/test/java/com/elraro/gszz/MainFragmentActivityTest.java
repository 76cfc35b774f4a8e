/*
 * Robolectric tests that drive the app from its launcher activity using the Start helpers. Each
 * test either leaves the data server down, so bundled data is shown, or calls serve to answer the
 * data url with 19 items, two ads and a small PNG. launch sets the expiry flag first (true skips
 * the check) and waits until the pager has an adapter. Screens started by clicks are opened with
 * Start.open and checked through shadows. tearDown stops the server and destroys every launched
 * activity.
 */
package com.elraro.gszz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Process;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentActivityTest {

    /**
     * Null in tests that never call serve; then nothing listens on the data url.
     */
    private HttpServer mServer;
    private final List<Activity> mLaunched = new ArrayList<Activity>();

    @After
    public void tearDown() {
        if (mServer != null) {
            mServer.stop(0);
        }
        // Destroying the screens stops their ad scroll before the next test.
        for (Activity activity : mLaunched) {
            // The shadow holds the ActivityController in its "controller" field; destroying
            // through it runs the destroy lifecycle.
            ReflectionHelpers.<ActivityController<?>>getField(shadowOf(activity), "controller")
                    .destroy();
        }
    }

    /** A data server on data_url's port: 19 items, an http ad image and a plain ad. */
    private void serve(String enddate) throws Exception {
        // The port comes from data_url, so the app's own requests reach this server.
        int port = URI.create(RuntimeEnvironment.getApplication().getString(R.string.data_url))
                .getPort();
        String datas = "";
        for (int i = 0; i < 19; i++) {
            datas += ",{\"img\":\"\",\"url\":\"http://s/" + i + "\",\"desc\":\"d" + i + "\"}";
        }
        // The first ad's image points back at this server's /a.png, so the app's image loader
        // fetches the PNG from here; the second ad has only an empty img.
        final byte[] json = ("{\"enddate\":\"" + enddate + "\",\"datas\":[" + datas.substring(1)
                + "],\"ads\":[{\"img\":\"http://127.0.0.1:" + port
                + "/a.png\",\"url\":\"http://ad\",\"desc\":\"ad\"},{\"img\":\"\"}]}").getBytes();
        // The app's own drawable is served as the ad image; its 64-pixel width is checked later.
        final byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_item.png"));
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", exchange -> {
            // Any path ending in .png gets the image, and every other path gets the JSON.
            byte[] body = exchange.getRequestURI().getPath().endsWith(".png") ? png : json;
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        mServer.start();
    }

    /** Launches the app; behindExpiry is the test's own call past the expiry check. */
    private Activity launch(boolean behindExpiry) throws Exception {
        // Set before Start.launch, so the value is already in place when the screen starts.
        ClientApplication.mHasShowExpiredDialog = behindExpiry;
        final Activity activity = Start.launch();
        mLaunched.add(activity);
        // Waits until the pager has an adapter, which is what Start.loaded checks.
        Start.idleUntil(() -> Start.loaded(activity));
        return activity;
    }

    private static Activity click(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        return Start.open(shadowOf(activity).getNextStartedActivity());
    }

    private static void assertWebPage(Activity web, String url, String title) {
        // WebviewActivity sets its WebView as the only content child, so child 0 is that WebView.
        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        assertEquals(title, web.getTitle());
    }

    private static ViewPager pager(Activity activity) {
        return (ViewPager) activity.findViewById(R.id.vp_pager);
    }

    private static GridView page(Activity activity, int position) {
        ViewPager pager = pager(activity);
        // instantiateItem builds the page's view; its first child is that page's GridView.
        return (GridView) ((ViewGroup) pager.getAdapter().instantiateItem(pager, position))
                .getChildAt(0);
    }

    @Test
    public void bundledGridWhenServerFails() throws Exception {
        // With no serve call the bundled data is used: one page of three items, the first titled
        // 办事指南.
        Activity activity = launch(true);
        assertEquals(1, pager(activity).getAdapter().getCount());
        GridView grid = page(activity, 0);
        assertEquals(3, grid.getAdapter().getCount());
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals("办事指南", ((TextView) ((ViewGroup) cell).getChildAt(1)).getText().toString());
    }

    @Test
    public void serverDataFillsPagesAndFlipsAds() throws Exception {
        serve("2099-12-31");
        Activity activity = launch(true);
        // 19 items give 3 pages holding 8, 8 and 3.
        assertEquals(3, pager(activity).getAdapter().getCount());
        assertEquals(8, page(activity, 1).getAdapter().getCount());
        assertEquals(3, page(activity, 2).getAdapter().getCount());
        final ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.backPicFlipper);
        // The flipper starts on ad 0; reaching child 1 shows that the ad scroll has advanced.
        Start.idleUntil(() -> flipper.getDisplayedChild() == 1);
        assertEquals(1, flipper.getDisplayedChild());
        ImageView ad = (ImageView) flipper.getChildAt(0);
        // Ad 0 now shows the PNG from the server, 64 pixels wide.
        assertEquals(64, ((BitmapDrawable) ad.getDrawable()).getBitmap().getWidth());
        // The fragment's scroll executor is read by reflection before recreate destroys that
        // fragment; it must be shut down afterwards.
        ExecutorService scroll = ReflectionHelpers.getField(((FragmentActivity) activity)
                .getSupportFragmentManager().findFragmentById(R.id.frame_container),
                "scheduledExecutorService");
        activity.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scroll.isShutdown());
    }

    @Test
    public void gridAndAdTapsOpenTheirPages() throws Exception {
        serve("2099-12-31");
        Activity activity = launch(true);
        GridView grid = page(activity, 1);
        grid.getAdapter().getView(2, null, grid).performClick();
        assertWebPage(Start.open(shadowOf(activity).getNextStartedActivity()), "http://s/10", "d10");
        ((ViewFlipper) activity.findViewById(R.id.backPicFlipper)).getChildAt(0).performClick();
        assertWebPage(Start.open(shadowOf(activity).getNextStartedActivity()), "http://ad", "ad");
    }

    @Test
    public void pageDotsFollowPager() throws Exception {
        serve("2099-12-31");
        Activity activity = launch(true);
        // With page 2 current of 3, pages 0 and 1 each draw a page circle and a stroke circle, and
        // page 2 draws one fill circle: 2·2 + 1 = 5. Index 4 is the fill circle, expected to be
        // black.
        pager(activity).setCurrentItem(2);
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 16, Bitmap.Config.ARGB_8888));
        activity.findViewById(R.id.cpi_indicator).draw(canvas);
        assertEquals(5, shadowOf(canvas).getCirclePaintHistoryCount());
        assertEquals(Color.BLACK, shadowOf(canvas).getDrawnCircle(4).paint.getColor());
    }

    private static void swipe(Activity activity, float dy) {
        // Down at y 300 and up at 300 + dy, so a positive dy is a downward swipe.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 300, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 300 + dy, 0));
    }

    @Test
    public void pullButtonAndSwipeToggleTheBar() throws Exception {
        Activity activity = launch(true);
        View bar = activity.findViewById(R.id.linear_container);
        ImageView pull = (ImageView) activity.findViewById(R.id.ibtn_pull);
        // One tap on the pull button shows the bar and switches the icon to ic_pull_down.
        pull.performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(R.drawable.ic_pull_down, shadowOf(pull.getDrawable()).getCreatedFromResId());
        // The threshold is 80dp. A move one pixel short leaves the bar as it is, one pixel over
        // downward hides it, and one pixel over upward shows it again.
        float slop = 80 * activity.getResources().getDisplayMetrics().density;
        swipe(activity, slop - 1);
        assertEquals(View.VISIBLE, bar.getVisibility());
        swipe(activity, slop + 1);
        assertEquals(View.GONE, bar.getVisibility());
        swipe(activity, -slop - 1);
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void telephoneFillsTheDialer() throws Exception {
        Activity activity = launch(true);
        activity.findViewById(R.id.ibtn_telephone).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        // ACTION_DIAL only fills the dialer with the number; it does not place the call.
        assertEquals("tel:12345", intent.getDataString());
    }

    @Test
    public void expiredServiceExitsAndLaterEnddatePasses() throws Exception {
        Activity activity = launch(false);
        // launch(false) lets the expiry check run; with no server, the expired dialog is expected.
        Start.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("你的客户端已过服务期限，暂时无法使用!",
                ((TextView) dialog.findViewById(R.id.tv_text)).getText().toString());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // Clearing the kill record between the two checks lets the OK button prove on its own that
        // it kills the process.
        ShadowProcess.clearKilledProcesses();
        dialog.findViewById(R.id.btn_ok).performClick();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        ShadowDialog.reset();
        serve("2099-12-31");
        launch(false);
        // A real sleep lets work off the main thread finish before the main looper is drained.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void backKeyConfirmsExit() throws Exception {
        Activity activity = launch(true);
        // Back only asks; the process is killed only after the dialog's OK.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void mapAndAboutButtonsOpenTheirScreens() throws Exception {
        Activity activity = launch(true);
        assertWebPage(click(activity, R.id.ibtn_map), activity.getString(R.string.map_url), "地图");
        Activity about = click(activity, R.id.ibtn_about);
        assertEquals("gszz 1.0", ((TextView) ((ViewGroup) about.findViewById(
                android.R.id.content)).getChildAt(0)).getText().toString());
    }

    @Test
    public void recommendSendsTheSms() throws Exception {
        // The shadow is taken from the same default-subscription SmsManager the activity uses.
        Activity sms = click(launch(true), R.id.ibtn_recommend);
        ShadowSmsManager manager = shadowOf(SmsManager.getSmsManagerForSubscriptionId(
                SmsManager.getDefaultSmsSubscriptionId()));
        sms.findViewById(R.id.btn_send).performClick();
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
        assertNull(manager.getLastSentMultipartTextMessageParams());
        ((TextView) sms.findViewById(R.id.et_number)).setText("13800000000");
        sms.findViewById(R.id.btn_send).performClick();
        ShadowSmsManager.TextMultipartParams sent = manager.getLastSentMultipartTextMessageParams();
        assertEquals("13800000000", sent.getDestinationAddress());
        // Nothing was typed into the message field, so its initial text must be sms_text, and the
        // parts joined back together must equal it.
        assertEquals(sms.getString(R.string.sms_text), String.join("", sent.getParts()));
        assertTrue(sms.isFinishing());
    }

    @Test
    public void qrCodeInPreviewOpensItsUrl() throws Exception {
        Activity capture = click(launch(true), R.id.ibtn_qr);
        SurfaceView surface = (SurfaceView) ((ViewGroup) capture.findViewById(
                android.R.id.content)).getChildAt(0);
        SurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        Camera camera = ReflectionHelpers.getField(capture, "mCamera");
        // A 640×480 NV21-sized buffer: a 640·480 luminance plane plus half that again for chroma,
        // 460800 bytes. It starts all white, which holds no code.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        shadowOf(camera).invokePreviewCallback(frame);
        assertNull(shadowOf(capture).getNextStartedActivity());
        BitMatrix code = new QRCodeWriter().encode("http://qr/", BarcodeFormat.QR_CODE, 400, 400);
        for (int i = 0; i < 400 * 400; i++) {
            // Writes the 400×400 code into the luminance plane at row offset 40 and column offset
            // 120: module (x, y) goes to byte (y + 40)·640 + x + 120, black when set and white
            // otherwise.
            frame[(i / 400 + 40) * 640 + i % 400 + 120] = code.get(i % 400, i / 400) ? 0 : (byte) 255;
        }
        shadowOf(camera).invokePreviewCallback(frame);
        assertWebPage(Start.open(shadowOf(capture).getNextStartedActivity()), "http://qr/", "http://qr/");
        // Decoding releases the camera and finishes the capture screen.
        assertTrue(shadowOf(camera).isReleased());
        assertTrue(capture.isFinishing());
    }
}

/*
 * Unit tests for MainActivity that check its start-up layout, how values passed through the page
 * bridge drive the media player, and which scripts reach the page. Each test gets a freshly set-up
 * activity from start, and every player prepares 100 ms after its data source is set. The send and
 * play helpers pass a value to the bridge, idle the main looper, and read the last script the
 * activity evaluated on the WebView. Lifecycle tests drive the ActivityController in the real
 * callback order: pause before stop, and restart before resume.
 */
package ru.zalvino.next;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebViewClient;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String URL = "http://127.0.0.1:8000/a.mp4";

    ActivityController<MainActivity> controller;
    MainActivity activity;
    ShadowWebView web;
    MainActivity.MyJavaScriptInterface page;

    @Before
    public void start() {
        // Duration 5000 ms with a 100 ms preparation delay; play idles exactly 100 ms so that
        // preparation completes and playback starts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(5000, 100));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = shadowOf(activity.webview);
        page = (MainActivity.MyJavaScriptInterface) web.getJavascriptInterface("AndroidFunction");
    }

    /** Passes the value as the page does and runs what is due on the main looper. */
    String send(String value) {
        page.getName(value);
        ShadowLooper.idleMainLooper();
        // The result is the last script evaluated so far, not only one from this call; a null
        // result shows nothing has been evaluated since the activity started.
        return web.getLastEvaluatedJavascript();
    }

    MediaPlayer play(String url) {
        // Sending an address makes the activity evaluate ops(11) at once, while the player is
        // still preparing and not yet playing.
        assertEquals("javascript:ops(11)", send(url));
        assertFalse(activity.mediaPlayer.isPlaying());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(activity.mediaPlayer.isPlaying());
        // Once preparation finishes, playback starts and the page gets ops(7).
        assertEquals("javascript:ops(7)", web.getLastEvaluatedJavascript());
        return activity.mediaPlayer;
    }

    @Test
    public void startsFullscreenWithThePageAndTheBridge() {
        assertNotNull(activity.tvView);
        assertEquals("file:///android_asset/index.html", web.getLastLoadedUrl());
        assertNotNull(page);
        int flags = activity.getWindow().getAttributes().flags;
        assertNotEquals(0, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertNotEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        for (View view : new View[] {activity.webview, activity.surfaceView}) {
            // The WebView and the SurfaceView are both sized to a fixed 1920x1080.
            assertEquals(1920, view.getLayoutParams().width);
            assertEquals(1080, view.getLayoutParams().height);
        }
    }

    @Test
    public void anAddressPlaysAndReplacesThePlayerAndOtherValuesStartNothing() {
        // An rtsp address evaluates no script and creates no player.
        assertNull(send("rtsp://127.0.0.1/a"));
        assertNull(activity.mediaPlayer);

        MediaPlayer first = play(URL);
        MediaPlayer second = play("https://127.0.0.1/b.mp4");
        assertNotSame(first, second);
        // Playing a second address creates a new player and releases the first, which leaves it in
        // the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
    }

    @Test
    public void controlsPauseToggleResumeStopAndReload() {
        // Control codes sent before any player exists evaluate nothing.
        for (String code : new String[] {"4", "2", "3", "1"}) {
            assertNull(send(code));
        }
        assertNull(activity.mediaPlayer);

        MediaPlayer player = play(URL);
        // Code 4 pauses, code 2 toggles between playing and paused, and code 3 resumes and answers
        // with ops(2).
        send("4");
        assertFalse(player.isPlaying());
        send("2");
        assertTrue(player.isPlaying());
        send("2");
        assertFalse(player.isPlaying());
        assertEquals("javascript:ops(2)", send("3"));
        assertTrue(player.isPlaying());
        // This value is passed without idling the looper; send("1") then runs whatever it posted,
        // stops playback, answers ops(1), and releases the player.
        page.getName("3");
        assertEquals("javascript:ops(1)", send("1"));
        assertNull(activity.mediaPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        // Code 5 creates a new player for the last address, which starts playing after the 100 ms
        // preparation delay.
        send("5");
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(activity.mediaPlayer.isPlaying());
        assertEquals(DataSource.toDataSource(URL), shadowOf(activity.mediaPlayer).getDataSource());
    }

    @Test
    public void exitKillsTheProcess() {
        // Code 100 kills the app's own process.
        send("100");
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void playerEventsReachThePage() {
        MediaPlayer player = play(URL);
        assertNull(shadowOf(player).getOnCompletionListener());
        // A rendering-start info event reaches the page as ops(3), and completion reaches it as
        // ops(5).
        shadowOf(player).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        ShadowLooper.idleMainLooper();
        assertEquals("javascript:ops(3)", web.getLastEvaluatedJavascript());
        shadowOf(player).invokeCompletionListener();
        ShadowLooper.idleMainLooper();
        assertEquals("javascript:ops(5)", web.getLastEvaluatedJavascript());

        // Code 3 first restarts playback after completion; the buffering listener is then read
        // from the framework field because the shadow does not expose it, and an update of 50
        // percent reaches the page as ops(8).
        send("3");
        MediaPlayer.OnBufferingUpdateListener buffering =
                ReflectionHelpers.getField(player, "mOnBufferingUpdateListener");
        buffering.onBufferingUpdate(player, 50);
        ShadowLooper.idleMainLooper();
        assertEquals("javascript:ops(8)", web.getLastEvaluatedJavascript());
    }

    void pressBack() {
        // Both the down and the up event are dispatched, so the test works whichever of the two
        // the activity handles.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void backGoesToThePageWithHistoryAndElseFinishes() {
        // When the WebView has history, Back is passed to the page as ops(12) and the activity
        // stays; without history it finishes.
        web.setCanGoBack(true);
        pressBack();
        assertEquals("javascript:ops(12)", web.getLastEvaluatedJavascript());
        assertFalse(activity.isFinishing());

        web.setCanGoBack(false);
        pressBack();
        assertTrue(activity.isFinishing());
    }

    void hide() {
        controller.pause().stop();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void hidingPausesAndShowingResumes() {
        // A hide and show cycle with no player evaluates no script and creates no player.
        controller.pause().stop().restart().resume();
        ShadowLooper.idleMainLooper();
        assertNull(web.getLastEvaluatedJavascript());
        assertNull(activity.mediaPlayer);

        MediaPlayer player = play(URL);
        // Stopping pauses the player, and showing the activity again resumes it with ops(2).
        hide();
        assertFalse(player.isPlaying());
        controller.restart().resume();
        ShadowLooper.idleMainLooper();
        assertTrue(player.isPlaying());
        assertEquals("javascript:ops(2)", web.getLastEvaluatedJavascript());

        Configuration config = activity.getResources().getConfiguration();
        int created = config.orientation;
        // With the current orientation changed away from the one at creation, stopping leaves the
        // player playing.
        config.orientation = created == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        hide();
        assertTrue(player.isPlaying());

        // Once the orientation is back to the one at creation, stopping pauses the player again.
        config.orientation = created;
        controller.restart().resume();
        hide();
        assertFalse(player.isPlaying());
    }

    @Test
    public void leavingWithBackDoesNotPause() {
        MediaPlayer player = play(URL);
        // After Back has finished the activity, stopping does not pause the player; destroying the
        // activity then releases it.
        pressBack();
        hide();
        assertTrue(player.isPlaying());
        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void linksOutsideTheAssetsGoToAnotherActivity() {
        WebViewClient client = web.getWebViewClient();
        // Asset URLs load inside the WebView, while any other URL is sent to another activity as
        // an ACTION_VIEW intent carrying that URL.
        assertFalse(client.shouldOverrideUrlLoading(activity.webview, "file:///android_asset/index.html"));
        assertTrue(client.shouldOverrideUrlLoading(activity.webview, "https://127.0.0.1/page"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://127.0.0.1/page", intent.getDataString());

        // Once activity resolution is checked and no activity can handle the intent, the link is
        // still intercepted, but no activity is recorded as started.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(activity.webview, "https://127.0.0.1/page"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}

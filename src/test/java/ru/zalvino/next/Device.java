/*
 * Drives MainActivity through the launcher start and then through a scripted sequence of page
 * values, key presses and visibility changes, printing after each step. A media info provider
 * makes every player prepare after a delay and report video rendering start shortly after playback
 * begins. The activity's WebView shadow gives both the "AndroidFunction" bridge that values are
 * passed to and the scripts the app evaluates on the page. Each step is followed by
 * runAboutASecond, which moves the main looper's clock forward so prepare delays and player events
 * fire before the state is printed.
 */
package ru.zalvino.next;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Process;
import android.os.SystemClock;
import android.view.KeyEvent;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start of the app on its stand-in device, Robolectric; not a test, and surefire's default
 * patterns leave it out. Run as: mvn -q test -Dtest=Device -Dpage="http://host/a.mp4,4,3,1,back,100"
 * It starts MainActivity as a launcher would, plays the media stack's part (every data source lasts
 * a few seconds, is prepared after a short delay and reports video rendering start) and the page's
 * part: each value of -Dpage goes to AndroidFunction.getName as the page's buttons pass it; "back"
 * presses and releases Back, "hide" and "show" stop and restart the activity. After each value it
 * runs the main looper about a second and prints what reached the page and the app's state.
 */
@RunWith(RobolectricTestRunner.class)
public class Device {

    @Test
    public void run() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // The duration is 5000 ms and the preparation delay is 300 ms, so a player whose
            // preparation starts in one step is prepared within that step's second.
            MediaInfo info = new MediaInfo(5000, 300);
            // This fires 10 ms into playback; clearing the handler's pending media events first
            // drops the duplicate first playback event.
            info.scheduleEventAtOffset(10, (player, shadow) -> {
                // Robolectric posts the first playback event twice when start() is called in onPrepared.
                shadow.getHandler().removeMessages(ShadowMediaPlayer.MEDIA_EVENT);
                shadow.invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            });
            return info;
        });
        // setup() takes the activity through create, start, resume and visible, as a launcher
        // start would, so the WebView and its bridge exist before any value is sent.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowWebView web = shadowOf(activity.webview);
        MainActivity.MyJavaScriptInterface page =
                (MainActivity.MyJavaScriptInterface) web.getJavascriptInterface("AndroidFunction");
        System.out.println("page loaded: " + web.getLastLoadedUrl());
        // With no -Dpage property, split yields one empty value, so the loop still runs once and
        // passes the empty string to getName.
        for (String value : System.getProperty("page", "").split(",")) {
            if (value.equals("back")) {
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            } else if (value.equals("hide")) {
                // Pause must come before stop to match the real lifecycle order; stopping a
                // resumed activity directly would skip onPause.
                controller.pause().stop();
            } else if (value.equals("show")) {
                // restart() runs onRestart and onStart, and resume() then brings the activity back
                // to the foreground.
                controller.restart().resume();
            } else {
                page.getName(value);
            }
            System.out.println("> " + value);
            runAboutASecond(web);
            System.out.println("  playing: " + (activity.mediaPlayer != null && activity.mediaPlayer.isPlaying())
                    + ", finishing: " + activity.isFinishing()
                    + ", process killed: " + ShadowProcess.wasKilled(Process.myPid()));
        }
    }

    /** Runs the main looper's tasks one by one for about a second, printing each script evaluated on the page. */
    private static void runAboutASecond(ShadowWebView web) {
        ShadowLooper looper = ShadowLooper.shadowMainLooper();
        long end = SystemClock.uptimeMillis() + 1000;
        // && binds tighter than ||, so a task runs when one is due now, or when a task is
        // scheduled and due by the deadline; a zero next time means nothing is scheduled.
        while (!looper.isIdle() || !looper.getNextScheduledTaskTime().isZero()
                && looper.getNextScheduledTaskTime().toMillis() <= end) {
            // Running one task moves the clock to that task's due time, so a prepare posted 300 ms
            // ahead runs at about now+300 and its follow-up events can still fit before the
            // deadline.
            looper.runOneTask();
            if (web.getLastEvaluatedJavascript() != null) {
                System.out.println("  page: " + web.getLastEvaluatedJavascript());
                // Clearing the shadow's field means the same script is not printed again after
                // later tasks that evaluate nothing.
                ReflectionHelpers.setField(web, "lastEvaluatedJavascript", null);
            }
        }
        // Only tasks due by the deadline were run, so this amount is never negative; the clock
        // ends a full second past the start whether or not any tasks ran.
        looper.idleFor(end - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
    }
}

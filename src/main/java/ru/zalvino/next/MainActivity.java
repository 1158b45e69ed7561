/*
 * An Android activity that shows a bundled HTML page in a WebView above a SurfaceView and plays
 * network video streams with MediaPlayer when that page asks. The page calls getName on the
 * AndroidFunction bridge with either a stream URL or a command string. A URL goes through setName,
 * which records it and has Pusk build a fresh player and prepare it asynchronously. Player events
 * and the activity's lifecycle are reported back to the page by posting evaluateJavascript calls
 * to ops, with numeric codes, onto the WebView's thread. The mediaPlayer field is reached from the
 * bridge thread, player callbacks and the UI thread, so Stop, Pauza, StartPauza, Start, Pusk and
 * releaseMP all synchronize on the activity.
 */
package ru.zalvino.next;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity  extends Activity  implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnInfoListener {


    ToggleButton enableMediaController;
    WebView webview;
    SurfaceView surfaceView;
    MediaPlayer mediaPlayer;
    TextView tvView;
    CheckBox chbLoop;
    final String LOG_TAG = "myLogs";
    /**
     * Stays "undefined" until a stream URL arrives. AppHideHandler and AppShowHandler test it so
     * they skip player calls before any stream was chosen.
     */
    String name = "undefined";
    Timer timer;
    TimerTask mTimerTask;
    /**
     * Orientation when the activity was created. onPause compares against it to tell a rotation
     * from the app being hidden.
     */
    private int oldOrientation;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        oldOrientation = getResources().getConfiguration().orientation;


        // Keeps the display awake and hides the status bar for the length of playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.main);

        // configure the webview
        webview = findViewById(R.id.webView);
        tvView = findViewById(R.id.tvView);
        surfaceView = findViewById(R.id.surfaceView1);

        // A transparent background lets views beneath the page show through wherever the page
        // paints nothing.
        webview.setBackgroundColor(Color.TRANSPARENT);
        webview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebViewClient(new HelloWebViewClient());
        webview.loadUrl("file:///android_asset/index.html");
        webview.addJavascriptInterface(new MyJavaScriptInterface(this), "AndroidFunction");
        webview.getSettings().setDomStorageEnabled(true);
        webview.getSettings().setDatabaseEnabled(true);

        ViewGroup.LayoutParams webviewParams = webview.getLayoutParams();
        // Both views get a fixed 1920x1080 pixel size, whatever the screen's real size is.
        webviewParams.height = 1080;
        webviewParams.width = 1920;
        webview.setLayoutParams(webviewParams);

        ViewGroup.LayoutParams surfaceParams = surfaceView.getLayoutParams();
        surfaceParams.height = 1080;
        surfaceParams.width = 1920;
        surfaceView.setLayoutParams(surfaceParams);
        // A wide viewport together with overview mode scales the page so that its full width fits
        // the view.
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.setWebChromeClient(new WebChromeClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (Uri.parse(url).getHost().endsWith("yourwebsite.com")) {
                    // This is your website, so do not override; let your WebView load the page

                    return false;
                }

                // Otherwise, the link is not for your website, so launch another Activity that handles URLs
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                view.getContext().startActivity(intent);
                return true;
            }
        });
    }

    /**
     * Runs on the JavaScript bridge thread, so the ops(11) notice is posted to the WebView's
     * thread and may run after Pusk has already started preparing. Returns the same URL it was
     * given.
     */
    public String setName(final String video){
        webview.post(new Runnable() {

            @Override
            public void run() {
                webview.evaluateJavascript("javascript:ops(11)", null );
            }
        });
        name = video;

        Pusk();

        return name;
    }

    /**
     * Keeps bundled asset pages inside the WebView and hands any other URL to the system as
     * ACTION_VIEW. When no app can open it, the link is only logged, and returning true still
     * stops the WebView from loading it.
     */
    private class HelloWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url != null && url.startsWith("file:///android_asset/")) {
                return false;
            }
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                view.getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.d(LOG_TAG, "no activity for " + url);
            }
            return true;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When the page has history, Back is consumed and passed to the page as ops(12) instead of
        // navigating. With no history, the default key handling applies.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
            webview.post(new Runnable() {
                @Override
                public void run() {
                    webview.evaluateJavascript("javascript:ops(12)", null);
                }
            });

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public class MyJavaScriptInterface {

        Context mContext;

        /** Instantiate the interface and set the context */
        MyJavaScriptInterface(Context c) {
            mContext = c;
        }

        public MyJavaScriptInterface() {
        }


        @JavascriptInterface
        public String getName(String video) {
            if (video.indexOf("http://") == 0 || video.indexOf("https://") == 0) {
                setName(video);
            }
            if (video.indexOf("100")==0){
                // Ends the app's own process at once, so an input such as "100" never reaches the
                // "1" branch below.
                android.os.Process.killProcess(android.os.Process.myPid());

            }
            if (video.indexOf("4")==0){
                Pauza();
            }
            if (video.indexOf("1")==0){
                Stop();
            }
            if (video.indexOf("2")==0){
                StartPauza();
            }
            if (video.indexOf("3")==0){
                Start();
            }
            if (video.indexOf("5")==0){
                Pusk();
            }
            if (video.indexOf("6")==0){
            }

            return video;
        }

    }
 /**
  * Does nothing, and sends no ops(1), when there is no player. Otherwise the player is stopped and
  * released, and the page is told through ops(1).
  */
 private synchronized void Stop(){
    if (mediaPlayer != null) {
        mediaPlayer.stop();
        surfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);
        surfaceView.getHolder().setFormat(PixelFormat.OPAQUE);
        releaseMP();
        webview.post(new Runnable() {
            @Override
            public void run() {
                webview.evaluateJavascript("javascript:ops(1)", null);
            }
        });
    }

}

    private synchronized void Pauza(){
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }

    }

    private synchronized void StartPauza(){
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            } else {
                mediaPlayer.start();
            }
            // From now on, each buffering update from this player posts ops(8) to the page.
            mediaPlayer.setOnBufferingUpdateListener(this);
        }
    }

    /**
     * Resumes only a player that exists and is paused. It then reports ops(2) and hands the
     * surface to the player again on the UI thread.
     */
    private synchronized void Start(){
        if (mediaPlayer != null) {

            if(!mediaPlayer.isPlaying()) {
                mediaPlayer.start();
            }

            mediaPlayer.setOnBufferingUpdateListener(this);
            webview.post(new Runnable() {
                @Override
                public void run() {
                    webview.evaluateJavascript("javascript:ops(2)", null);
                    // Runs on the UI thread after the page has been told playback resumed; the
                    // player may have been stopped and released since this was posted.
                    synchronized (MainActivity.this) {
                        if (mediaPlayer != null) {
                            mediaPlayer.setDisplay(surfaceView.getHolder());
                        }
                    }
                }
            });

        }
    }

    /**
     * Replaces any current player with a new one for the URL held in name. Sent as command "5"
     * before any URL, it uses the "undefined" placeholder as the source. prepareAsync returns
     * straight away, and playback begins in onPrepared. The completion listener is attached later,
     * in onInfo.
     */
    private synchronized void Pusk (){
        releaseMP();
        try {

            Log.d(LOG_TAG, "start Stream");
            mediaPlayer = new MediaPlayer();
            mediaPlayer.reset();
            mediaPlayer.setDataSource(name);
            mediaPlayer.setDisplay(surfaceView.getHolder());
            Log.d(LOG_TAG, "prepareAsync");
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // A failed setDataSource leaves a player that was never prepared. Stop releases it and
            // tells the page through ops(1).
            e.printStackTrace();
            Stop();
        }
        if (mediaPlayer==null){

        }
    }

    private synchronized void releaseMP() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
                // Clearing the field makes later commands see no player. If release throws, the
                // old reference is kept.
                mediaPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d(LOG_TAG, "onPrepared");
        // Playback starts as soon as preparation finishes, and the page hears of it through
        // ops(7).
        mp.start();
        webview.post(new Runnable() {
            @Override
            public void run() {
                webview.evaluateJavascript("javascript:ops(7)", null);
            }
        });
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp,int percent) {
        webview.post(new Runnable() {
            @Override
            public void run() {
                webview.evaluateJavascript("javascript:ops(8)", null);
            }
        });

    }

    @Override
    public void onCompletion(MediaPlayer mp){
        Log.d(LOG_TAG, "onCompletion");
        webview.post(new Runnable() {
            @Override
            public void run() {
                // End of the stream is reported to the page as ops(5).
                webview.evaluateJavascript("javascript:ops(5)", null);
            }
        });

    }

    @Override
    protected void onPause(){
        super.onPause();
        Configuration newConfig = getResources().getConfiguration();

        final int newOrientation = newConfig.orientation;

        // A changed orientation here means a rotation is under way. Clearing the flag stops onStop
        // from pausing the stream.
        if (newOrientation != oldOrientation) {
            pauseOnStop = false;


        }
    }

    /**
     * Set back to true on every onStart. Rotation and Back clear it, so only a real move to the
     * background pauses playback.
     */
    protected boolean pauseOnStop = true;

    @Override
    protected void onStart() {
        super.onStart();
        pauseOnStop = true;
        // Resumes the stream whenever the activity becomes visible. Before any URL was given,
        // nothing happens.
        AppShowHandler();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (pauseOnStop) {
            AppHideHandler();
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving with Back skips the pause in onStop, and onDestroy releases the player instead.
        pauseOnStop = false;
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving with Back or a rotation recreating the activity must not leave the player playing.
        releaseMP();
    }


    public void AppHideHandler(){
        if(name!="undefined") {
            Pauza();
        }
        // treatment when app hides
    }

    public void AppShowHandler(){
        if(name!="undefined") {
            Start();
        }
        // treatment when app becomes visible again
    }

    @Override
    public boolean onInfo(MediaPlayer mp,int what,int extra){
        // The completion listener is attached only once video has started rendering.
        if(what==MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START ){
            // For example, MEDIA_INFO_VIDEO_RENDERING_START arrives with what equal to 3. That
            // attaches the completion listener and posts ops(3).
            mediaPlayer.setOnCompletionListener(this);
        }

        webview.post(new Runnable() {
            @Override
            public void run() {
                // Every info code is passed through unchanged as the argument to ops.
                webview.evaluateJavascript("javascript:ops("+what+")", null);
            }
        });
        // Returning false tells MediaPlayer that the info event was not handled.
        return false;
    }
}

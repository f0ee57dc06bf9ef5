/*
 * Plays one video url in a floating system-alert window above other apps: a black FrameLayout
 * holding a SurfaceView and a faint close button, moved by dragging. Playback follows
 * MediaPlayer's state order. show adds the window and sets the data source, surfaceCreated
 * attaches the display and calls prepareAsync, and onPrepared fits the video to the window, seeks
 * and starts. hide and completion stop, reset and remove the window while keeping savedPosition
 * for the next show. setParams must come before show, because show and onPrepared read params.
 */
package cn.elvovik.app.apicloud.floatvideo;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import java.io.IOException;

public class FloatVideoPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback {
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private VideoWindowParams params;
    private Context context;
    private MediaPlayer mediaPlayer;

    private SurfaceView surfaceView;
    private FrameLayout container;

    /**
     * True from show's addView until hide's removeViewImmediate; it keeps the container from being
     * added twice or removed when not added.
     */
    private boolean attached = false;
    /**
     * Milliseconds to resume from. It survives hide, so the next start seeks here.
     */
    private int savedPosition = 0;
    /**
     * Last applied clickBack value, so the surface's click listener is swapped only when the flag
     * changes.
     */
    private boolean clickEnabled = false;
    /**
     * Tapping the video, when clickBack is on, starts this app's launch activity.
     */
    private View.OnClickListener launchClickListener;

    FloatVideoPlayer(Context context) {
        this.context = context;
        surfaceView = new SurfaceView(this.context);
        launchClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PackageManager packageManager = context.getPackageManager();
                Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
                context.startActivity(intent);
            }
        };
        initWindow();
    }

    private void initWindow() {
        // The application context's window manager keeps the window independent of any activity.
        windowManager = (WindowManager) this.context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        // The window draws over other apps. NOT_FOCUSABLE and NOT_TOUCH_MODAL let key input and
        // touches outside the window reach what lies beneath. The 320 x 300 pixel size holds only
        // until setParams.
        layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.width = 320;
        layoutParams.height = 300;
        initViews();
    }

    private void initViews() {
        SurfaceHolder holder = surfaceView.getHolder();
        holder.addCallback(this);
        // Push-buffer type is what older Android versions need for video surfaces; newer versions
        // set it themselves.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        container = new FrameLayout(context);
        container.setBackgroundColor(Color.BLACK);
        container.addView(surfaceView);

        // 添加一个关闭按钮
        Button button = new Button(context);
        button.setText("X");
        button.setTextColor(Color.argb(50, 255, 255, 255));
        // The close button is 100 x 120 px, pinned top right, and its negative margins push it
        // partly past the container edge.
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(100, 120, Gravity.RIGHT | Gravity.TOP);
        frameLayoutParams.setMargins(0, -20, -12, 0);
        button.setLayoutParams(frameLayoutParams);
        button.setBackgroundColor(Color.argb(30, 0, 0, 0));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        container.addView(button);
        // dragging the container moves the floating window
        container.setOnTouchListener(new View.OnTouchListener() {
            int downRawX, downRawY, startX, startY;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Records the finger's raw screen position and the window origin at press.
                        // Each move sets the origin to that start plus the finger delta: press at
                        // (500, 800) with the window at (40, 60), move to (530, 780), and the
                        // window goes to (70, 40).
                        downRawX = (int) event.getRawX();
                        downRawY = (int) event.getRawY();
                        startX = layoutParams.x;
                        startY = layoutParams.y;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int dx = ((int) event.getRawX()) - downRawX;
                        int dy = ((int) event.getRawY()) - downRawY;
                        layoutParams.x = startX + dx;
                        layoutParams.y = startY + dy;
                        windowManager.updateViewLayout(container, layoutParams);
                        break;
                    default:
                        break;
                }
                // Returning false lets the container's own touch handling run after this listener.
                return false;
            }
        });
    }

    /**
     * Does nothing while already attached. A failing setDataSource only reaches exit, which logs,
     * and attached is still set to true.
     */
    public void show() {
        if (!attached) {
            windowManager.addView(container, layoutParams);
            try {
                // This only sets the source. prepare happens in surfaceCreated once the added view
                // gets its surface, and start in onPrepared.
                mediaPlayer.setDataSource(params.getUrl());
            } catch (IllegalArgumentException e) {
                Log.v("Float_Video", e.getMessage());
                exit();
            } catch (IllegalStateException e) {
                Log.v("Float_Video", e.getMessage());
                exit();
            } catch (IOException e) {
                Log.v("Float_Video", e.getMessage());
                exit();
            }
            attached = true;
        }
    }

    /**
     * A given position becomes savedPosition and is applied at once if playing; a null position
     * sets savedPosition to 0. previous is non-null whenever attached, since show needs params
     * first.
     */
    public void setParams(VideoWindowParams params) {
        VideoWindowParams previous = this.params;
        this.params = params;
        layoutParams.x = params.getLeft();
        layoutParams.y = params.getTop();
        layoutParams.width = params.getWidth();
        layoutParams.height = params.getHeight();
        if (params.getCurrentPosition() != null) {
            savedPosition = params.getCurrentPosition();
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.seekTo(savedPosition);
            }
        } else {
            savedPosition = 0;
        }
        // While attached, the window is moved and resized in place, and a new url replaces the
        // playing one: reset returns the player to idle so the source can be set. Errors from
        // setting the source again are only logged.
        if (attached) {
            windowManager.updateViewLayout(container, layoutParams);
            try {
                if (!params.getUrl().equals(previous.getUrl())) {
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(params.getUrl());
                    mediaPlayer.setDisplay(surfaceView.getHolder());
                    mediaPlayer.prepareAsync();
                }
            } catch (Exception e) {
                Log.i("Float_Video", "setWinAttr:" + e.getMessage());
            }
        }
        // clickBack变化了
        if (clickEnabled != params.isClickBack()) {
            surfaceView.setOnClickListener(params.isClickBack() ? launchClickListener : null);
        }
        // Recorded after the comparison above so the listener is only replaced on a real change.
        clickEnabled = params.isClickBack();
    }

    /**
     * Records the position only while playing. stop then reset returns the player to idle, so the
     * next show can set the data source again.
     */
    public void hide() {
        if (attached) {
            if (mediaPlayer.isPlaying()) {
                savedPosition = mediaPlayer.getCurrentPosition();
            }
            mediaPlayer.stop();
            mediaPlayer.reset();
            // Removing the view destroys its surface; a later show gets a new one, and
            // surfaceCreated prepares again.
            windowManager.removeViewImmediate(container);
            attached = false;
        }
    }

    /**
     * Only logs; no player or window cleanup happens here.
     */
    public void exit() {
        Log.e("Float_Video", "退出");
    }

    public int getCurrentPosition() {
        if (attached && mediaPlayer.isPlaying()) {
            return mediaPlayer.getCurrentPosition();
        }
        return savedPosition;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Cleared first so the next show starts from the beginning. hide then leaves it at 0
        // because the player is no longer playing.
        savedPosition = 0;
        hide();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.e("Float_Video", "onError");
        // Returning false makes MediaPlayer call onCompletion next, which hides the window.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Shrinks the video to fit the window, keeping its aspect ratio, and never enlarges it.
        // For a 1280 x 720 video in an 880 x 825 window, wRatio is about 1.4545 and hRatio about
        // 0.8727, so both sides are divided by wRatio, giving about 880 x 495.
        int maxWidth = params.getWidth();
        int maxHeight = params.getHeight();
        int width = mediaPlayer.getVideoWidth();
        int height = mediaPlayer.getVideoHeight();

        if  (width > maxWidth || height > maxHeight) {
            float hRatio = height / (float) maxHeight;
            float wRatio = width / (float)maxWidth;

            if (hRatio > 1 || wRatio > 1) {
                float ratio;
                int newWidth, newHeight;
                if (hRatio > wRatio) {
                    //以高为基数，对照区域，等比缩放
                    ratio = hRatio;
                    newHeight = (int) Math.ceil(height / ratio);
                    newWidth = (int) Math.ceil(width / ratio);
                } else {
                    // 以宽为基数，对照区域，等比缩放
                    ratio = wRatio;
                    newHeight = (int) Math.ceil(height / ratio);
                    newWidth = (int) Math.ceil(width / ratio);
                }
                width = newWidth;
                height = newHeight;
            }
        }
        // The surface is centered in the black container, so unused window area shows as bars.
        surfaceView.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
        Log.i("Float_Video", "onPrepared");
        // Seeking before start resumes from savedPosition.
        mediaPlayer.seekTo(savedPosition);
        mediaPlayer.start();
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        Log.i("Float_Video", "onSeekComplete");
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        Log.i("Float_Video", "onVideoSizeChanged");
    }

    // MARK SurfaceHolder.Callback Interface
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        Log.e("Float_Video", "surfaceChanged");
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Log.e("Float_Video", "surfaceCreated");
        // A surface exists only after show has added the view, so the display is attached and
        // preparation starts here. This happens again after every show.
        mediaPlayer.setDisplay(surfaceHolder);
        try {
            // prepareAsync returns at once, so a network stream does not block this thread.
            // onPrepared starts playback.
            mediaPlayer.prepareAsync();
        } catch (IllegalStateException e) {
            exit();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Log.e("Float_Video", "surfaceDestroyed");
    }
}

package cn.elvovik.app.apicloud.floatvideo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.UZWidgetInfo;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * The example engine run: does what the engine that loads the module does, and the parts of
 * Android that Robolectric leaves to its caller, for a script of calls and events, one a line:
 * <pre>mvn -q test -Dtest=FloatVideoExample -Dscript=example/calls.txt</pre>
 */
@RunWith(RobolectricTestRunner.class)
public class FloatVideoExample {

    /** The media decoder: reports the size given by the last {@code video} line. */
    @Implements(MediaPlayer.class)
    public static class ShadowDecoder extends ShadowMediaPlayer {
        static int videoWidth;
        static int videoHeight;
        static int duration;

        @Implementation
        protected int getVideoWidth() {
            return videoWidth;
        }

        @Implementation
        protected int getVideoHeight() {
            return videoHeight;
        }
    }

    Activity activity;
    Object module;
    private Object reply;
    private boolean surfaceCreated;

    /** Builds the page over the widget folder and loads the module named in module.json. */
    public void start(File widgetFolder) throws Exception {
        // A real player refuses calls in the wrong state (setDataSource while playing) instead of
        // silently changing state.
        System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "EMULATE");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Android would create the service and hand its binder to every bindService.
        FloatVideoService service = Robolectric.buildService(FloatVideoService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, FloatVideoService.class), service.onBind(new Intent().putExtras(new Bundle())));
        // The app that loads the module has a launcher activity.
        ComponentName launcher = new ComponentName(activity, Activity.class);
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, filter);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(ShadowDecoder.duration, 0));
        video(1280, 720, 60000);

        JSONObject declaration = new JSONObject(new String(Files.readAllBytes(Paths.get("module.json")), "UTF-8"));
        UZWebView page = new UZWebView(activity, new UZWidgetInfo(widgetFolder.getPath(), activity.getFilesDir().getPath()));
        module = Class.forName(declaration.getString("class")).getConstructor(UZWebView.class).newInstance(page);
    }

    /**
     * Calls {@code jsmethod_<name>} (a name ending in Sync: {@code jsmethod_<name>_sync}) as script
     * does, and returns the last reply to it: a callback's JSONObject or a sync call's value.
     */
    public Object call(String name, String arguments) throws Exception {
        reply = null;
        UZModuleContext context = new UZModuleContext(new JSONObject(arguments == null ? "{}" : arguments),
                (result, delete) -> reply = result);
        String method = "jsmethod_" + (name.endsWith("Sync") ? name.substring(0, name.length() - 4) + "_sync" : name);
        Object result = module.getClass().getMethod(method, UZModuleContext.class).invoke(module, context);
        if (result != null) {
            reply = ((ModuleResult) result).getValue();
        }
        idle(0);
        return reply;
    }

    /** What the decoder reports for the next source: its size and length. */
    public void video(int width, int height, int duration) {
        ShadowDecoder.videoWidth = width;
        ShadowDecoder.videoHeight = height;
        ShadowDecoder.duration = duration;
    }

    /** Lets time pass; a newly added overlay gets its surface, as a real window would. */
    public void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        View overlay = overlay();
        if (overlay != null && !surfaceCreated) {
            SurfaceView surfaceView = find(SurfaceView.class);
            SurfaceHolder holder = surfaceView.getHolder();
            for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(holder);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        surfaceCreated = overlay != null;
    }

    /** The overlay window's view, or null while none is shown. */
    public View overlay() {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Activity.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
        for (View view : views) {
            if (view != activity.getWindow().getDecorView()) {
                return view;
            }
        }
        return null;
    }

    /** The overlay window's attributes as the window holds them. */
    public WindowManager.LayoutParams window() {
        return ReflectionHelpers.getField(overlay().getViewRootImpl(), "mWindowAttributes");
    }

    public <T extends View> T find(Class<T> type) {
        ViewGroup overlay = (ViewGroup) overlay();
        for (int i = 0; i < overlay.getChildCount(); i++) {
            if (type.isInstance(overlay.getChildAt(i))) {
                return type.cast(overlay.getChildAt(i));
            }
        }
        return null;
    }

    /** A finger goes down on the overlay and moves by dx, dy. */
    public void drag(int dx, int dy) {
        View overlay = overlay();
        long now = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 5 + dx, 5 + dy, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5 + dx, 5 + dy, 0));
        idle(0);
    }

    /** A tap on the overlay's close button or on its video. */
    public void tap(String what) {
        View view = what.equals("close") ? find(Button.class) : find(SurfaceView.class);
        view.performClick();
        idle(0);
    }

    /** The overlay's state: shown or not, window x, y, width, height and the video view's size. */
    public String state() {
        View overlay = overlay();
        if (overlay == null) {
            return "hidden";
        }
        WindowManager.LayoutParams window = window();
        ViewGroup.LayoutParams video = find(SurfaceView.class).getLayoutParams();
        return "shown at " + window.x + "," + window.y + " " + window.width + "x" + window.height
                + ", video " + video.width + "x" + video.height;
    }

    @Test
    public void run() throws Exception {
        File script = new File(System.getProperty("script", "example/calls.txt"));
        start(script.getAbsoluteFile().getParentFile());
        for (String line : Files.readAllLines(script.toPath())) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] words = line.split("\\s+");
            switch (words[0]) {
                case "video":
                    video(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
                    break;
                case "wait":
                    idle(Long.parseLong(words[1]));
                    break;
                case "drag":
                    drag(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
                    break;
                case "tap":
                    tap(words[1]);
                    break;
                default:
                    String arguments = line.substring(words[0].length()).trim();
                    System.out.println("  reply: " + call(words[0], arguments.isEmpty() ? null : arguments));
            }
            System.out.println("  " + state());
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null) {
                System.out.println("  started: " + started.getAction() + " " + started.getData() + " " + started.getComponent());
            }
        }
    }
}

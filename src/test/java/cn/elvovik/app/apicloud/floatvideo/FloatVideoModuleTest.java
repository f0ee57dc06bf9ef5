/*
 * Drives the float-video module through the FloatVideoExample engine, one behaviour per test,
 * under Robolectric. Each test starts from a fresh engine over a temporary widget folder that
 * holds a.mp4. Script calls go through engine.call, and their replies are compared as text. Window
 * and video-view sizes are read back from the overlay, and time is moved on with engine.idle.
 * Started activities are read from the application shadow.
 */
package cn.elvovik.app.apicloud.floatvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class FloatVideoModuleTest {
    /**
     * The reply the tests expect from a successful callback call, as JSONObject prints it.
     */
    private static final String OK = "{\"code\":0,\"msg\":\"ok\"}";
    /**
     * Left without its closing brace so a test can append extra fields before closing it. It gives
     * a 640x600 box at 10,20 over a file that setUp creates.
     */
    private static final String VIDEO = "{\"url\":\"widget://a.mp4\",\"x\":10,\"y\":20,\"w\":640,\"h\":600";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final FloatVideoExample engine = new FloatVideoExample();

    @Before
    public void setUp() throws Exception {
        folder.newFile("a.mp4");
        engine.start(folder.getRoot());
    }

    private String call(String name, String arguments) throws Exception {
        // Turns every kind of reply into text for one string comparison: a callback JSONObject, a
        // sync Integer or Boolean, or null, which becomes "null".
        return String.valueOf(engine.call(name, arguments));
    }

    private String window() {
        WindowManager.LayoutParams params = engine.window();
        return params.x + "," + params.y + " " + params.width + "x" + params.height;
    }

    private String video() {
        ViewGroup.LayoutParams params = engine.find(SurfaceView.class).getLayoutParams();
        return params.width + "x" + params.height;
    }

    private String started() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Consumes the next recorded start, so each call sees only activities started since the
        // previous one; null means none was started.
        return intent == null ? null : intent.getAction() + " " + intent.getData();
    }

    @Test
    public void setWinAttrAnswersOkOnceBoundWithDefaults() throws Exception {
        assertEquals(OK, call("setWinAttr", "{\"url\":\"widget://a.mp4\"}"));
        call("show", null);
        // With only a url set, show still gets a box: at 0,0 and 320x300 at the default density.
        assertEquals("0,0 320x300", window());
    }

    @Test
    public void setWinAttrRejectsEmptyOrBlankUrl() throws Exception {
        String empty = "{\"code\":-1,\"msg\":\"url不能为空\"}";
        assertEquals(empty, call("setWinAttr", "{}"));
        assertEquals(empty, call("setWinAttr", "{\"url\":\"  \"}"));
        // A rejected url leaves nothing set, so show answers with the not-yet-set error rather
        // than showing.
        assertEquals("{\"code\":-1,\"msg\":\"先调用setWinAttr设置相关参数\"}", call("show", null));
    }

    @Test
    public void missingFileKeepsEarlierAttributesAndShow() throws Exception {
        String missing = folder.getRoot() + "/b.mp4";
        call("setWinAttr", VIDEO + "}");
        // The JSON text escapes each slash as a backslash and a slash, so the expected path is
        // escaped the same way.
        assertEquals("{\"code\":-1,\"msg\":\"url所指向的本地文件不存在-" + missing.replace("/", "\\/") + "\"}",
                call("setWinAttr", "{\"url\":\"widget://b.mp4\",\"x\":99}"));
        // The failed call's x of 99 was dropped: the window keeps the first call's 10,20 640x600.
        assertEquals(OK, call("show", null));
        assertEquals("10,20 640x600", window());
    }

    @Test
    public void localPathsAreResolved() throws Exception {
        File sdcard = new File(Environment.getExternalStorageDirectory(), "c.mp4");
        sdcard.createNewFile();
        assertEquals(OK, call("setWinAttr", "{\"url\":\"sdcard://c.mp4\"}"));
        assertEquals(OK, call("setWinAttr", "{\"url\":\"file://" + folder.getRoot() + "/a.mp4\"}"));
        // A remote url is accepted although nothing exists at it, while local schemes are checked
        // against a real file.
        assertEquals(OK, call("setWinAttr", "{\"url\":\"http://localhost/none.mp4\"}"));
    }

    @Test
    @Config(qualifiers = "440dpi")
    public void dpBecomePixelsRoundedAtTheScreenDensity() throws Exception {
        call("setWinAttr", "{\"url\":\"widget://a.mp4\",\"x\":1,\"y\":100,\"w\":100,\"h\":3}");
        call("show", null);
        // At 440dpi one dp is 2.75 px, and each value is rounded. So 1 gives 2.75 and becomes 3,
        // 100 gives 275, and 3 gives 8.25 and becomes 8.
        assertEquals("3,275 275x8", window());
    }

    @Test
    public void showAddsTheWindowOnceAndFitsTheVideo() throws Exception {
        call("setWinAttr", VIDEO + ",\"currentPosition\":1000}");
        assertEquals(OK, call("show", null));
        Object overlay = engine.overlay();
        assertEquals(OK, call("show", null));
        // The second show returns OK but adds no second window.
        assertSame(overlay, engine.overlay());
        assertEquals("10,20 640x600", window());
        // The 1280x720 video is scaled to the 640-wide box, keeping its ratio: 640 by
        // 720*640/1280, which is 360.
        assertEquals("640x360", video());
        assertEquals("1000", call("getCurrentPositionSync", null));
    }

    @Test
    public void showPreparesAStreamWithoutHoldingTheMainThread() throws Exception {
        // A stream that takes 3 s to buffer.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 3000));
        call("setWinAttr", "{\"url\":\"http://localhost/a.mp4\",\"currentPosition\":1000}");
        long before = SystemClock.uptimeMillis();
        call("show", null);
        // Preparation takes 3000 ms of buffering, so show returning in less clock time than that
        // means it did not wait for it.
        assertTrue(SystemClock.uptimeMillis() - before < 3000);
        engine.idle(3500);
        // Buffering ends at 3000 ms, and playback then runs for 500 ms from 1000, giving about
        // 1500. The tolerance is 50 ms.
        assertEquals(1500, (int) engine.call("getCurrentPositionSync", null), 50);
    }

    @Test
    public void videoFitsItsBoxByHeightOrKeepsASmallerSize() throws Exception {
        call("setWinAttr", VIDEO + "}");
        engine.video(600, 1200, 60000);
        call("show", null);
        // A 600x1200 video is taller than the 640x600 box allows, so height limits it: 600 high
        // and 1200/2 times... that is 300 wide.
        assertEquals("300x600", video());
        call("hide", null);
        engine.video(320, 180, 60000);
        call("show", null);
        // A video smaller than the box on both sides keeps its own 320x180.
        assertEquals("320x180", video());
    }

    @Test
    public void hideRemovesTheWindowAndKeepsThePosition() throws Exception {
        call("setWinAttr", VIDEO + ",\"currentPosition\":1000}");
        call("show", null);
        engine.idle(2000);
        call("hide", null);
        assertNull(engine.overlay());
        call("show", null);
        // The 1000 ms start plus 2000 ms of playback is kept across hide and the next show: 3000.
        assertEquals("3000", call("getCurrentPositionSync", null));
    }

    @Test
    public void currentPositionIsLiveWhilePlayingElseKept() throws Exception {
        // Before any setWinAttr the position is 0.
        assertEquals("0", call("getCurrentPositionSync", null));
        call("setWinAttr", VIDEO + ",\"currentPosition\":1500}");
        assertEquals("1500", call("getCurrentPositionSync", null));
        call("show", null);
        engine.idle(500);
        // Playing live: 1500 plus 500 ms idle.
        assertEquals("2000", call("getCurrentPositionSync", null));
    }

    @Test
    public void hasPermissionIsFalseWhenTheOverlayOpIsIgnoredOrErrored() throws Exception {
        // The overlay app-op's answer: MODE_DEFAULT (3), then MODE_IGNORED (1) and MODE_ERRORED (2).
        ShadowAppOpsManager appOps = shadowOf(engine.activity.getSystemService(AppOpsManager.class));
        int uid = Process.myUid();
        String pkg = engine.activity.getPackageName();
        // A default mode counts as granted here; only ignored and errored answer false.
        appOps.setMode(24, uid, pkg, AppOpsManager.MODE_DEFAULT);
        assertEquals("true", call("hasPermissionSync", null));
        appOps.setMode(24, uid, pkg, AppOpsManager.MODE_IGNORED);
        assertEquals("false", call("hasPermissionSync", null));
        appOps.setMode(24, uid, pkg, AppOpsManager.MODE_ERRORED);
        assertEquals("false", call("hasPermissionSync", null));
    }

    @Test
    public void openSettingsShowsTheGivenOrOwnPackage() throws Exception {
        call("openSettings", "{\"pkg\":\"com.example.app\"}");
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS package:com.example.app", started());
        // A blank pkg is treated as absent, and the settings page opens for the app's own package.
        call("openSettings", "{\"pkg\":\" \"}");
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS package:" + engine.activity.getPackageName(), started());
    }

    @Test
    public void closeButtonHides() throws Exception {
        call("setWinAttr", VIDEO + "}");
        call("show", null);
        engine.tap("close");
        assertNull(engine.overlay());
    }

    @Test
    public void draggingMovesTheWindowByTheFingersOffset() throws Exception {
        call("setWinAttr", VIDEO + "}");
        call("show", null);
        engine.drag(30, -15);
        // The drag is added to the box's origin: 10+30 gives 40, and 20-15 gives 5.
        assertEquals("40,5 640x600", window());
    }

    @Test
    public void tappingTheVideoLaunchesTheAppOnlyWithClickBack() throws Exception {
        call("setWinAttr", VIDEO + "}");
        call("show", null);
        engine.tap("video");
        // Without clickBack, tapping the video starts no activity.
        assertNull(started());
        // Sent while shown, this setWinAttr turns on clickBack for the window already up.
        call("setWinAttr", VIDEO + ",\"clickBack\":true}");
        engine.tap("video");
        Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, launch.getAction());
        // The launch goes to the launcher activity that start registered for the app.
        assertEquals(engine.activity.getComponentName(), launch.getComponent());
    }

    @Test
    public void playbackEndOrFailureHidesAndRestartsFromZero() throws Exception {
        engine.video(1280, 720, 3000);
        call("setWinAttr", VIDEO + ",\"currentPosition\":1000}");
        call("show", null);
        // The 3000 ms video starts at 1000, so it ends after 2000 ms, within the 2500 ms waited.
        // The window then goes away and the kept position is reset to 0.
        engine.idle(2500);
        assertNull(engine.overlay());
        assertEquals("0", call("getCurrentPositionSync", null));

        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 0);
            // An error is scheduled at media time 2000; from a start at 1000 it comes after 1000
            // ms, within the 1500 ms waited below.
            info.scheduleErrorAtOffset(2000, 1, 0);
            return info;
        });
        call("setWinAttr", VIDEO + ",\"currentPosition\":1000}");
        call("show", null);
        assertNotNull(engine.overlay());
        engine.idle(1500);
        assertNull(engine.overlay());
        assertEquals("0", call("getCurrentPositionSync", null));
    }

    @Test
    public void setWinAttrWhileShownMovesInPlaceSeeksAndPlaysANewUrl() throws Exception {
        call("setWinAttr", VIDEO + "}");
        call("show", null);
        Object overlay = engine.overlay();
        engine.idle(1000);
        call("setWinAttr", "{\"url\":\"widget://a.mp4\",\"x\":30,\"y\":40,\"w\":320,\"h\":300,\"currentPosition\":5000}");
        assertSame(overlay, engine.overlay());
        assertEquals("30,40 320x300", window());
        // Still playing from 5000: the window's redraw lets a frame pass.
        assertEquals(5000, (int) engine.call("getCurrentPositionSync", null), 50);
        folder.newFile("b.mp4");
        // A new url with no currentPosition is expected to restart from 0, so after 500 ms the
        // position is about 500.
        call("setWinAttr", "{\"url\":\"widget://b.mp4\"}");
        engine.idle(500);
        assertEquals(500, (int) engine.call("getCurrentPositionSync", null), 50);
    }
}

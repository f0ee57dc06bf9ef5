/*
 * Exposes a floating video window to JavaScript through a bound FloatVideoService. When the
 * service field is still null, each call binds first and wraps its work in a PendingAction that
 * runs once the connection arrives. setWinAttr checks and resolves the url, converts x/y/w/h from
 * dp to pixels and hands them to the service. show refuses with code -1 until that has succeeded,
 * which hasWinAttr records. Replies are JSON objects with code and msg built through JsonUtil.
 * hasPermission and openSettings check an app-op through reflection and open the app's system
 * details screen.
 */
package cn.elvovik.app.apicloud.floatvideo;

import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.annotation.UzJavascriptMethod;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONObject;

public class FloatVideoModule extends UZModule {

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; null means the next call has
     * to bind before it can reach the player.
     */
    private FloatVideoService service;
    private ServiceConnection serviceConnection;
    private VideoWindowParams windowParams;
    /**
     * Becomes true only after applyWinAttr has passed a full parameter set to the service;
     * jsmethod_show checks it so the player never shows without a url and geometry.
     */
    private boolean hasWinAttr = false;
    /**
     * Work deferred until onServiceConnected supplies the service, so the call that triggered the
     * binding can still finish.
     */
    private interface PendingAction {
        void run();
    }
    /**
     * Screen density, read once when the module is created and used by toPx.
     */
    private float density = getContext().getResources().getDisplayMetrics().density;
    /**
     * Converts dp to pixels, rounding to nearest: with density 2.75, 320 dp gives 320 * 2.75 + 0.5
     * = 880.5, truncated to 880.
     */
    private int toPx(int value) {
        return (int) (value * density + 0.5f);
    }
    private AppOpsManager appOps;

    public FloatVideoModule(UZWebView webView) {
        super(webView);
    }

    /**
     * The reply is sent by applyWinAttr, which may run later inside the connection callback rather
     * than during this call.
     */
    @UzJavascriptMethod
    public void jsmethod_setWinAttr(final UZModuleContext moduleContext) {
        if (service == null) {
            connectService(new PendingAction() {
                @Override
                public void run() {
                    applyWinAttr(moduleContext);
                }
            });
        } else {
            applyWinAttr(moduleContext);
        }
    }

    /**
     * The reply goes out at once even when showing waits for the binding, so code 0 means the
     * request was accepted, not that the window is already visible.
     */
    @UzJavascriptMethod
    public void jsmethod_show (UZModuleContext moduleContext) {
        JSONObject result = new JSONObject();
        if (hasWinAttr) {
            if (service == null) {
                connectService(new PendingAction() {
                    @Override
                    public void run() {
                        service.show();
                    }
                });
            } else {
                service.show();
            }
            JsonUtil.putSafely(result, "code", 0);
            JsonUtil.putSafely(result, "msg", "ok");
        } else {
            JsonUtil.putSafely(result, "code", -1);
            JsonUtil.putSafely(result, "msg", "先调用setWinAttr设置相关参数");
        }
        moduleContext.success(result, true);
    }

    /**
     * No reply is sent to the page for this call.
     */
    @UzJavascriptMethod
    public void jsmethod_hide(UZModuleContext moduleContext) {
        if (service == null) {
            connectService(new PendingAction() {
                @Override
                public void run() {
                    service.hide();
                }
            });
        } else {
            service.hide();
        }
    }

    /**
     * Returns 0 before any binding; otherwise the player's live position in milliseconds while
     * playing, or its saved position.
     */
    @UzJavascriptMethod
    public ModuleResult jsmethod_getCurrentPosition_sync(UZModuleContext moduleContext) {
        if (service == null) {
            return new ModuleResult(0);
        }
        return new ModuleResult(service.getCurrentPosition());
    }

    /**
     * Starts as true, so when the lookup or the call fails the page is told the permission is
     * granted.
     */
    @UzJavascriptMethod
    public ModuleResult jsmethod_hasPermission_sync(UZModuleContext moduleContext) {
        boolean hasPermission = true;
        if (appOps == null) appOps = (AppOpsManager)getContext().getSystemService(Context.APP_OPS_SERVICE);
        if (appOps != null) {
            try{
                // checkOpNoThrow(int, int, String) is looked up by name. If it is absent, the
                // exception is caught below and the default stays.
                Method checkOpMethod = appOps.getClass().getDeclaredMethod("checkOpNoThrow", int.class, int.class, String.class);
                // Asks about op 24 for the current Binder calling uid and this package; the
                // returned Integer is unboxed below.
                Integer result = (Integer) checkOpMethod.invoke(appOps, 24, Binder.getCallingUid(), getContext().getPackageName());
                // A result of ignored or errored counts as denied. Every other value counts as
                // allowed.
                hasPermission = result.intValue() != AppOpsManager.MODE_IGNORED && result.intValue() != AppOpsManager.MODE_ERRORED;
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return new ModuleResult(hasPermission);
    }

    /**
     * Opens the system application details screen for the "pkg" argument, or for this app when pkg
     * is missing or blank; no reply is sent.
     */
    @UzJavascriptMethod
    public void jsmethod_openSettings(UZModuleContext moduleContext) {
        String packageName = moduleContext.optString("pkg", null);
        if (packageName == null || packageName.trim().length() == 0) {
            packageName = getContext().getPackageName();
        }
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + packageName));
        startActivity(intent);
    }

    /**
     * Each call creates a new ServiceConnection and binds again, replacing the stored one. The
     * action runs only after service is assigned, so it may use service directly. The bundle
     * carries windowParams under "floatVideoParams", which FloatVideoService.onBind reads.
     */
    private void connectService(final PendingAction action) {
        Intent intent = new Intent(getContext(), FloatVideoService.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("floatVideoParams", windowParams);
        intent.putExtras(bundle);
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                FloatVideoService.LocalBinder binder = (FloatVideoService.LocalBinder) iBinder;
                service = binder.getService();
                action.run();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // A pending action is not replayed after a disconnect; the next JavaScript call
                // binds again.
                service = null;
            }
        };
        getContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Callers reach this only once service is non-null. A missing url gives code -1; a non-http
     * url is mapped to a file path and must exist; only then are geometry and options read.
     */
    private void applyWinAttr(UZModuleContext moduleContext) {
        JSONObject result = new JSONObject();
        String url = moduleContext.optString("url", null);
        String msg;
        int code = 0;
        if (url == null || url.trim().length() == 0) {
            code = -1;
            msg = "url不能为空";
        } else {
            // Anything starting with "http", https included, is passed through without checking.
            if (!url.startsWith("http")) {
                if (url.startsWith("sdcard")) {
                    url = url.replace("sdcard://", Environment.getExternalStorageDirectory().getAbsolutePath() + "/");
                } else {
                    url = UZUtility.makeRealPath(url, getWidgetInfo());
                    if (url.startsWith("file://")) {
                        url = url.substring(7);
                    }
                }
                // This early return sends its own reply and leaves hasWinAttr and the service's
                // parameters as they were.
                if (!new File(url).exists()) {
                    code = -1;
                    msg = "url所指向的本地文件不存在-" + url;
                    JsonUtil.putSafely(result, "code", code);
                    JsonUtil.putSafely(result, "msg", msg);
                    moduleContext.success(result, true);
                    return;
                }
            }
            int left = moduleContext.optInt("x", 0);
            int top = moduleContext.optInt("y", 0);
            // Default window size is 320 x 300 dp before conversion.
            int width = moduleContext.optInt("w", 320);
            int height = moduleContext.optInt("h", 300);
            msg = "ok";

            VideoWindowParams params = new VideoWindowParams();
            params.setLeft(toPx(left));
            params.setTop(toPx(top));
            params.setWidth(toPx(width));
            params.setHeight(toPx(height));
            params.setUrl(url);
            params.setClickBack(moduleContext.optBoolean("clickBack", false));
            // -1 marks "not given"; the position then stays null and the player resets its resume
            // point to 0.
            int currentPosition = moduleContext.optInt("currentPosition", -1);
            if (currentPosition >= 0) {
                params.setCurrentPosition(currentPosition);
            }
            // May move, resize or switch the url of a window that is already showing.
            service.setWinAttr(params);
            hasWinAttr = true;
        }
        JsonUtil.putSafely(result, "code", code);
        JsonUtil.putSafely(result, "msg", msg);
        moduleContext.success(result, true);
    }
}

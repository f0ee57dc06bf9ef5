// Stand-in for the hybrid-app engine that loads the module: the base class of every module.
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;
import android.content.Intent;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.UZWidgetInfo;

public class UZModule {
    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
    }

    public Context getContext() {
        return webView.getContext();
    }

    public UZWidgetInfo getWidgetInfo() {
        return webView.getWidgetInfo();
    }

    public void startActivity(Intent intent) {
        getContext().startActivity(intent);
    }
}

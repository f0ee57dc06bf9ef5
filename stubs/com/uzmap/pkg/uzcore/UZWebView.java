// Stand-in for the hybrid-app engine that loads the module: the page a module belongs to.
package com.uzmap.pkg.uzcore;

import android.content.Context;

public class UZWebView {
    private final Context context;
    private final UZWidgetInfo widgetInfo;

    public UZWebView(Context context, UZWidgetInfo widgetInfo) {
        this.context = context;
        this.widgetInfo = widgetInfo;
    }

    public Context getContext() {
        return context;
    }

    public UZWidgetInfo getWidgetInfo() {
        return widgetInfo;
    }
}

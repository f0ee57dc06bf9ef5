// Stand-in for the hybrid-app engine that loads the module: where a widget's files and the app's
// file storage lie, as UZUtility.makeRealPath needs them.
package com.uzmap.pkg.uzcore;

public class UZWidgetInfo {
    public final String widgetPath;
    public final String fsPath;

    public UZWidgetInfo(String widgetPath, String fsPath) {
        this.widgetPath = widgetPath;
        this.fsPath = fsPath;
    }
}

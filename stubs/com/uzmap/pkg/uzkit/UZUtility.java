// Stand-in for the hybrid-app engine that loads the module: turns a script path into a file path.
package com.uzmap.pkg.uzkit;

import com.uzmap.pkg.uzcore.UZWidgetInfo;

public class UZUtility {
    public static String makeRealPath(String path, UZWidgetInfo widgetInfo) {
        if (path.startsWith("widget://")) {
            return widgetInfo.widgetPath + "/" + path.substring(9);
        }
        if (path.startsWith("fs://")) {
            return widgetInfo.fsPath + "/" + path.substring(5);
        }
        return path;
    }
}

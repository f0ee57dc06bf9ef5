/*
 * Serializable holder for one floating-window configuration: position and size in pixels, a video
 * url or local file path, the clickBack flag and an optional start position. The module fills it
 * and FloatVideoPlayer reads it. Boxed fields stay null until set, and it travels in the bind
 * intent's bundle.
 */
package cn.elvovik.app.apicloud.floatvideo;

import java.io.Serializable;

public class VideoWindowParams implements Serializable{
    private Integer left;
    private Integer top;
    private Integer width;
    private Integer height;
    private String url;
    private boolean clickBack = false;

    public Integer getLeft() {
        return left;
    }

    public void setLeft(Integer left) {
        this.left = left;
    }

    public void setCurrentPosition(Integer currentPosition) {
        this.currentPosition = currentPosition;
    }

    public void setUrl(String url) {
        this.url = url;
    }
    public void setClickBack(boolean back) {
        clickBack = back;
    }

    /**
     * Start position in milliseconds; null means none was given, and the player then resumes from
     * 0.
     */
    private Integer currentPosition;

    public Integer getTop() {
        return top;
    }

    public void setTop(Integer top) {
        this.top = top;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public String getUrl() {
        return url;
    }


    public Integer getCurrentPosition() {
        return currentPosition;
    }

    public boolean isClickBack() {
        return clickBack;
    }
}

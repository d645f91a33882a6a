// Stand-in for the liyi image viewer library: ViewData is where one image sits on the screen
// outside the viewer (target rectangle) and the image's own size. The viewer keeps these for
// its open and close; this stand-in opens and closes without animation.
package com.liyi.viewer;

public class ViewData {
    private float targetX;
    private float targetY;
    private float targetWidth;
    private float targetHeight;
    private float imageWidth;
    private float imageHeight;

    public void setTargetX(float targetX) {
        this.targetX = targetX;
    }

    public void setTargetY(float targetY) {
        this.targetY = targetY;
    }

    public void setTargetWidth(float targetWidth) {
        this.targetWidth = targetWidth;
    }

    public float getTargetHeight() {
        return targetHeight;
    }

    public void setTargetHeight(float targetHeight) {
        this.targetHeight = targetHeight;
    }

    public void setImageWidth(float imageWidth) {
        this.imageWidth = imageWidth;
    }

    public void setImageHeight(float imageHeight) {
        this.imageHeight = imageHeight;
    }
}

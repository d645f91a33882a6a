// Stand-in for the liyi image viewer library: ImageLoader is the callback the viewer uses to
// put image src (e.g. a file path) into the ImageView of page position.
package com.liyi.viewer;

import android.widget.ImageView;

public interface ImageLoader<T> {
    void displayImage(int position, T src, ImageView imageView);
}

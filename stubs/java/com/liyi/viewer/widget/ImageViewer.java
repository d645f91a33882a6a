// Stand-in for the liyi image viewer library: ImageViewer is a full-screen, paged image viewer
// (a FrameLayout holding a ViewPager with one ImageView per image). It stays hidden until
// watch(), reports the shown image to its listeners and closes on close() or the back key.
package com.liyi.viewer.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.liyi.viewer.ImageLoader;
import com.liyi.viewer.ViewData;

import java.util.ArrayList;
import java.util.List;

public class ImageViewer extends FrameLayout {
    /** Preview status: closing, the viewer is about to go back to the list. */
    public static final int STATUS_CLOSING = 5;
    /** Preview status: closed, the viewer is hidden. */
    public static final int STATUS_CLOSED = 6;
    /** View state: open and showing an image. */
    public static final int STATE_OPEN = 7;
    /** View state: closed and hidden. */
    public static final int STATE_CLOSED = 8;

    public interface OnPreviewStatusListener {
        /** imageView is the page shown when the status changed (null if it has none). */
        void onPreviewStatus(int status, ImageView imageView);
    }

    public interface OnItemClickListener {
        /** Return true to consume the click; otherwise a click closes the viewer. */
        boolean onItemClick(int position, ImageView view);
    }

    public interface OnImageChangedListener {
        void onImageSelected(int position, ImageView view);
    }

    private final ViewPager pager;
    private final PageAdapter adapter = new PageAdapter();
    private final SparseArray<ImageView> pages = new SparseArray<>();
    private List<Object> images = new ArrayList<>();
    private List<ViewData> viewData = new ArrayList<>();
    private ImageLoader<Object> imageLoader;
    private OnPreviewStatusListener previewStatusListener;
    private OnItemClickListener itemClickListener;
    private OnImageChangedListener imageChangedListener;
    private int startPosition;
    private int currentPosition;
    private int viewState = STATE_CLOSED;
    private boolean opening;

    public ImageViewer(Context context) {
        this(context, null);
    }

    public ImageViewer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageViewer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(Color.BLACK);
        pager = new ViewPager(context);
        pager.setId(View.generateViewId());
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (!opening && viewState == STATE_OPEN && position != currentPosition) {
                    currentPosition = position;
                    notifyImageChanged();
                }
            }
        });
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setVisibility(GONE);
    }

    /** The images to show, one page each, in order (e.g. file paths for the ImageLoader). */
    public void setImageData(List<?> images) {
        this.images = images == null ? new ArrayList<Object>() : new ArrayList<Object>(images);
        pages.clear();
        adapter.notifyDataSetChanged();
    }

    @SuppressWarnings("unchecked")
    public void setImageLoader(ImageLoader<?> imageLoader) {
        this.imageLoader = (ImageLoader<Object>) imageLoader;
    }

    /** Where each image sits outside the viewer; kept, but this stand-in does not animate. */
    public void setViewData(List<ViewData> viewData) {
        this.viewData = viewData == null ? new ArrayList<>() : new ArrayList<>(viewData);
    }

    /** The page watch() opens at. */
    public void setStartPosition(int startPosition) {
        this.startPosition = startPosition;
    }

    public ImageViewer setOnPreviewStatusListener(OnPreviewStatusListener listener) {
        this.previewStatusListener = listener;
        return this;
    }

    public ImageViewer setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
        return this;
    }

    public ImageViewer setOnImageChangedListener(OnImageChangedListener listener) {
        this.imageChangedListener = listener;
        return this;
    }

    /** Shows the viewer at the start position and reports that image as selected. */
    public void watch() {
        if (images.isEmpty()) {
            return;
        }
        int position = Math.max(0, Math.min(startPosition, images.size() - 1));
        opening = true;
        try {
            pager.setCurrentItem(position, false);
        } finally {
            opening = false;
        }
        currentPosition = position;
        viewState = STATE_OPEN;
        setVisibility(VISIBLE);
        notifyImageChanged();
    }

    /** Closes the viewer, reporting STATUS_CLOSING then STATUS_CLOSED; does nothing if closed. */
    public void close() {
        if (viewState == STATE_CLOSED) {
            return;
        }
        ImageView shown = pages.get(currentPosition);
        if (previewStatusListener != null) {
            previewStatusListener.onPreviewStatus(STATUS_CLOSING, shown);
        }
        viewState = STATE_CLOSED;
        setVisibility(GONE);
        if (previewStatusListener != null) {
            previewStatusListener.onPreviewStatus(STATUS_CLOSED, shown);
        }
    }

    /** STATE_OPEN (7) while showing, STATE_CLOSED (8) otherwise. */
    public int getViewState() {
        return viewState;
    }

    /** Index of the image shown (or last shown). */
    public int getCurrentPosition() {
        return currentPosition;
    }

    /** The back key closes an open viewer and is consumed; other keys are not. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && viewState == STATE_OPEN) {
            close();
            return true;
        }
        return false;
    }

    private void notifyImageChanged() {
        if (imageChangedListener != null) {
            imageChangedListener.onImageSelected(currentPosition, page(currentPosition));
        }
    }

    /** The page's ImageView, made and loaded on first use. */
    private ImageView page(final int position) {
        ImageView view = pages.get(position);
        if (view == null) {
            view = new ImageView(getContext());
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPageClicked(position, (ImageView) v);
                }
            });
            pages.put(position, view);
            if (imageLoader != null) {
                imageLoader.displayImage(position, images.get(position), view);
            }
        }
        return view;
    }

    private void onPageClicked(int position, ImageView view) {
        if (itemClickListener != null && itemClickListener.onItemClick(position, view)) {
            return;
        }
        close();
    }

    private final class PageAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView view = page(position);
            if (view.getParent() != container) {
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                container.addView(view, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            if (pages.get(position) == object) {
                pages.remove(position);
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages are remade after setImageData.
            return POSITION_NONE;
        }
    }
}

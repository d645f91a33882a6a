// Stand-in for the droidninja file picker library: FilePickerBuilder collects the picker's
// options and starts FilePickerActivity for photos (request 233) or documents (request 234).
package droidninja.filepicker;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

public class FilePickerBuilder {
    public static final int REQUEST_CODE_PHOTO = 233;
    public static final int REQUEST_CODE_DOC = 234;
    /** Result extra (ArrayList of paths) for pickPhoto. */
    public static final String KEY_SELECTED_PHOTOS = "SELECTED_PHOTOS";
    /** Result extra (ArrayList of paths) for pickFile. */
    public static final String KEY_SELECTED_DOCS = "SELECTED_DOCS";

    static final String EXTRA_MAX_COUNT = "droidninja.filepicker.MAX_COUNT";
    static final String EXTRA_SELECTED = "droidninja.filepicker.SELECTED";
    static final String EXTRA_THEME = "droidninja.filepicker.THEME";
    static final String EXTRA_RESULT_KEY = "droidninja.filepicker.RESULT_KEY";
    static final String EXTRA_IMAGES = "droidninja.filepicker.IMAGES";
    static final String EXTRA_VIDEOS = "droidninja.filepicker.VIDEOS";
    static final String EXTRA_DOCS = "droidninja.filepicker.DOCS";

    private int maxCount = 1;
    private ArrayList<String> selectedFiles = new ArrayList<>();
    private boolean videoPicker;
    private boolean docSupport = true;
    private int theme;

    /** A new builder with the defaults: one file, no videos, no camera, default theme. */
    public static FilePickerBuilder getInstance() {
        return new FilePickerBuilder();
    }

    public FilePickerBuilder setMaxCount(int maxCount) {
        this.maxCount = Math.max(1, maxCount);
        return this;
    }

    /** Paths already chosen; they count towards the max count. */
    public FilePickerBuilder setSelectedFiles(ArrayList<String> selectedFiles) {
        this.selectedFiles = selectedFiles == null ? new ArrayList<String>()
                : new ArrayList<>(selectedFiles);
        return this;
    }

    /** Lets pickPhoto list videos as well as images. */
    public FilePickerBuilder enableVideoPicker(boolean enable) {
        this.videoPicker = enable;
        return this;
    }

    /** Lets pickFile list documents (on by default). */
    public FilePickerBuilder enableDocSupport(boolean enable) {
        this.docSupport = enable;
        return this;
    }

    /** Accepted; this stand-in has no camera entry either way. */
    public FilePickerBuilder enableCameraSupport(boolean enable) {
        return this;
    }

    public FilePickerBuilder setActivityTheme(int theme) {
        this.theme = theme;
        return this;
    }

    /** Starts the picker for images (and videos if enabled); the result comes to request 233. */
    public void pickPhoto(Activity activity) {
        activity.startActivityForResult(
                intent(activity, KEY_SELECTED_PHOTOS, true, videoPicker, false), REQUEST_CODE_PHOTO);
    }

    /** Starts the picker for documents; the result comes to request 234. */
    public void pickFile(Activity activity) {
        activity.startActivityForResult(
                intent(activity, KEY_SELECTED_DOCS, false, false, docSupport), REQUEST_CODE_DOC);
    }

    private Intent intent(Activity activity, String resultKey, boolean images, boolean videos,
            boolean docs) {
        Intent intent = new Intent(activity, FilePickerActivity.class);
        intent.putExtra(EXTRA_MAX_COUNT, maxCount);
        intent.putStringArrayListExtra(EXTRA_SELECTED, selectedFiles);
        intent.putExtra(EXTRA_THEME, theme);
        intent.putExtra(EXTRA_RESULT_KEY, resultKey);
        intent.putExtra(EXTRA_IMAGES, images);
        intent.putExtra(EXTRA_VIDEOS, videos);
        intent.putExtra(EXTRA_DOCS, docs);
        return intent;
    }
}

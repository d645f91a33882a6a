// Stand-in for the droidninja file picker library: FilePickerBuilder starts FilePickerActivity
// for photos and videos (request 233, result "SELECTED_PHOTOS") or documents (request 234,
// result "SELECTED_DOCS"); the picker returns one file per tap.
package droidninja.filepicker;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;

public class FilePickerBuilder {
    static final String EXTRA_THEME = "droidninja.filepicker.THEME";
    static final String EXTRA_RESULT_KEY = "droidninja.filepicker.RESULT_KEY";
    static final String EXTRA_TYPES = "droidninja.filepicker.TYPES";

    private boolean videoPicker;
    private boolean docSupport;
    private int theme;

    public static FilePickerBuilder getInstance() {
        return new FilePickerBuilder();
    }

    /** Accepted; the picker returns one file per tap. */
    public FilePickerBuilder setMaxCount(int maxCount) {
        // maxCount is ignored in this stub, while the library lets the user select up to maxCount
        // files.
        return this;
    }

    /** Accepted; the picker opens with nothing chosen. */
    public FilePickerBuilder setSelectedFiles(ArrayList<String> selectedFiles) {
        return this;
    }

    /** Lets pickPhoto list videos as well as images. */
    public FilePickerBuilder enableVideoPicker(boolean enable) {
        videoPicker = enable;
        return this;
    }

    /** Lets pickFile list documents. */
    public FilePickerBuilder enableDocSupport(boolean enable) {
        docSupport = enable;
        return this;
    }

    /** Accepted; this stand-in has no camera entry. */
    public FilePickerBuilder enableCameraSupport(boolean enable) {
        // The flag is ignored in this stub, while the library adds a camera entry to the photo
        // picker.
        return this;
    }

    public FilePickerBuilder setActivityTheme(int theme) {
        this.theme = theme;
        return this;
    }

    public void pickPhoto(Activity activity) {
        ArrayList<String> types = new ArrayList<>(Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp"));
        if (videoPicker) {
            types.addAll(Arrays.asList("mp4", "3gp", "mkv", "webm", "avi", "mov"));
        }
        activity.startActivityForResult(intent(activity, "SELECTED_PHOTOS", types), 233);
    }

    public void pickFile(Activity activity) {
        ArrayList<String> types = new ArrayList<>();
        if (docSupport) {
            types.addAll(Arrays.asList("pdf", "doc", "docx", "ppt", "pptx", "xls", "xlsx", "txt"));
        }
        activity.startActivityForResult(intent(activity, "SELECTED_DOCS", types), 234);
    }

    private Intent intent(Activity activity, String resultKey, ArrayList<String> types) {
        return new Intent(activity, FilePickerActivity.class)
                .putExtra(EXTRA_THEME, theme)
                .putExtra(EXTRA_RESULT_KEY, resultKey)
                .putStringArrayListExtra(EXTRA_TYPES, types);
    }
}

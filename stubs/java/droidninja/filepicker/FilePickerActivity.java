// Stand-in for the droidninja file picker library: FilePickerActivity lists the files of the
// chosen kinds found under external storage and returns the paths the user taps.
package droidninja.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class FilePickerActivity extends Activity {
    private static final List<String> IMAGE_TYPES =
            Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
    private static final List<String> VIDEO_TYPES =
            Arrays.asList("mp4", "3gp", "mkv", "webm", "avi", "mov");
    private static final List<String> DOC_TYPES =
            Arrays.asList("pdf", "doc", "docx", "ppt", "pptx", "xls", "xlsx", "txt");
    private static final int MAX_DEPTH = 16;

    private final List<String> paths = new ArrayList<>();
    private final ArrayList<String> selected = new ArrayList<>();
    private int maxCount;
    private String resultKey;
    private ListView listView;
    private Button doneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        int theme = intent.getIntExtra(FilePickerBuilder.EXTRA_THEME, 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);

        maxCount = Math.max(1, intent.getIntExtra(FilePickerBuilder.EXTRA_MAX_COUNT, 1));
        resultKey = intent.getStringExtra(FilePickerBuilder.EXTRA_RESULT_KEY);
        if (resultKey == null) {
            resultKey = FilePickerBuilder.KEY_SELECTED_PHOTOS;
        }
        List<String> given = intent.getStringArrayListExtra(FilePickerBuilder.EXTRA_SELECTED);
        if (given != null && maxCount > 1) {
            selected.addAll(given.subList(0, Math.min(given.size(), maxCount)));
        }

        List<String> types = new ArrayList<>();
        if (intent.getBooleanExtra(FilePickerBuilder.EXTRA_IMAGES, false)) {
            types.addAll(IMAGE_TYPES);
        }
        if (intent.getBooleanExtra(FilePickerBuilder.EXTRA_VIDEOS, false)) {
            types.addAll(VIDEO_TYPES);
        }
        if (intent.getBooleanExtra(FilePickerBuilder.EXTRA_DOCS, false)) {
            types.addAll(DOC_TYPES);
        }
        File root = Environment.getExternalStorageDirectory();
        if (!types.isEmpty() && root != null) {
            collect(root, types, 0);
            Collections.sort(paths);
        }

        setContentView(buildViews(root));
    }

    private View buildViews(File root) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        if (maxCount > 1) {
            doneButton = new Button(this);
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!selected.isEmpty()) {
                        finishWith(selected);
                    }
                }
            });
            layout.addView(doneButton, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        String rootPath = root == null ? "" : root.getAbsolutePath() + File.separator;
        List<String> labels = new ArrayList<>();
        for (String path : paths) {
            labels.add(path.startsWith(rootPath) ? path.substring(rootPath.length()) : path);
        }
        listView = new ListView(this);
        int itemLayout = maxCount > 1 ? android.R.layout.simple_list_item_multiple_choice
                : android.R.layout.simple_list_item_1;
        listView.setAdapter(new ArrayAdapter<>(this, itemLayout, labels));
        if (maxCount > 1) {
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            for (int i = 0; i < paths.size(); i++) {
                listView.setItemChecked(i, selected.contains(paths.get(i)));
            }
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onPathTapped(position);
            }
        });
        layout.addView(listView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        TextView empty = new TextView(this);
        empty.setText("No files found");
        empty.setPadding(32, 32, 32, 32);
        layout.addView(empty, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        listView.setEmptyView(empty);

        updateDoneButton();
        return layout;
    }

    /** With a max count of 1 a tap returns that file; otherwise it toggles it, up to the max. */
    private void onPathTapped(int position) {
        String path = paths.get(position);
        if (maxCount == 1) {
            finishWith(new ArrayList<>(Collections.singletonList(path)));
            return;
        }
        if (selected.remove(path)) {
            listView.setItemChecked(position, false);
        } else if (selected.size() < maxCount) {
            selected.add(path);
            listView.setItemChecked(position, true);
            if (selected.size() == maxCount) {
                finishWith(selected);
                return;
            }
        } else {
            listView.setItemChecked(position, false);
        }
        updateDoneButton();
    }

    private void updateDoneButton() {
        if (doneButton != null) {
            doneButton.setText("Done (" + selected.size() + "/" + maxCount + ")");
            doneButton.setEnabled(!selected.isEmpty());
        }
    }

    private void finishWith(ArrayList<String> chosen) {
        Intent data = new Intent();
        data.putStringArrayListExtra(resultKey, new ArrayList<>(chosen));
        setResult(RESULT_OK, data);
        finish();
    }

    /** Adds the files under dir whose extension is one of types, skipping hidden entries. */
    private void collect(File dir, List<String> types, int depth) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.getName().startsWith(".")) {
                continue;
            }
            if (child.isDirectory()) {
                if (depth < MAX_DEPTH) {
                    collect(child, types, depth + 1);
                }
            } else if (types.contains(extension(child.getName()))) {
                paths.add(child.getAbsolutePath());
            }
        }
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}

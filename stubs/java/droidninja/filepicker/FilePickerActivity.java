// Stand-in for the droidninja file picker library: FilePickerActivity lists the files of the
// chosen kinds found under external storage and returns the path the user taps.
package droidninja.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Lists every non-hidden file under external storage whose lower-cased extension is in the
 * requested types, sorted by path, and returns the one tapped path at once under the caller's
 * result key; backing out leaves RESULT_CANCELED.
 */
public class FilePickerActivity extends Activity {
    private final ArrayList<String> paths = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (intent.getIntExtra(FilePickerBuilder.EXTRA_THEME, 0) != 0) {
            setTheme(intent.getIntExtra(FilePickerBuilder.EXTRA_THEME, 0));
        }
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        collect(Environment.getExternalStorageDirectory(), intent.getStringArrayListExtra(FilePickerBuilder.EXTRA_TYPES));
        Collections.sort(paths);

        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, paths));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent data = new Intent();
            data.putStringArrayListExtra(intent.getStringExtra(FilePickerBuilder.EXTRA_RESULT_KEY),
                    new ArrayList<>(Collections.singletonList(paths.get(position))));
            setResult(RESULT_OK, data);
            finish();
        });
        setContentView(listView);
    }

    /** Adds the files under dir whose extension is one of types, skipping hidden entries. */
    private void collect(File dir, List<String> types) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            String name = child.getName();
            if (name.startsWith(".")) {
                continue;
            }
            if (child.isDirectory()) {
                collect(child, types);
            } else if (types.contains(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT))) {
                paths.add(child.getAbsolutePath());
            }
        }
    }
}

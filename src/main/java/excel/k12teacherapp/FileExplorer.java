/*
 * Lets the user browse external storage as a list and returns a chosen path to whoever started it.
 * onCreate lists the storage root through getDir, which fills two parallel lists: item holds the
 * labels shown and path holds the full path at the same index. onListItemClick looks up the tapped
 * row in path. A readable directory is listed in place, and a file or an unreadable directory is
 * confirmed in a dialog. Results go back in the launching intent under "returnedData", and the
 * static filePath field holds the last chosen path.
 */
package excel.k12teacherapp;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import excel.myClass.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/*
 * A browser for sd-card
 * */

public class FileExplorer extends ListActivity {
    /**
     * Row labels for the adapter; index i must name the same entry as path.get(i).
     */
    private List<String> item = null;
    /**
     * Full paths in the same order as item, so a tapped position maps straight to a file.
     */
    private List<String> path = null;
    private String root = Environment.getExternalStorageDirectory().toString();
    /**
     * Static, so the last chosen path outlives this instance until a later click or back press
     * overwrites it.
     */
    static String filePath = "";
    public View viewobj;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.i("Test2", "ListActivity oncreate called....................");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filebrowser);
        Log.i("Test2", "root :: " + root);
        // The starting listing has no root or "../" rows, because dirPath equals root.
        getDir(root);
    }

    /**
     * Rebuilds both lists for dirPath and swaps the adapter. Callers pass only root or a directory
     * that passed canRead(); a directory whose listing is refused shows no entries.
     */
    private void getDir(String dirPath) {
        item = new ArrayList<String>();
        path = new ArrayList<String>();

        File file = new File(dirPath);
        File[] files = file.listFiles();
        if (files == null) {
            files = new File[0];
        }

        // Plain string comparison, so only a path spelled exactly like root skips the two
        // navigation rows.
        if (!dirPath.equals(root)) {

            item.add(root);
            path.add(root);

            item.add("../");
            // "../" maps to the parent directory; for dirPath "/sdcard/Docs" the row at position 1
            // opens "/sdcard".
            path.add(file.getParent());

        }

        for (int i = 0; i < files.length; i++) {
            File fileObj = files[i];

            // Every entry gets a path, whether file or directory, which keeps both lists the same
            // length.
            path.add(fileObj.getPath());
            if (fileObj.isDirectory()) {
                // A trailing slash marks directories in the label only; path keeps the bare path.
                item.add(fileObj.getName() + "/");
            } else {
                item.add(fileObj.getName());
            }
        }

        ArrayAdapter<String> fileList = new ArrayAdapter<String>(this, R.layout.row, item);
        setListAdapter(fileList);
    }

    @Override
    protected void onListItemClick(ListView l, final View v, int position, long id) {
        // Correct only because getDir appended to item and path in the same order.
        final File file = new File(path.get(position));
        viewobj = v;
        filePath = file.getAbsolutePath();
        if (file.isDirectory()) {
            Log.i("Test2", "file.isDirectory()");
            if (file.canRead()) {
                // The result is set but the activity stays open, so a later back press replaces it
                // with an empty path.
                getDir(path.get(position));
                Intent returnIntent = getIntent();
                returnIntent.putExtra("returnedData", filePath);
                setResult(RESULT_OK, returnIntent);
            } else {
                Log.i("Test2", "filePath :: " + filePath);
                new AlertDialog.Builder(this)
                        .setIcon(R.drawable.icon)
                        .setTitle(filePath)
                        .setPositiveButton("OK",
                                new android.content.DialogInterface.OnClickListener() {
                                    // Reads the static filePath when OK is tapped, not when the
                                    // dialog was built.
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        Intent returnIntent = getIntent();
                                        returnIntent.putExtra("returnedData", filePath);
                                        setResult(RESULT_OK, returnIntent);
                                    }
                                }).show();
            }
        } else {
            Log.i("Test2", "in else...");
            Log.i("Test2", "filePath >>  :: " + filePath);
            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.icon)
                    .setTitle(filePath)
                    .setPositiveButton("OK",
                            new android.content.DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    Intent returnIntent = getIntent();
                                    returnIntent.putExtra("returnedData", filePath);
                                    setResult(RESULT_OK, returnIntent);
                                    // When hosted inside a parent activity, the parent's result is
                                    // the one the caller receives.
                                    if (getParent() == null) {
                                        setResult(RESULT_OK, returnIntent);
                                    } else {
                                        getParent().setResult(RESULT_OK, returnIntent);
                                    }
                                    // Runs only after OK, so dismissing the dialog some other way
                                    // leaves the activity open.
                                    finish();
                                }
                            }).show();

        }
    }

    /**
     * The empty result must be set before super.onBackPressed(), which finishes the activity and
     * delivers whatever result is set at that moment.
     */
    public void onBackPressed() {
        filePath = "";
        Intent returnIntent = getIntent();
        returnIntent.putExtra("returnedData", filePath);
        setResult(RESULT_OK, returnIntent);
        super.onBackPressed();
    }
}

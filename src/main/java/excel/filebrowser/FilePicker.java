/*
 * Lets the user browse the file system, starting at "/" or at a directory passed in the intent.
 * Listings are filtered by extension and hidden flag and sorted with directories first. Tapping a
 * directory descends into it, back climbs to its parent, and tapping a file returns its path as
 * the activity result. Alternatively, one checkbox can be ticked, tracked through hashMap,
 * previousCheckedPosition and selectedFilePath. The OK and Cancel buttons then post a JSON message
 * to ReferToSdCardPath.FILE_SELECTION_HANDLER and close the screen. Every refresh clears the
 * selection and rebuilds the per-position metadata.
 */
package excel.filebrowser;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import excel.myClass.R;
import excel.plugins.ReferToSdCardPath;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class FilePicker extends ListActivity {
	public static final String EXTRA_FILE_PATH = "file_path";
	public static final String EXTRA_SHOW_HIDDEN_FILES = "show_hidden_files";
	public static final String EXTRA_ACCEPTED_FILE_EXTENSIONS = "accepted_file_extensions";
	Button confirmSelectionButton;
	Button cancelSelectionButton;
	ListView list;
	int checkCount;
	int listPosition;
	/**
	 * Keyed by list position and shared with the adapter. refreshFilesList replaces keys 0 to n-1
	 * for each listing, and getView reads the checkbox state from it.
	 */
	HashMap<Integer, FileMeta> hashMap = new HashMap<Integer, FileMeta>();
	private static final String DEFAULT_INITIAL_DIRECTORY = "/";

	protected String[] acceptedFileExtensions;
	protected File Directory;
	protected ArrayList<File> Files;
	protected FilePickerListAdapter Adapter;
	protected boolean ShowHiddenFiles = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		list = (ListView) findViewById(android.R.id.list);

		confirmSelectionButton = (Button) findViewById(R.id.ok_button);
		cancelSelectionButton = (Button) findViewById(R.id.cancel_button);

		Directory = new File(DEFAULT_INITIAL_DIRECTORY);
		Files = new ArrayList<File>();
		Adapter = new FilePickerListAdapter(this, Files, hashMap);
		list.setAdapter(Adapter);
		// An empty array makes ExtensionFilenameFilter accept every file.
		acceptedFileExtensions = new String[] {};
		
		if (getIntent().hasExtra(EXTRA_FILE_PATH)) 
		{
			Directory = new File(getIntent().getStringExtra(EXTRA_FILE_PATH));
		}
		if (getIntent().hasExtra(EXTRA_SHOW_HIDDEN_FILES)) 
		{
			ShowHiddenFiles = getIntent().getBooleanExtra(EXTRA_SHOW_HIDDEN_FILES, false);
		}
		if (getIntent().hasExtra(EXTRA_ACCEPTED_FILE_EXTENSIONS)) 
			{
				List<String> collection = getIntent().getStringArrayListExtra(EXTRA_ACCEPTED_FILE_EXTENSIONS);
				// Extensions are matched as filename suffixes, so both "pdf" and ".pdf" accept
				// "report.pdf".
				acceptedFileExtensions = collection.toArray(new String[collection.size()]);
				Log.e("AcceptedFileExtention", "" + acceptedFileExtensions);
			}

		confirmSelectionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The handler receives the JSON text under the bundle key "message", with
				// selectionStatus true and the current selectedFilePath.
				JSONObject json = new JSONObject();
				try 
					{
						json.put("selectionStatus", true);
						// selectedFilePath is the checked file, or "" if none is checked in the
						// current listing.
						json.put("filePath", selectedFilePath);
						Message msg = new Message();
						Bundle bundle = new Bundle();
						bundle.putString("message", json.toString());
						msg.setData(bundle);
						ReferToSdCardPath.FILE_SELECTION_HANDLER.sendMessage(msg);
				
					}
				catch (Exception e) 
					{
						e.printStackTrace();
					}
				finish();

			}
		});
		cancelSelectionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel sends only selectionStatus false, with no filePath key.
				JSONObject json = new JSONObject();
				try 
					{
						json.put("selectionStatus", false);
						Message msg = new Message();
						Bundle bundle = new Bundle();
						bundle.putString("message", json.toString());
						msg.setData(bundle);
						ReferToSdCardPath.FILE_SELECTION_HANDLER.sendMessage(msg);
					} 
				catch (Exception e) 
					{
						e.printStackTrace();
					}
				finish();

			}
		});
	}

	@Override
	protected void onResume() {
		// Reloading on every resume keeps the listing in step with the current Directory's
		// contents.
		refreshFilesList();
		super.onResume();
	}

	/**
	 * Resetting previousCheckedPosition and selectedFilePath first means that a selection never
	 * carries over into a new directory. listFiles returns null for an unreadable path, which
	 * leaves the list empty.
	 */
	protected void refreshFilesList() {
		previousCheckedPosition=-1;
		selectedFilePath = "";
		Files.clear();
	
		FilenameFilter filter = new ExtensionFilenameFilter(
				acceptedFileExtensions);

		Log.e("dfsffff", "" + filter);

		File[] files = Directory.listFiles(filter);

		if (files != null && files.length > 0) {
			for (File file : files) {
				if (!file.isHidden() || ShowHiddenFiles) {
					Files.add(file);
				}
			}

			Collections.sort(Files, new FileComparator());
		}
		Log.e("Objectsss", "" + Files);
		for (int i = 0; i < Files.size(); i++) {

			FileMeta fmRef = new FileMeta();
			fmRef.filePath = Files.get(i).getAbsolutePath();
			fmRef.selectedStatus = false;
			hashMap.put(i, fmRef);
		}
		// Files is the same list object the adapter was built with, so this notification is all
		// the adapter needs to redraw.
		Adapter.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed() {
		// Each back press climbs one level until the root, whose parent is null; only then does
		// the activity close normally.
		if (Directory.getParentFile() != null) {
			Directory = Directory.getParentFile();
			refreshFilesList();
			return;
		}

		super.onBackPressed();
	}

	String selectedFilePath = "";
	String parentPath = "";

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Log.e("cccfff", "fdgfgggg");

		File newFile = (File) l.getItemAtPosition(position);

		parentPath = newFile.getAbsolutePath();
		// A tapped file ends the picker through setResult with RESULT_OK, which is separate from
		// the handler message the buttons send; a tapped directory becomes the new Directory.
		if (newFile.isFile()) {
			Intent intent = new Intent();

			Log.e("FilePath", "" + newFile.getAbsolutePath());
			intent.putExtra(EXTRA_FILE_PATH, newFile.getAbsolutePath());
			setResult(RESULT_OK, intent);
			finish();
		} else {
			Directory = newFile;
			refreshFilesList();
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Position of the currently ticked checkbox, or -1 when none is ticked.
	 */
	int previousCheckedPosition = -1;
	int previousCheckedPosition1 = -1;

	private class FilePickerListAdapter extends ArrayAdapter<File> {
		private List<File> mObjects;
		HashMap<Integer, FileMeta> hashMap;

		public FilePickerListAdapter(Context context, List<File> objects,
				HashMap<Integer, FileMeta> hashMap) {
			super(context, R.layout.filebrowser_list_item, android.R.id.text1,
					objects);

			mObjects = objects;

			this.hashMap = hashMap;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			Log.e("HashMap", "" + hashMap);

			Log.e("3453ghhhhhh", "" + mObjects.size());
			View view = convertView;

			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				view = inflater.inflate(R.layout.filebrowser_list_item, parent,
						false);
			}

			File object = mObjects.get(position);
			TextView text = (TextView) view.findViewById(R.id.file_picker_text);
			text.setSingleLine(true);
			text.setText(object.getName());

			object.isFile();

			final CheckBox check_box = (CheckBox) view
					.findViewById(R.id.check_box);
			// The tag and listener are set again on every bind, because convertView may be a
			// recycled row that belonged to another position.
			check_box.setTag(position);
			Log.d("hhhhhhhhhh checked status",
					"" + String.valueOf(hashMap.get(position)));

			check_box
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {

							int pos = Integer.parseInt(String
									.valueOf(buttonView.getTag()));

							if (isChecked) {

								// Unticking the old visible checkbox fires its own listener with
								// isChecked false while previousCheckedPosition still points to
								// it, so selectedFilePath is cleared there and then set to the new
								// path below.
								if (previousCheckedPosition != -1) {
									hashMap.get(previousCheckedPosition).selectedStatus = false;
									getViewByPosition(previousCheckedPosition,
											list);
								}

								hashMap.get(position).selectedStatus = true;
								previousCheckedPosition = position;

								final File newFile = (File) list
										.getItemAtPosition(pos);
								selectedFilePath = newFile.getAbsolutePath();
							} else {
								hashMap.get(position).selectedStatus = false;
								if (position == previousCheckedPosition) {
									selectedFilePath = "";
								}
							}
						}
					});
			// This runs after the listener is attached, so restoring the stored state on a
			// recycled row can fire that listener.
			check_box.setChecked((hashMap.get(position)).selectedStatus);
			return view;
		}
	}

	/**
	 * Only visible rows have views, so the child index is the position minus the first visible
	 * position: for example, first visible 5 and pos 7 give child 2. The checkbox is taken as the
	 * row's second child. Rows off screen pick up the cleared state from hashMap when they are
	 * next bound.
	 */
	public void getViewByPosition(int pos, ListView listView) {
		Log.e("bfdgbdgr", "" + pos);
		int firstVisiblePosition = listView.getFirstVisiblePosition();
		int lastVisiblePosition = firstVisiblePosition + listView.getChildCount() - 1;
		if (pos >= firstVisiblePosition && pos <= lastVisiblePosition) {
			int visibPos = pos
					- firstVisiblePosition;
			Log.e("ertgtttttttt", "" + listView.getChildAt(visibPos));
			ViewGroup wrapper = (ViewGroup) listView.getChildAt(visibPos);
			CheckBox check_box = (CheckBox) wrapper.getChildAt(1);
			check_box.setChecked(false);
		}
	}

	public void pos(int vpos) {

	}

	private class ExtensionFilenameFilter implements FilenameFilter {
		private String[] Extensions;

		public ExtensionFilenameFilter(String[] extensions) {
			super();

			Extensions = extensions;
		}

		@Override
		public boolean accept(File dir, String filename) {
			// Directories are always accepted, so navigation stays possible whatever extensions
			// are set.
			if (new File(dir, filename).isDirectory()) {
				return true;
			}

			if (Extensions != null && Extensions.length > 0) {
				for (int i = 0; i < Extensions.length; i++) {
					if (filename.endsWith(Extensions[i])) {
						return true;
					}
				}
			} else {
				return true;
			}

			return false;
		}
	}

	private class FileComparator implements Comparator<File> {
		@Override
		public int compare(File f1, File f2) {
			// The reference check returns 0 for the same object. Otherwise directories sort before
			// files, and entries of the same kind are ordered by name, ignoring case.
			if (f1 == f2) {
				return 0;
			}

			if (f1.isDirectory() && f2.isFile()) {
				return -1;
			}

			if (f1.isFile() && f2.isDirectory()) {
				return 1;
			}

			return f1.getName().compareToIgnoreCase(f2.getName());
		}
	}
}

/*
 * Shows a Browse button that opens FilePicker for a result and displays the returned file path in
 * a text view. The picker reports back to this screen only through its activity result.
 */
package excel.filebrowser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import excel.myClass.R;

import java.io.File;

public class MainActivity extends Activity implements View.OnClickListener {

	private static final int REQUEST_PICK_FILE = 1;

	private TextView filePath;
	private Button playButton;
	private Button Browse;
	private File selectedFile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filebrowser_main);
		filePath = (TextView) findViewById(R.id.file_path);
		playButton = (Button) findViewById(R.id.play);
		playButton.setOnClickListener(this);
		Browse = (Button) findViewById(R.id.browse);
		Browse.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.browse) {
			Intent intent = new Intent(this, FilePicker.class);
			startActivityForResult(intent, REQUEST_PICK_FILE);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a file tapped in the picker's list sets RESULT_OK with EXTRA_FILE_PATH. Its OK and
		// Cancel buttons, and leaving with back, finish without a result, so the shown path stays
		// unchanged.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_PICK_FILE) {
				if (data.hasExtra(FilePicker.EXTRA_FILE_PATH)) {
					selectedFile = new File(
							data.getStringExtra(FilePicker.EXTRA_FILE_PATH));
					filePath.setText(selectedFile.getPath());
				}
			}
		}
	}

}

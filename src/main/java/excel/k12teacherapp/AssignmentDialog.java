/*
 * Shows a prompt for a newly notified test, assignment, lab activity or lesson, built from
 * parallel string arrays passed in the launching Intent. Only element 0 of TestName and
 * AssetTypeName sets the labels. Accepting stores the full TestAssetId, TestSUID and ASSETSCID
 * arrays as an alert notification, reopens SarasMobileApp with the asset type and closes this
 * screen. Ignoring only closes it.
 */
package excel.k12teacherapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import excel.myClass.R;

public class AssignmentDialog extends Activity{
	
	String[] TestSUID,TestName,TestAssetId,TestSCID,AssetTypeName;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.assignmentdialog);
		
		TextView txtName = (TextView)findViewById(R.id.TestName);
		
		Intent intent = getIntent();
		TestSUID = intent.getStringArrayExtra("TestSUID");
		TestName = intent.getStringArrayExtra("TestName");
		TestAssetId = intent.getStringArrayExtra("TestAssetId");
		TestSCID = intent.getStringArrayExtra("ASSETSCID");
		AssetTypeName = intent.getStringArrayExtra("AssetTypeName");
			
		txtName.setText("Take "+TestName[0]);
		
		Button btnGoToAssignment = (Button) findViewById(R.id.btnGoToAssignments);
		String text = null;
		// For an asset type other than the four listed, text stays null, and concatenation shows
		// it as "null".
		if(AssetTypeName[0].equals("Test")){
			text = "Test";
		}else if(AssetTypeName[0].equals("Assignment")){
			text = "Assignment";
		}else if(AssetTypeName[0].equals("LabActivities")){
			text = "LabActivity";
		}else if(AssetTypeName[0].equals("Package")){
			text = "Lesson";
		}
		btnGoToAssignment.setText("Go To "+text);
		
		Button btnIgnore = (Button) findViewById(R.id.btnIgnore);
		btnIgnore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	    
	    btnGoToAssignment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				DatabaseHandler db = new DatabaseHandler(AssignmentDialog.this);
				db.insertIntoAlertNotificationTable(TestAssetId,TestSUID,TestSCID);

				Intent openTestTaking = new Intent(AssignmentDialog.this,SarasMobileApp.class);
				// CLEAR_TOP reuses a running SarasMobileApp by closing the activities above it,
				// instead of stacking a new copy.
				openTestTaking.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				openTestTaking.putExtra("NotificationType",AssetTypeName[0]);
				startActivity(openTestTaking);					
				finish();
			}
		});
		
	}
	
}

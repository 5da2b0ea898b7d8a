/*
 * Uploads a teacher's offline review results for assignments, lab activities and tests to a SOAP
 * service, then marks the matching local SQLite rows as uploaded. A start intent carries three
 * comma-separated id lists, and onStartCommand hands them to a worker thread. The worker passes
 * each id through UploadScedulesOffRevData, and each test id first through
 * UploadScedulesOffEssTypMarks. Each of these reads pending rows through sqliteHelper, builds an
 * XML payload inside a SOAP envelope, sends it with sendServiceReqAndGetXmlRes, and gives the
 * returned string to a parser that writes status and marks back. Most methods replace the shared
 * sh field with a new helper before querying, while parseAndUpdateAssignRepTable uses the one its
 * caller set.
 */
package excel.k12teacherapp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ReviewUploader extends Service {
	/**
	 * Shared database helper, reassigned by most methods. A method that does not create its own
	 * uses whichever helper was set last, and the field is null until one of them has run.
	 */
	sqliteHelper sh;
	/**
	 * Static handle to the running instance: set on create and on each start, and cleared in
	 * onDestroy.
	 */
	public static ReviewUploader mthis;
	/**
	 * Connection settings read from shared preferences in onCreate; each is an empty string when
	 * never stored.
	 */
	private String SERVICE_URL;
	private String REPOSITORY_PATH=null;
	private String DOWNLOAD_PATH=null; 
	/**
	 * Values stored in the UploadedStatus columns. Rows still holding NOT_UPLOADED are picked up
	 * by both upload queries, and a row switches to UPLOADED only when the service reply confirms
	 * it.
	 */
	public static String NOT_UPLOADED="0";  //False
	public static String UPLOADED="1";  //TRUE
	boolean isReviewUploaderRunning = false;
	private String TAG="com.excel.k12teacherapp.ReviewUploader";
	public static final int CONNECTIVITY_MSG = 0;
	/**
	 * QuestionType value that marks a question as essay type; only the marks of those questions
	 * are sent by UploadScedulesOffEssTypMarks.
	 */
	public static String EssayTypeQuestionId="10";
	
	/**
	 * Returning null means clients cannot bind, so the service only works through start commands.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {          
		mthis=this;
		// The preference file is opened in private mode (0). The three settings are read only here
		// and not reloaded on later start commands, so they must be stored before the service is
		// created.
		SharedPreferences sharedpreferences = getSharedPreferences("com.excel.k12teacherapp", 0);
		SERVICE_URL = sharedpreferences.getString("com.excel.k12teacherapp.SERVICE_URL", "");
		Log.i(TAG,"SERVICE_URL= "+SERVICE_URL);
		REPOSITORY_PATH = sharedpreferences.getString("com.excel.k12teacherapp.REPOSITORY_PATH", "");
		Log.i(TAG,"REPOSITORY_PATH= "+REPOSITORY_PATH);
		DOWNLOAD_PATH=sharedpreferences.getString("com.excel.k12teacherapp.DOWNLOAD_PATH", "");
		Log.i(TAG,"DOWNLOAD_PATH= "+DOWNLOAD_PATH);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mthis=this;
		// Each extra holds a comma-separated id list such as '12,15', and all three extras are
		// expected to be present.
		Bundle e= intent.getExtras();
		final String AssignScIds=e.getString("AssignScIds");
		Log.i(TAG,"AssignScIds= "+AssignScIds);
		final String LabActScIds=e.getString("LabActScIds");
		Log.i(TAG,"LabActScIds= "+LabActScIds);
		final String TestScIds=e.getString("TestScIds");
		Log.i(TAG,"TestScIds= "+TestScIds);
		
		// Uploads run on a separate thread because the web service call in
		// sendServiceReqAndGetXmlRes returns its result directly and so blocks the calling thread.
		Thread t = new Thread(new Runnable() {
		public void run() {
		// Looper.prepare gives the worker a message queue, which Handler-based work started on
		// this thread needs. Looper.loop below then keeps the thread serving that queue until the
		// looper is quit.
		Looper.prepare();
		try {
			// The three kinds run in this order and stop at the first checked exception, so a
			// failure in assignments skips the lab and test lists. Rows already confirmed stay
			// UPLOADED, and the rest are picked up again when their ids are passed in a later
			// start.
			uploadAssignSc(AssignScIds);
			uploadLabActSc(LabActScIds);
			uploadTestSc(TestScIds);
			SarasMobileApp.displayToast("Uploaded successfully");
		} catch (JSONException e) {
			e.printStackTrace();
			SarasMobileApp.displayToast("Upload failed");
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			SarasMobileApp.displayToast("Upload failed");
		} catch (SAXException e) {
			e.printStackTrace();
			SarasMobileApp.displayToast("Upload failed");
		} catch (IOException e) {
			e.printStackTrace();
			SarasMobileApp.displayToast("Upload failed");
		}
		Looper.loop();
		}
		});
		t.start();
		// START_NOT_STICKY: if the process is killed, the system does not recreate the service for
		// this intent, so an interrupted upload waits for the next explicit start.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		mthis=null;
	}
	
	private void uploadAssignSc(String AssignScIds) throws JSONException, ParserConfigurationException, SAXException, IOException
	{
		Log.i(TAG,"AssignScIds= "+AssignScIds);
		// split keeps the ids in their given order. An empty string yields one empty id, which
		// matches only rows whose id column is empty.
		String[] array = AssignScIds.split(",");
		for(int i=0;i<array.length;i++)
		{
			UploadScedulesOffRevData(array[i],"Assignment");
		}
	}
	
	private void uploadLabActSc(String labActScIds) throws JSONException, ParserConfigurationException, SAXException, IOException
	{
		Log.i(TAG,"LabActScIds= "+labActScIds);
		String[] array = labActScIds.split(",");
		for(int i=0;i<array.length;i++)
		{
			UploadScedulesOffRevData(array[i],"LabAct");
		}
	}
	
	private void uploadTestSc(String TestScIds) throws JSONException, ParserConfigurationException, SAXException, IOException
	{
		Log.i(TAG,"TestScIds= "+TestScIds);
		String[] array = TestScIds.split(",");
		for(int i=0;i<array.length;i++)
		{
			// Essay marks go first because their query selects only users still NOT_UPLOADED in
			// TestReportUserDetails, and the review upload that follows marks confirmed users
			// UPLOADED.
			UploadScedulesOffEssTypMarks(array[i]);
			UploadScedulesOffRevData(array[i],"Test");
		}
	}
	/**
	 * Deletes one test schedule's rows from the three question tables; no files and no report rows
	 * are touched.
	 */
	public void deleteTestReviewData(String SID)
	{
		sh = new sqliteHelper(getApplication().getApplicationContext());
		sh.ExecQuery("delete from AssessmentTrackSubmitted where ScheduleID='"+SID+"'");
		sh.ExecQuery("delete from Questions where ScheduleID='"+SID+"'");
		sh.ExecQuery("delete from QuestionChoices where ScheduleID='"+SID+"'");
	}
	public void deleteLabActReviewData(String SID) throws JSONException, IOException
	{
		sh = new sqliteHelper(getApplication().getApplicationContext());
		// The extracted folder path must be read before the TemplateBasedActivity rows are deleted
		// below. Because of limit 1, only the first non-null path found has its folder removed.
		String fetchLabActExtractedPathQry="select ExtractedPath from TemplateBasedActivity where scheduleid='"+SID+"'" +
				" AND ExtractedPath is not null limit 1";
		JSONArray fetchLabActExtractedPathQryRes=sh.ExecQuery(fetchLabActExtractedPathQry);
		if(fetchLabActExtractedPathQryRes.length()>0)
		{
			String ExtractedPath=fetchLabActExtractedPathQryRes.getJSONObject(0).getString("ExtractedPath");
			File f1 = new File(ExtractedPath);
			// FileUtils.deleteDirectory removes the folder recursively and silently skips a
			// missing one. If it cannot delete, it throws IOException, and the row deletions below
			// are then skipped.
			FileUtils.deleteDirectory(f1);
		}
		sh.ExecQuery("delete from Activities_metadata where scheduleid='"+SID+"'");
		sh.ExecQuery("delete from TemplateBasedActivity where scheduleid='"+SID+"'");	
	}
	/**
	 * Same steps as deleteLabActReviewData, applied to the assignment preview tables.
	 */
	public void deleteAssignmentReviewData(String SID) throws JSONException, IOException
	{
		sh = new sqliteHelper(getApplication().getApplicationContext());
		String fetchAssignmentExtractedPathQry="select ExtractedPath from AssignmentPreview where scheduleid='"+SID+"'" +
				" AND ExtractedPath is not null limit 1";
		JSONArray fetchAssignmentExtractedPathQryRes=sh.ExecQuery(fetchAssignmentExtractedPathQry);
		if(fetchAssignmentExtractedPathQryRes.length()>0)
		{
			String ExtractedPath=fetchAssignmentExtractedPathQryRes.getJSONObject(0).getString("ExtractedPath");
			File f1 = new File(ExtractedPath);
			FileUtils.deleteDirectory(f1);
		}
		sh.ExecQuery("delete from AssignmentPreview_metadata where scheduleid='"+SID+"'");
		sh.ExecQuery("delete from AssignmentPreview where scheduleid='"+SID+"'");
	}
	
	/**
	 * Sends the marks of essay questions for one test schedule, limited to users whose review is
	 * still NOT_UPLOADED, then hands the reply to parseAndUpdateTestRepForEssyMarksTable. Nothing
	 * is sent when no rows match.
	 */
	public void UploadScedulesOffEssTypMarks(String sid) throws JSONException, ParserConfigurationException, SAXException, IOException
	{
		sh = new sqliteHelper(getApplication().getApplicationContext());
		// The nested selects keep only essay questions (QuestionType '10') of this schedule, and
		// ordering by ScheduleUserID keeps each user's answers together in the payload.
		String essayTypeMarksUpldQry="select ScheduleUserID,QuestionID,Marks from AssessmentTrackSubmitted where ScheduleID='"+sid+"'" +
				" AND ScheduleUserID in(select ScheduleUserID from TestReportUserDetails where UploadedStatus='"+NOT_UPLOADED+"') AND QuestionID in" +
						"(select distinct QId from Questions where QuestionType='"+EssayTypeQuestionId+"' AND ScheduleID='"+sid+"') order by ScheduleUserID";
		
		JSONArray essayTypeMarksUpldQryRes=sh.ExecQuery(essayTypeMarksUpldQry);
		if(essayTypeMarksUpldQryRes.length()>0)
		{
			String AssignmentBulkUploadReq=null,AssignmentBulkUploadReq1=null,AssignmentBulkUploadReq2;
			String bulkUploadReq=null;
			// The payload is <XmlData><UserResponses>, then one UserResponse per row, then the
			// closing tags. For example, a row (q1, 4, u) becomes <UserResponse QID='q1'
			// ObtainedMarks='4' ScheduleUserId='u'></UserResponse>.
			AssignmentBulkUploadReq1="<XmlData><UserResponses>";
			for(int i=0;i<essayTypeMarksUpldQryRes.length();i++)
			{
				String ScheduleUserID=essayTypeMarksUpldQryRes.getJSONObject(i).getString("ScheduleUserID");
				AssignmentBulkUploadReq2="<UserResponse QID='"+essayTypeMarksUpldQryRes.getJSONObject(i).getString("QuestionID")+"' ObtainedMarks='"+essayTypeMarksUpldQryRes.getJSONObject(i).getString("Marks")+"' ScheduleUserId='"+ScheduleUserID+"'></UserResponse>";
				AssignmentBulkUploadReq1=AssignmentBulkUploadReq1+AssignmentBulkUploadReq2;	
			}
			AssignmentBulkUploadReq="</UserResponses></XmlData>";
			AssignmentBulkUploadReq=AssignmentBulkUploadReq1+AssignmentBulkUploadReq;
			bulkUploadReq=buildTestEssayMrkUpdateWSReq(AssignmentBulkUploadReq);
			// Resp is the string returned by sendServiceReqAndGetXmlRes. Null there (no Wi-Fi, a
			// failed call, a status other than S001 or a parse error) becomes an IOException, so
			// the worker shows the failure toast and skips the remaining ids.
			String Resp=sendServiceReqAndGetXmlRes(bulkUploadReq);
			Log.i(TAG,"Resp= "+Resp);
			if(Resp==null)
				throw new IOException("No response from service");
			parseAndUpdateTestRepForEssyMarksTable(Resp);
		}
	
	}
	
		
 /**
  * Reads each Test/UserResponse in the reply and rewrites that user's ResultStat and MarksSecured
  * in TestReportUserDetails from local data. UploadedStatus is left alone, because the review
  * upload that runs next sets it.
  */
 public void parseAndUpdateTestRepForEssyMarksTable(String XmlResponse) throws ParserConfigurationException, SAXException, IOException, JSONException
    {
    	sh = new sqliteHelper(getApplication().getApplicationContext());
    	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(XmlResponse));
		Document doc = builder.parse(is);
		String ExtractedDirectoryPath=null;
		// The reply must contain an ExtractedDirectoryPath element, because its first match is
		// read before any update.
		Element e1=(Element) doc.getElementsByTagName("ExtractedDirectoryPath").item(0);
		Log.i("parseXmlAndSharedResRec", "ExtractedDirectoryPathline: " + (getCharacterDataFromElement(e1)));
		ExtractedDirectoryPath=getCharacterDataFromElement(e1).toString();
		NodeList TestList = doc.getElementsByTagName("Test");
		for (int k = 0; k < TestList.getLength(); k++)
		{
			Element tested = (Element) TestList.item(k);
			NodeList UserResponse = tested.getElementsByTagName("UserResponse");	
			for (int i = 0; i < UserResponse.getLength(); i++)
			{
				Element e = (Element) UserResponse.item(i);
				String QID= e.getAttribute("QID");
				String ScheduleUserId= e.getAttribute("ScheduleUserId");
				String ResultStat=e.getAttribute("ResultStat");
				// Fail and Pass, in any letter case, become F and P; any other value is stored as
				// received.
				if(ResultStat.equalsIgnoreCase("Fail"))
					ResultStat="F";
				else if(ResultStat.equalsIgnoreCase("Pass"))
					ResultStat="P";
				Log.i("parseAndUpdateTestRepForEssyMarksTable","ResultStat= "+ResultStat);
				String SubmittedStatus= e.getAttribute("SubmittedStatus");	
				// Marks are summed over distinct (QuestionID, Marks) pairs, so a repeated answer
				// row counts once: rows (q1,5),(q1,5),(q2,3) give 8. A question recorded once as 5
				// and once as 4 adds both. The query filters only by ScheduleUserID, so it covers
				// all questions, not only essay ones.
				String ScheduleUserIDMarksQry="select sum(Marks) AS MarksSecured from (SELECT distinct QuestionID, Marks from AssessmentTrackSubmitted WHERE ScheduleUserID="+DatabaseUtils.sqlEscapeString(ScheduleUserId)+")";
				JSONArray ScheduleUserIDMarksQryRes=sh.ExecQuery(ScheduleUserIDMarksQry);
				if(ScheduleUserIDMarksQryRes.length()>0)
				{
					String MarksSecured=ScheduleUserIDMarksQryRes.getJSONObject(0).getString("MarksSecured");
					// sqlEscapeString wraps each value in single quotes and doubles any quote
					// inside, so attribute values from the reply cannot end the SQL string early.
					String updateScheduleUserQry="update TestReportUserDetails SET ResultStat="+DatabaseUtils.sqlEscapeString(ResultStat)+", MarksSecured="+DatabaseUtils.sqlEscapeString(MarksSecured)+" where ScheduleUserID="+DatabaseUtils.sqlEscapeString(ScheduleUserId);
					Log.i("parseAndUpdateTestRepForEssyMarksTable",updateScheduleUserQry);
					sh.ExecQuery(updateScheduleUserQry);
				}
			}
		}
    }
	public String GetSchedulesForUploading()
	{
		String SchedulesForUploading=null;
		String SchedulesForUploadingQry="select TRUD.TestName, TRUD.TestId,"+
				" (select count(ID) from TestReportUserDetails where SubmittedDate is not null) AS SubCNT,"+
				" (select count(ID) from TestReportUserDetails where UploadedStatus='"+NOT_UPLOADED+"') AS MobEvCnt "+
				" from TestReportUserDetails TRUD, Test T where MobEvCnt>0";
		JSONArray SchedulesForUploadingQryRes=sh.ExecQuery(SchedulesForUploadingQry);
		if(SchedulesForUploadingQryRes.length()>0)
		{
			for(int i=0;i<SchedulesForUploadingQryRes.length();i++)
			{
				
			}
		}
		return SchedulesForUploading;
	}
	
	/**
	 * startIntervalTimer and checkReviewsData call each other, so once started the pair repeats
	 * every 300 ms, creating a new sqliteHelper each round. The Handler binds to the calling
	 * thread's Looper, so the caller must have one.
	 */
	public void startIntervalTimer() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				Log.i("tag", "This'll run 300 milliseconds later");

				try {
					checkReviewsData();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, 300);

	}
	
public void checkReviewsData() throws JSONException{
	sh = new sqliteHelper(getApplication().getApplicationContext());
	startIntervalTimer();
}

/**
 * Wraps the Assignment elements in <XmlData><BulkEditReMarks> and puts that inside a CDATA section
 * of a SOAP 1.2 GetData call. The payload therefore travels as text and must not contain the
 * sequence ]]>.
 */
private String buildAssignmentReviewWSReq(String BulkEditReMarks)
	{
    	String strToSend="<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:tem=\"http://tempuri.org/\">" +
    			"<soap:Header/><soap:Body><tem:GetData><tem:GetDataRequest><tem:XmlInputText><![CDATA[" +
    			"<XmlData><BulkEditReMarks>"+BulkEditReMarks+"</BulkEditReMarks></XmlData>]]></tem:XmlInputText></tem:GetDataRequest></tem:GetData></soap:Body></soap:Envelope>";

    	return strToSend;
	}

	/**
	 * Same envelope as buildAssignmentReviewWSReq, except that the caller supplies the whole
	 * <XmlData> document.
	 */
	private String buildTestEssayMrkUpdateWSReq(String EssayMarksUpdateReq)
	{
		String strToSend="<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:tem=\"http://tempuri.org/\">" +
				"<soap:Header/><soap:Body><tem:GetData><tem:GetDataRequest><tem:XmlInputText><![CDATA["+EssayMarksUpdateReq+"]]></tem:XmlInputText></tem:GetDataRequest></tem:GetData></soap:Body></soap:Envelope>";
		return strToSend;
	}

	/**
	 * Uploads remarks, marks and rubric grades of all NOT_UPLOADED users for one assignment, lab
	 * activity or test, chosen by ActType, in a single request. It then lets
	 * parseAndUpdateAssignRepTable mark the confirmed users UPLOADED.
	 */
	private void UploadScedulesOffRevData(String sid,String ActType) throws JSONException, ParserConfigurationException, SAXException, IOException
	{
    	sh = new sqliteHelper(getApplication().getApplicationContext());
    	String AssignmentBulkUploadReq;
    	String assignmentReviewDataQry=null;
    	String AssignmentReportUserDetailstblName=null;
    	String ID=null;
    	// ActType picks the report table and its id column; the comparison ignores letter case, so
    	// 'test' and 'Test' behave alike.
    	if(ActType.equalsIgnoreCase("Assignment"))
    	{
    		AssignmentReportUserDetailstblName="AssignmentReportUserDetails";
    		ID="AssignmentId";
    	}
    	else if(ActType.equalsIgnoreCase("LabAct"))
    	{
    		AssignmentReportUserDetailstblName="LabActivityReportUserDetails";
    		ID="LabActivityId";
    	}
    	else if(ActType.equalsIgnoreCase("Test"))
    	{
    		AssignmentReportUserDetailstblName="TestReportUserDetails";
    		ID="TestId";
    	}
    		// sid is matched against the id column picked above. For example, sid '7' with LabAct
    		// selects LabActivityReportUserDetails rows where LabActivityId='7'.
    		assignmentReviewDataQry="select MarksSecured,Remarks,ScheduleUserID,StudentID,UserID from "+AssignmentReportUserDetailstblName+" where UploadedStatus='"+NOT_UPLOADED+"' AND "+ID+"='"+sid+"'";
    		Log.i(TAG,"assignmentReviewDataQry= "+assignmentReviewDataQry);		
        JSONArray assignmentReviewDataQryRes=sh.ExecQuery(assignmentReviewDataQry);
        if(assignmentReviewDataQryRes.length()>0)
        {
        	String AssignmentBulkUploadReq1="";
        	String AssignmentBulkUploadReq2;
        	for(int i=0;i<assignmentReviewDataQryRes.length();i++)
        	{
        		String MarksSecured,Remarks,ScheduleUserID,RubricId,SelectedGradeId,StudentID,TeacherID;
        		MarksSecured=assignmentReviewDataQryRes.getJSONObject(i).getString("MarksSecured");
        		Log.i(TAG,"MarksSecured= "+MarksSecured);
        		// htmlEncode escapes <, >, & and both quote marks in the teacher's remarks, so
        		// free text cannot break the Remarks element or close the CDATA wrapper.
        		Remarks=TextUtils.htmlEncode(assignmentReviewDataQryRes.getJSONObject(i).getString("Remarks"));
        		Log.i(TAG,"Remarks= "+Remarks);
        		ScheduleUserID=assignmentReviewDataQryRes.getJSONObject(i).getString("ScheduleUserID");
        		Log.i(TAG,"ScheduleUserID= "+ScheduleUserID);
        		StudentID=assignmentReviewDataQryRes.getJSONObject(i).getString("StudentID");
        		TeacherID=assignmentReviewDataQryRes.getJSONObject(i).getString("UserID");
        		Log.i(TAG,"StudentID= "+StudentID);
        		// Test rows carry no Marks attribute; for tests only the essay marks are sent,
        		// through UploadScedulesOffEssTypMarks.
        		if(ActType.equalsIgnoreCase("Test"))
        			AssignmentBulkUploadReq2="<Assignment ScheduleUserId='"+ScheduleUserID+"' UserID='"+StudentID+"' " +
                		"TeacherId='"+TeacherID+"'><Remarks>"+Remarks+"</Remarks>"; 
        		else
                    AssignmentBulkUploadReq2="<Assignment ScheduleUserId='"+ScheduleUserID+"' Marks='"+MarksSecured+"' UserID='"+StudentID+"' " +
                    		"TeacherId='"+TeacherID+"'><Remarks>"+Remarks+"</Remarks>";
                Log.i(TAG,"AssignmentBulkUploadReq= "+AssignmentBulkUploadReq2);
                // Rubric grades are attached per user, and with no grade rows the Gradings block
                // is left out. One grade row ends the element as
                // ...<Remarks>r</Remarks><Gradings><Rubrics id='a' selectedgradeid='b'
                // /></Gradings></Assignment>.
                String gradeSelRubicQry="select RubricId,SelectedGradeId from UserGrade where scheduleuserid='"+ScheduleUserID+"'";
                JSONArray gradeSelRubicQryRes=sh.ExecQuery(gradeSelRubicQry);
                if(gradeSelRubicQryRes.length()>0)
                {
                	AssignmentBulkUploadReq2=AssignmentBulkUploadReq2+"<Gradings>";
                	for(int j=0;j<gradeSelRubicQryRes.length();j++)
                	{
                		RubricId=gradeSelRubicQryRes.getJSONObject(j).getString("RubricId");
                		Log.i(TAG,"RubricId= "+RubricId);
                		SelectedGradeId=gradeSelRubicQryRes.getJSONObject(j).getString("SelectedGradeId");
                		Log.i(TAG,"SelectedGradeId= "+SelectedGradeId);
                		AssignmentBulkUploadReq2=AssignmentBulkUploadReq2+"<Rubrics id='"+RubricId+"' selectedgradeid='"+SelectedGradeId+"' />"; 
                		Log.i(TAG,"AssignmentBulkUploadReq= "+AssignmentBulkUploadReq2);
                	}
                	AssignmentBulkUploadReq2=AssignmentBulkUploadReq2+"</Gradings>";
                }
                AssignmentBulkUploadReq2=AssignmentBulkUploadReq2+"</Assignment>"; 
                // All users' Assignment elements are joined into one string, so the whole schedule
                // goes in a single request; the per-user outcome is then read from the reply.
                AssignmentBulkUploadReq1=AssignmentBulkUploadReq1+AssignmentBulkUploadReq2;
        	}
        	AssignmentBulkUploadReq=buildAssignmentReviewWSReq(AssignmentBulkUploadReq1);
            Log.i(TAG,"AssignmentBulkUploadReq= "+AssignmentBulkUploadReq);
            String Resp=sendServiceReqAndGetXmlRes(AssignmentBulkUploadReq);
            Log.i(TAG,"Resp= "+Resp);
            
            // Same null handling as the essay upload: the IOException stops the remaining ids and
            // kinds.
            if(Resp==null)
            	throw new IOException("No response from service");
            parseAndUpdateAssignRepTable(Resp,ActType);
        }
	}
	
	private void checkLabActivityReviewData() throws JSONException {
    	String labActReviewDataQry="select MarksSecured,Remarks,ScheduleUserID from LabActivityReportUserDetails where UploadedStatus='"+NOT_UPLOADED+"'";
        JSONArray labActReviewDataQryRes=sh.ExecQuery(labActReviewDataQry);
        if(labActReviewDataQryRes.length()>0)
        {
        	for(int i=0;i<labActReviewDataQryRes.length();i++)
        	{
        		String MarksSecured,Remarks,ScheduleUserID,RubricId,SelectedGradeId;
        		MarksSecured=labActReviewDataQryRes.getJSONObject(i).getString("MarksSecured");
        		Remarks=labActReviewDataQryRes.getJSONObject(i).getString("Remarks");
        		ScheduleUserID=labActReviewDataQryRes.getJSONObject(i).getString("ScheduleUserID");
        		RubricId=labActReviewDataQryRes.getJSONObject(i).getString("RubricId");
        		SelectedGradeId=labActReviewDataQryRes.getJSONObject(i).getString("SelectedGradeId");
        		
        	}
        }
    }
	
	private void checkTestReviewData() throws JSONException {
    	String testReviewDataQry="select MarksSecured,Remarks,ScheduleUserID from TestReportUserDetails where UploadedStatus='"+NOT_UPLOADED+"'";
        JSONArray testReviewDataQryRes=sh.ExecQuery(testReviewDataQry);
        if(testReviewDataQryRes.length()>0)
        {
        	for(int i=0;i<testReviewDataQryRes.length();i++)
        	{
        		String MarksSecured,Remarks,ScheduleUserID,RubricId,SelectedGradeId;
        		MarksSecured=testReviewDataQryRes.getJSONObject(i).getString("MarksSecured");
        		Remarks=testReviewDataQryRes.getJSONObject(i).getString("Remarks");
        		ScheduleUserID=testReviewDataQryRes.getJSONObject(i).getString("ScheduleUserID");
        		RubricId=testReviewDataQryRes.getJSONObject(i).getString("RubricId");
        		SelectedGradeId=testReviewDataQryRes.getJSONObject(i).getString("SelectedGradeId");
        		
        	}
        }
    }
	
	 /**
	  * Marks a user's row UPLOADED for each Remarks element with Status S001 found under
	  * Teacher/EditReMarks in the reply. It uses the sh helper already set by
	  * UploadScedulesOffRevData, and rows with any other status stay NOT_UPLOADED for a later run.
	  */
	 private void parseAndUpdateAssignRepTable(String xml,String actType) throws ParserConfigurationException, SAXException, IOException
	    {
		 	String AssignmentReportUserDetailstblName=null;
	    	if(actType.equalsIgnoreCase("Assignment"))
	    		AssignmentReportUserDetailstblName="AssignmentReportUserDetails";
	    	else if(actType.equalsIgnoreCase("LabAct"))
	    		AssignmentReportUserDetailstblName="LabActivityReportUserDetails";
	    	else if(actType.equalsIgnoreCase("Test"))
	    		AssignmentReportUserDetailstblName="TestReportUserDetails";
	    	
	    	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xml));
			Document doc = builder.parse(is);
			String ExtractedDirectoryPath=null;
			Element e1=(Element) doc.getElementsByTagName("ExtractedDirectoryPath").item(0);
			Log.i("parseXmlAndSharedResRec", "ExtractedDirectoryPathline: " + (getCharacterDataFromElement(e1)));
			ExtractedDirectoryPath=getCharacterDataFromElement(e1).toString();
			
			// getElementsByTagName matches descendants at any depth, so Remarks elements nested
			// deeper under EditReMarks are handled as well.
			NodeList TeacherNodes = doc.getElementsByTagName("Teacher");
			for (int k = 0; k < TeacherNodes.getLength(); k++)
			{
				Element e = (Element) TeacherNodes.item(k);
				NodeList EditReMarksNodes = e.getElementsByTagName("EditReMarks");	
				for (int i = 0; i < EditReMarksNodes.getLength(); i++)
				{
					Element e11 = (Element) EditReMarksNodes.item(i);
					NodeList RemarksNodes = e11.getElementsByTagName("Remarks");
					for (int j = 0; j < RemarksNodes.getLength(); j++)
					{
						Element e111 = (Element) RemarksNodes.item(j);
						String Status= e111.getAttribute("Status");		
						if(Status.equalsIgnoreCase("S001"))
						{
							String ScheduleUserId= e111.getAttribute("ScheduleUserId");
							String Result=e111.getAttribute("Result");
							String SubmittedStatus= e111.getAttribute("SubmittedStatus");
							String UpdateReviewStatusQry=null;
							// For tests only UploadedStatus changes, since their ResultStat comes
							// from the essay-marks step. The other kinds also take ResultStat and
							// status from the reply's Result and SubmittedStatus attributes.
							if(actType.equalsIgnoreCase("Test"))
							{
								UpdateReviewStatusQry="update "+AssignmentReportUserDetailstblName+" SET " +
										"UploadedStatus='"+UPLOADED+"'" +
									" where ScheduleUserID="+DatabaseUtils.sqlEscapeString(ScheduleUserId);
							}
							else 
							{
								 UpdateReviewStatusQry="update "+AssignmentReportUserDetailstblName+" SET " +
											"UploadedStatus='"+UPLOADED+"', " +
											"ResultStat="+DatabaseUtils.sqlEscapeString(Result)+"," +
											"status="+DatabaseUtils.sqlEscapeString(SubmittedStatus) +
										" where ScheduleUserID="+DatabaseUtils.sqlEscapeString(ScheduleUserId);
							}
								 Log.i(TAG,"updateScheduleUserQry= "+UpdateReviewStatusQry);
		                        sh.ExecQuery(UpdateReviewStatusQry);
						}
					}
				}
			}
	    }
	 
	/**
	 * Sends a SOAP GetData request only over an active Wi-Fi connection and expects a reply naming
	 * a zip file. It downloads that file through DownloadFileSync and returns the downloader's
	 * result string; every other path returns null.
	 */
	private String sendServiceReqAndGetXmlRes(String XmlStrToSend)
	{	
		Log.i(TAG,"sendServiceReqAndGetXmlRes");
		Log.i(TAG,"sendServiceReqAndGetXmlRes2");
		Context context = getApplicationContext();
		Log.i(TAG,"sendServiceReqAndGetXmlRes3");
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Service.CONNECTIVITY_SERVICE);
		Log.i(TAG,"sendServiceReqAndGetXmlRes4");
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		Log.i(TAG,"sendServiceReqAndGetXmlRes5");
		String dwnListRespSuccCode="S001";
		String zipFileName=null;
		String downloader_download_rsp=null;
		// Mobile data or no active network leaves the result null, and no request is made.
		if (networkInfo != null) 
		{
			Log.i(TAG,"sendServiceReqAndGetXmlRes6");
		    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
		    {
		    	Log.i(TAG,"sendServiceReqAndGetXmlRes7");
		        if (networkInfo.isConnectedOrConnecting()) 
		        {
		        	Log.i(TAG,"sendServiceReqAndGetXmlRes8");

		        	NativeWebServReqstrSync classMaterialRequestSync = new NativeWebServReqstrSync();
		        	Log.i(TAG,"sendServiceReqAndGetXmlRes9");
				    // Ex holds the failure of the call; when it is set, only a log line is written
				    // and the method returns null.
				    NativeWebServReqstrOutput classMaterialRequestData = classMaterialRequestSync.doInBackgroundSync(new NativeWebServReqstrInput(SERVICE_URL, "GetData", "http://tempuri.org/GetData", XmlStrToSend));
            		Log.i(TAG,"sendServiceReqAndGetXmlRes10");
				    if (classMaterialRequestData.Ex != null)
				    {
        				Log.i(TAG,"sendServiceReqAndGetXmlRes10= "+classMaterialRequestData.Ex);
				    }
				    else {
					     	Log.i(TAG,"data.response= "+classMaterialRequestData.response);
			        		Log.i(TAG,"data.ServerDateTime= "+classMaterialRequestData.serverDate);
			        		SharedResReqResp ret=null;
			        		
							try {
				        		Log.i(TAG,"sendServiceReqAndGetXmlRes11= ");
								ret = parseXmlAndGetZipFileName(classMaterialRequestData.response);
				        		Log.i(TAG,"sendServiceReqAndGetXmlRes12= ");

					// S001 is the success code; any other StatusCode, including '?' for an empty
					// element, skips the download.
					if(ret.mStatus.equalsIgnoreCase(dwnListRespSuccCode))
							{
					     		 Log.i(TAG,"sendServiceReqAndGetXmlRes13= ");

						    DownloadFileSync downloader = new DownloadFileSync(ReviewUploader.this);

					     		Log.i(TAG,"sendServiceReqAndGetXmlRes14= ");

						    JSONArray downloadParams = new JSONArray();
					     		Log.i(TAG,"sendServiceReqAndGetXmlRes15= ");

						    // The remote path is REPOSITORY_PATH plus the full name from the
						    // reply, while the local name is only the second backslash-separated
						    // piece.
						    String zipFileNameWithPath=REPOSITORY_PATH + ret.mZipFileName;
						    downloadParams.put(0, zipFileNameWithPath);
						    downloadParams.put(1, DOWNLOAD_PATH);
						    Log.i(TAG, "-+-+-+-+-+-+-+-+-+zipFileName-+-+-+-+-+-+-+-+-+"  + ret.mZipFileName.toString());
						    // The regex matches one backslash: 'dir\a.zip' gives ['dir','a.zip']
						    // and keeps 'a.zip', while 'x\y\z.zip' keeps 'y'. The name must
						    // contain at least one backslash.
						    String[] parts=(ret.mZipFileName.toString().split("\\\\"));
						    Log.i(TAG, "-+-+-+-+-+-+-+-+-+zipFileName-+-+-+-+-+-+-+-+-+"  + parts.length);
						    zipFileName=parts[1];
						    downloadParams.put(2,zipFileName);
						    // The parameters are, in order: remote path, download folder, file
						    // name and the string 'true'.
						    downloadParams.put(3, "true");		   
						    downloader_download_rsp = downloader.downloadUrl(downloadParams);
						    // 'File Exists' and 'false' are only logged and returned like any
						    // other result, so callers receive these words rather than null.
						    if(downloader_download_rsp.equalsIgnoreCase("File Exists")){

									Log.i(TAG,"File Exists in downloader from MyClass Service");

						    }else
						    if(downloader_download_rsp.equalsIgnoreCase("false")){
						    
										Log.i(TAG,"IOException in downloader from MyClass Service");
						    }
							}else{
					     		 Log.i(TAG,"E00* in NativeWebServReqstrSync from MyClass Service");
							}
							} catch (ParserConfigurationException e) {
								e.printStackTrace();
							} catch (SAXException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
							}

				    }

				    
		        }
		    }
		}
		
		return downloader_download_rsp;
	}
	
	/**
	 * Reads StatusCode and ZipFile from the first GetDataResult element, so the reply must contain
	 * all three elements. Either value becomes '?' when its element has no text.
	 */
	private SharedResReqResp parseXmlAndGetZipFileName(String xml) throws ParserConfigurationException, SAXException, IOException
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		Document doc = builder.parse(is);
		SharedResReqResp ret=new SharedResReqResp();
		Element e = (Element) doc.getElementsByTagName("GetDataResult").item(0);
		Element e1=(Element) e.getElementsByTagName("StatusCode").item(0);
		Log.i("parseXmlAn", "StatusCode: " + (getCharacterDataFromElement(e1)));
		ret.mStatus=getCharacterDataFromElement(e1).toString();
		Element e2=(Element) e.getElementsByTagName("ZipFile").item(0);
		Log.i("parse", "ZipFile: " + (getCharacterDataFromElement(e2)));
		ret.mZipFileName=getCharacterDataFromElement(e2).toString();
		return ret;
	}
	
	/**
	 * Returns the data of the element's first child, or '?' when there is no child or it is not
	 * character data. For example, <a/> and <a><b/></a> both give '?'. Comments are character data
	 * too, so a leading comment's text would be returned.
	 */
	public static String getCharacterDataFromElement(Element e) {
	    Node child = e.getFirstChild();
	    if (child instanceof CharacterData) {
	       CharacterData cd = (CharacterData) child;
	       return cd.getData();
	    }
	    return "?";
	}
	
	/**
	 * Holder for the status code and zip name parsed from a GetData reply.
	 */
	class SharedResReqResp
	{
		public String mStatus;
		public String mZipFileName;
	
	}
 }

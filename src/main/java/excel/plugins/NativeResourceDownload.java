/*
 * Cordova plugin that fetches a lesson's resource package over Wi-Fi and records its contents in
 * the local database. execute reads the service URL, repository path and download path from shared
 * preferences into static fields and creates the database helper. It then hands the callback and
 * arguments to an AsyncTask, whose background step calls sendServiceForResources. That method
 * sends a SOAP GetData request, reads the status and zip name, downloads through DownloadFileSync,
 * stores the returned XML as LessonResources rows and marks the TimeTableSchedules row. The
 * JavaScript callback succeeds, echoing the original params, only when this whole chain returns
 * true.
 */
package excel.plugins;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import excel.k12teacherapp.DownloadFileSync;
import excel.k12teacherapp.NativeWebServReqstrInput;
import excel.k12teacherapp.NativeWebServReqstrOutput;
import excel.k12teacherapp.NativeWebServReqstrSync;
import excel.k12teacherapp.sqliteHelper;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class NativeResourceDownload extends CordovaPlugin {
	private static final String TAG = NativeResourceDownload.class.getCanonicalName();
	/**
	 * These fields are static, so every instance sees the values read by the latest execute call.
	 * They stay empty until execute runs, and they fall back to empty when the preferences lack
	 * the keys.
	 */
	private static String SERVICE_URL = "";
	private static String REPOSITORY_PATH = "";
	private static String DOWNLOAD_PATH = "";
	/**
	 * Created anew on each execute call; sendServiceForResources and DeleteFilesAndDBRecs use it,
	 * so execute must have run first.
	 */
	private sqliteHelper sh = null;
	

	@Override
	public boolean execute(String action, JSONArray params,
			CallbackContext callbackContext) {
		Context context = this.cordova.getActivity().getApplicationContext();
		SharedPreferences sharedpreferences = context.getSharedPreferences(
				"com.excel.k12teacherapp", Context.MODE_PRIVATE);
		SERVICE_URL = sharedpreferences.getString("com.excel.k12teacherapp.SERVICE_URL", "");
		REPOSITORY_PATH = sharedpreferences.getString(
				"com.excel.k12teacherapp.REPOSITORY_PATH", "");
		DOWNLOAD_PATH = sharedpreferences.getString("com.excel.k12teacherapp.DOWNLOAD_PATH", "");
		sh = new sqliteHelper(context);

		NativeResourceDownloadInput inputs = new NativeResourceDownloadInput();
		inputs.context= callbackContext;
		inputs.params=params;
		// Returns true at once; the real result reaches JavaScript later from onPostExecute.
		new NativeResourceDownloadAsynch().execute(inputs);
		return true;
		
				
	}
	/**
	 * Returns true only when the request, the S001 status check, the download and the record
	 * inserts all succeed. Without an active Wi-Fi network it returns false and changes nothing. A
	 * transport failure (data.Ex set) marks the schedule row ResourceDownloaded='2', and full
	 * success marks it '1'. Parse failures, "File Exists", "false" and non-S001 statuses leave the
	 * row unchanged.
	 */
	public boolean sendServiceForResources(String lessonPlanAssetId, String scheduleDetailId) {
		boolean flag = false;
		Context context = this.cordova.getActivity().getApplicationContext();
    	ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getActiveNetworkInfo();
		// Resources are only downloaded over Wi-Fi
		if (mWifi != null && mWifi.getType()==ConnectivityManager.TYPE_WIFI && mWifi.isConnectedOrConnecting()) {
			String ShareResWS = buildShareResourcesWS(lessonPlanAssetId);
			Log.i("NativeResourceDownload", "ShareResRequestXml= "+ShareResWS);
			// This call blocks until the service answers, which is why execute routes the work
			// through the AsyncTask.
			NativeWebServReqstrOutput data = new NativeWebServReqstrSync().doInBackgroundSync(new NativeWebServReqstrInput(SERVICE_URL, "GetData", "http://tempuri.org/GetData", ShareResWS));
			if (data.Ex != null) {
				sh.ExecQuery("update TimeTableSchedules SET ResourceDownloaded='2' where LessonPlanAssetId="+DatabaseUtils.sqlEscapeString(lessonPlanAssetId)+" AND ScheduleDetailId="+DatabaseUtils.sqlEscapeString(scheduleDetailId));
			} else {
				Log.i(TAG, "data.response= "+data.response);
				Log.i(TAG, "data.ServerDateTime= "+data.serverDate);
				try {
					SharedResReqResp sharedResReqResp = parseXmlAndGetZipFileName(data.response);
					if (sharedResReqResp.mStatus.equalsIgnoreCase("S001")){
						DownloadFileSync downloader = new DownloadFileSync(context);
						JSONArray args = new JSONArray();
			            // downloadUrl arguments: [0] the remote path (repository path followed by
			            // the zip name), [1] the local target directory, [2] the bare file name,
			            // and [3] the string "true".
			            args.put(0, REPOSITORY_PATH+sharedResReqResp.mZipFileName);
			            args.put(1, DOWNLOAD_PATH);
			            Log.i(TAG, "-+-+-+-+-+-+-+-+-+zipFileName-+-+-+-+-+-+-+-+-+"+sharedResReqResp.mZipFileName.toString()); 
			            // The regex "\\\\" matches one backslash. "abc\lesson.zip" splits into
			            // ["abc","lesson.zip"], so s[1] is used; a name without a backslash gives
			            // s[0], the whole name. Only the second segment is taken, so "a\b\c.zip"
			            // yields "b".
			            String[] s = sharedResReqResp.mZipFileName.toString().split("\\\\");
			            Log.i(TAG, "-+-+-+-+-+-+-+-+-+zipFileName-+-+-+-+-+-+-+-+-+"+s.length); 
			            args.put(2, s.length > 1 ? s[1] : s[0]);
			            args.put(3, "true"); 
		            
			            String response = downloader.downloadUrl(args);
			            // downloadUrl reports its outcome as a string: "File Exists" and "false"
			            // end without touching the database, and any other value is treated as the
			            // XML describing the extracted resources.
			            if (response.equalsIgnoreCase("File Exists")) {
			            	Log.i(TAG, "File Exists in downloader from MyClass Service");
			            } else if (response.equalsIgnoreCase("false")) {
			            	Log.i(TAG, "IOException in downloader from MyClass Service");
			            } else {
			            	parseXmlAndSharedResRec(response, lessonPlanAssetId, scheduleDetailId);
				            sh.ExecQuery("update TimeTableSchedules SET ResourceDownloaded='1' where LessonPlanAssetId="+DatabaseUtils.sqlEscapeString(lessonPlanAssetId)+" AND ScheduleDetailId="+DatabaseUtils.sqlEscapeString(scheduleDetailId));
				            flag = true;
			            }
					} else {
						Log.i(TAG, "E00* in NativeWebServReqstrSync from MyClass Service");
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
		return flag;
	}
	/**
	 * Builds a SOAP 1.2 envelope whose body wraps an inner XmlData document in CDATA. The asset id
	 * is inserted directly as the LessonPlanAssetId attribute value, so it must contain no double
	 * quote and no "]]>".
	 */
	private String buildShareResourcesWS(String lessonPlanAssetId) {

		String SharedResReqXml = "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:tem=\"http://tempuri.org/\"><soap:Header/><soap:Body><tem:GetData><tem:GetDataRequest><tem:XmlInputText><![CDATA[<XmlData><TCTResources><TCTResource LessonPlanAssetId=\"";
			SharedResReqXml = SharedResReqXml + lessonPlanAssetId;
			SharedResReqXml = SharedResReqXml
					+ "\"></TCTResource></TCTResources></XmlData>]]></tem:XmlInputText></tem:GetDataRequest></tem:GetData></soap:Body></soap:Envelope>";

		return SharedResReqXml;
	}
	
	/**
	 * Removes an asset's extracted folder, then its LessonResources rows. The folder comes from
	 * the first row with a non-null ExtractedDirPath, because parseXmlAndSharedResRec stores that
	 * path only on the first resource. If no such row exists, nothing is deleted, not even rows; a
	 * JSON or IO failure stops before the row delete.
	 */
	public void DeleteFilesAndDBRecs(String lessonPlanAssetId) {
		
		String SelQry = "SELECT ExtractedDirPath FROM LessonResources where LessonPlanAssetId="+DatabaseUtils.sqlEscapeString(lessonPlanAssetId) +" AND ExtractedDirPath is not null";
		JSONArray LessonResourcesJA = sh.ExecQuery(SelQry);
		Log.i("DeleteFilesAndDBRecs", "LessonResourcesJA.length()= "+LessonResourcesJA.length()+" LessonPlanAssetId= "+lessonPlanAssetId);
		if (LessonResourcesJA.length() > 0) {
			
			JSONObject lessonResources;
			try {
				lessonResources = (JSONObject) LessonResourcesJA.get(0);
				String respath = lessonResources.getString("ExtractedDirPath");
				Log.i("DeleteFilesAndDBRecs", "respath= "+respath);
				FileUtils.deleteDirectory(new File(respath));
				sh.ExecQuery("delete from LessonResources where LessonPlanAssetId="+DatabaseUtils.sqlEscapeString(lessonPlanAssetId));
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		
	}
	
	private void deleteFile() {
	}


/**
 * Reads StatusCode and ZipFile from the first GetDataResult element. A missing GetDataResult
 * throws SAXException, which the caller catches and treats as failure. A missing child comes back
 * as "?", which then fails the S001 check.
 */
private SharedResReqResp parseXmlAndGetZipFileName(String data) throws ParserConfigurationException, SAXException, IOException {
	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	  DocumentBuilder db = dbf.newDocumentBuilder();
	  InputSource is = new InputSource();
	  is.setCharacterStream(new StringReader(data));
	  Document doc = db.parse(is); 
	  NodeList sharedresreqs = doc.getElementsByTagName("GetDataResult");
	  Element sharedresreq = (Element)sharedresreqs.item(0);
	  if (sharedresreq == null) {
		  throw new SAXException("GetDataResult element missing");
	  }
	 
	  NodeList line = sharedresreq.getElementsByTagName("StatusCode");
	  Element line2 = (Element) line.item(0);
	  Log.i("parseXme", "StatusCode: " + getCharacterDataFromElement(line2));
	  NodeList lineZipFile = sharedresreq.getElementsByTagName("ZipFile");
	  Element linezipFile = (Element) lineZipFile.item(0);
	  Log.i("parseXme", "ZipFile: " + getCharacterDataFromElement(linezipFile));
	  
	  
	  SharedResReqResp sharedResReqResp = new SharedResReqResp();
	  sharedResReqResp.mStatus = getCharacterDataFromElement(line2);
	  sharedResReqResp.mZipFileName = getCharacterDataFromElement(linezipFile);
	
	  
	  return sharedResReqResp;
	  
}

/**
 * Writes one LessonResources row for each resource element in the downloaded manifest. The text is
 * HTML-unescaped first so that entity-encoded markup parses as real elements. The first
 * ExtractedDirectoryPath element supplies the base folder for every row.
 */
private void parseXmlAndSharedResRec(String data, String lessonPlanAssetId, String ScheduleDetailId) throws ParserConfigurationException, SAXException, IOException {
	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	  DocumentBuilder db = dbf.newDocumentBuilder();
	  InputSource is = new InputSource();
	  System.out.println("XML Data = "+data);
	  data = StringEscapeUtils.unescapeHtml3(data);
	  System.out.println("XML Data = "+data);
	  is.setCharacterStream(new StringReader(data));
	  Document doc = db.parse(is); 
	  NodeList extractedDirectoryPaths = doc.getElementsByTagName("ExtractedDirectoryPath");
	  Element extractedDirectoryPath = (Element)extractedDirectoryPaths.item(0);
	 
	  Log.i("parseXmlAndSharedResRec", "ExtractedDirectoryPathline: " + getCharacterDataFromElement(extractedDirectoryPath));
	  String extractedDirectoryPathStr = getCharacterDataFromElement(extractedDirectoryPath);
	  
	  NodeList resources = doc.getElementsByTagName("resource");
	  for (int i = 0; i < resources.getLength(); i++) {
	    Element resource = (Element)resources.item(i);
	    
	    // get the resource data
	    
	    String resId = resource.getAttribute("resid");
	    Log.i("parseXmlAndSharedResRec", "resid= "+resId);
	    String resName = resource.getAttribute("resname");
	    Log.i("parseXmlAndSharedResRec", "resname= "+resName);
	    String resPath = resource.getAttribute("respath");
	    Log.i("parseXmlAndSharedResRec", "respath= "+resPath);
	    String code=resource.getAttribute("code");
	    Log.i("parseXmlAndSharedResRec", "code= "+code);
	    String metadataName=resource.getAttribute("metadataName");
	    Log.i("parseXmlAndSharedResRec", "metadataName= "+metadataName);
	    // The code attribute names another element in the same document, and that element's text
	    // is the stage description. For example, "A~%!~B~%!~C" becomes "A*B~%!~C" after
	    // replaceFirst and "A*B<br/>*C" after replaceAll. The first marker turns into a bullet,
	    // and each later one into a line break plus a bullet.
	    Node stageData=doc.getElementsByTagName(code).item(0);
	    String stageDesc="";
	    if(stageData!=null){
	    	String stageDescTemp = stageData.getTextContent().replaceFirst("~%!~","*");
	    	stageDesc = stageDescTemp.replaceAll("~%!~","<br/>*");
	    }
	    Log.i("parseXmlAndSharedResRec", "stageDesc= "+stageDesc);
	    
	    // Relative resource paths live under the extracted directory
	    if(!(resPath.contains("http://") || resPath.contains("https://"))) {
	    	// Example: base "/data/x/" with respath "img/a.png" gives "/data/x/img/a.png". The two
	    	// are joined directly, so the base must end with a separator.
	    	resPath=extractedDirectoryPathStr+resPath;
	    }
	    // Only the first row stores ExtractedDirPath, and DeleteFilesAndDBRecs looks for the
	    // folder there.
	    if(i== 0) {
	    	Log.i("parseXmlAndSharedResRec", "insert into LessonResources(resid,resname,respath,LessonPlanAssetId,ExtractedDirPath,ScheduleDetailId, IsShared,MetaDataName,StageDesc,code) values('"+resId+"','"+resName+"','"+resPath+"','"+lessonPlanAssetId+"','"+extractedDirectoryPathStr+"','"+ScheduleDetailId+"','0','"+metadataName+"','"+stageDesc+"','"+code+"')");
		    sh.ExecQuery("insert into LessonResources(resid,resname,respath,LessonPlanAssetId,ExtractedDirPath,ScheduleDetailId,MetaDataName,StageDesc,code) values("+DatabaseUtils.sqlEscapeString(resId)+","+DatabaseUtils.sqlEscapeString(resName)+","+DatabaseUtils.sqlEscapeString(resPath)+","+DatabaseUtils.sqlEscapeString(lessonPlanAssetId)+","+DatabaseUtils.sqlEscapeString(extractedDirectoryPathStr)+","+DatabaseUtils.sqlEscapeString(ScheduleDetailId)+","+DatabaseUtils.sqlEscapeString(metadataName)+","+DatabaseUtils.sqlEscapeString(stageDesc)+","+DatabaseUtils.sqlEscapeString(code)+")");
	    } else {
	    	sh.ExecQuery("insert into LessonResources(resid,resname,respath,LessonPlanAssetId,ScheduleDetailId,MetaDataName,StageDesc,code) values("+DatabaseUtils.sqlEscapeString(resId)+","+DatabaseUtils.sqlEscapeString(resName)+","+DatabaseUtils.sqlEscapeString(resPath)+","+DatabaseUtils.sqlEscapeString(lessonPlanAssetId)+","+DatabaseUtils.sqlEscapeString(ScheduleDetailId)+","+DatabaseUtils.sqlEscapeString(metadataName)+","+DatabaseUtils.sqlEscapeString(stageDesc)+","+DatabaseUtils.sqlEscapeString(code)+")");
	    }
	  }
	  
	}

/**
 * Returns the data of the first child when it is a text or CDATA node. A null element or any other
 * first child gives "?", so callers never see null but must treat "?" as absent. Text split across
 * several nodes is cut short at the first one.
 */
public static String getCharacterDataFromElement(Element e) {
    if (e == null) {
       return "?";
    }
    Node child = e.getFirstChild();
    if (child instanceof CharacterData) {
       CharacterData cd = (CharacterData) child;
       return cd.getData();
    }
    return "?";
}

/**
 * doInBackground runs on a worker thread and onPostExecute on the UI thread. A JSONException while
 * reading params leaves result at its default of false, so the callback reports "Error fetching
 * data".
 */
private class NativeResourceDownloadAsynch extends
			AsyncTask<NativeResourceDownloadInput, Integer, NativeResourceDownloadOutput> {
		@Override
		protected NativeResourceDownloadOutput doInBackground(
				NativeResourceDownloadInput... inputs) {


			NativeResourceDownloadOutput output = new NativeResourceDownloadOutput();
			output.context = inputs[0].context;
			try {
				// params[2] is passed as the lesson plan asset id and params[0] as the schedule
				// detail id.
				output.result=sendServiceForResources(inputs[0].params.getString(2),inputs[0].params.getString(0));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			output.params = inputs[0].params;
			return output;
		}

		@Override
		protected void onPostExecute(
				NativeResourceDownloadOutput output) {

			if(output.result){
				output.context.success(output.params);
			}else{
				output.context.error("Error fetching data");
			}
			
		}
	};

   private class NativeResourceDownloadInput {
			public CallbackContext context;
			public JSONArray params;
	  };
	private class NativeResourceDownloadOutput {
			public CallbackContext context;
			public boolean result;
			public JSONArray params;
	  };	
	  private class SharedResReqResp {
		    public String mStatus;
		    public String mZipFileName;
		  }
	  
	  /**
	   * Estimates the current server time from a stored server timestamp plus the device uptime
	   * elapsed since then. ServerTime is parsed with a US-locale, RFC 1123-style pattern. If
	   * parsing fails, serverTime stays 0 and only the elapsed terms are summed.
	   */
	  public long getServerTime() {

			long serverTime = 0;
			JSONObject globalLocaleObject = new JSONObject();
			SharedPreferences sharedpreferences = cordova.getActivity()
					.getSharedPreferences("Timer", Context.MODE_PRIVATE);
			String serverDateTime = sharedpreferences
					.getString("ServerTime", "");
			long InitialElapsedTime = sharedpreferences.getLong(
					"InitialElapsedTime", 0);
			long PreviousElapsedTime = sharedpreferences.getLong(
					"PreviousElapsedTime", 0);
			long ShutdownPeriod = sharedpreferences.getLong("ShutdownPeriod", 0);
			long CurrentElapsedTime = SystemClock.elapsedRealtime();
			Date currentDate = new Date();
			String getString = "EEE, dd MMM yyyy HH:mm:ss z";
			SimpleDateFormat dateFormat = new SimpleDateFormat(getString,
					Locale.US);
			dateFormat
					.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));

			Date serverDate;
			try {
				serverDate = dateFormat.parse(serverDateTime);

				// This is Asia/Kolkata's offset from UTC at the current instant, 19800000 ms (5 h
				// 30 min), added on top of the parsed epoch millis.
				long NewTimeZoneofATCtime = TimeZone.getTimeZone(
						"Asia/Kolkata").getOffset(
						currentDate.getTime());

				int offset = 0;
				String locale = "Asia/Kolkata";
				System.out.println("locale=" + locale);
				System.out.println("offset of javascript = " + offset);

				serverTime = (long) serverDate.getTime();
				serverTime = serverTime + offset + NewTimeZoneofATCtime;
				globalLocaleObject.put("absoluteOffSet", NewTimeZoneofATCtime);

			} catch (Exception e) {

				System.out.println("getStringexception=" + e.toString());

			}

			// Advance the stored server time by the elapsed device uptime
			long adjustedServerTime = (CurrentElapsedTime - InitialElapsedTime)
					+ ShutdownPeriod + PreviousElapsedTime + serverTime;
			// Example: InitialElapsedTime 1000, CurrentElapsedTime 61000, and ShutdownPeriod and
			// PreviousElapsedTime both 0 give serverTime + 60000 ms.
			return adjustedServerTime;
		}
}

/*
 * Downloads the active user's class sections, subjects and themes through a SOAP GetData call and
 * mirrors them into the local SQLite tables ClassSection, Subject, Theme and LicenseTracking.
 * start() registers a broadcast receiver on a package-specific action and sends the request.
 * onWebServiceBroadcastReceived() checks the reply and, on status S001, hands it to
 * HandleWSResponse, whose message reaches subjectDetailsResponseHandler and then
 * parseSubjectData(). Progress values 30, 60 and 100 and all failures pass through sendResult() to
 * the task handler. Any result that is not INPROGRESS unregisters the receiver and clears the
 * shared singleton, and the userId set in start() filters every later query.
 */
package excel.serversync_subjectdetails;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.norratec.WebServiceWrapper;

import excel.download.DownloadConstants;
import excel.download.DownloadResult;
import excel.k12teacherapp.Connectivity;
import excel.k12teacherapp.ResponseHandler;
import excel.k12teacherapp.sqliteHelper;
import excel.serversync.Constants;
import excel.serversync.TaskResult;
import excel.webservice.HandleWSResponse;
import excel.webservice.WebServiceBroadcastInterface;
import excel.webservice.WebServiceBroadcastReceiver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One sync task for subject details; the static instance field holds it from getInstance() until
 * the first final result passes through sendResult().
 */
public class SubjectDetails implements WebServiceBroadcastInterface {

	private Context context;
	/**
	 * Task handler that receives every TaskResult; when null, results are dropped but the cleanup
	 * in sendResult() still runs.
	 */
	private Handler handler;
	/**
	 * Set to YET_TO_START by the constructor, INPROGRESS when start() runs and COMPLETED as soon
	 * as a what == 1 message arrives; setStatus() lets callers overwrite it.
	 */
	private Constants.ServerSyncStatus status;
	/**
	 * Created and registered in start(); sendResult() unregisters it on the first result that is
	 * neither INPROGRESS nor YET_TO_START.
	 */
	private WebServiceBroadcastReceiver webServiceBroadcastReceiver;
	/**
	 * Reset to null in sendResult()'s finally block, so after a final result the next
	 * getInstance() builds a fresh task.
	 */
	private static SubjectDetails instance;
	/**
	 * Set only by start() from UserDetails; every later query and every inserted row uses it, so
	 * start() must run before any parsing.
	 */
	private String userId = "";
	/**
	 * Receives the message produced by HandleWSResponse: what == 1 carries the DownloadResult to
	 * parse, and any other value is reported as a G1 failure.
	 */
	private Handler subjectDetailsResponseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				if (msg.what == 1) {
					DownloadResult result = (DownloadResult) msg.obj;
					// Status becomes COMPLETED before parsing begins, so getStatus() reports
					// COMPLETED even when parseSubjectData() later fails.
					status = Constants.ServerSyncStatus.COMPLETED;
					parseSubjectData(result);
				} else {
					// The stack trace element at index 0 names the method that creates the
					// Exception, here handleMessage, which becomes the method part of
					// Error_Detail.
					sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(),
							"subjectDetailsResponseHandler","","G1","","",context.getPackageName(),"exception");
				}
			} catch (Exception ex) {
				sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(),
						"subjectDetailsResponseHandler",ex.toString(),"G1","","",context.getPackageName(),"exception");
				ex.printStackTrace();
			}
		}
	};

	// Singleton accessor
	public static SubjectDetails getInstance(Context ctx, Handler taskHandler) {
		// Not synchronized; later calls return the existing object and ignore the context and
		// handler passed in until sendResult() resets instance.
		if (instance == null)
			instance = new SubjectDetails(ctx, taskHandler);
		return instance;
	}

	/**
	 * Public, so callers can also build an object outside the singleton; such an object still sets
	 * the static instance to null when it finishes.
	 */
	public SubjectDetails(Context ctx, Handler taskHandler) {
		this.context = ctx;
		this.handler = taskHandler;
		status = Constants.ServerSyncStatus.YET_TO_START;
	}

	// Status returned in public method
	public Constants.ServerSyncStatus getStatus() {
		return status;
	}
	public void setStatus(Constants.ServerSyncStatus taskStatus) {
		status = taskStatus;
	}
	
	/**
	 * Sends the request asynchronously, and the reply arrives later in
	 * onWebServiceBroadcastReceived(); without network only N1 is reported, with status NONETWORK.
	 */
	public void start() {
		if (Connectivity.isConnected(context)) {
			// Stays non-null only when the request is never sent; the finally block then logs G1
			TaskResult taskResult = new TaskResult(Constants.ServerSyncStatus.CANCELLED, Constants.ServerSyncStatusCodes.C001, "CANCELLED");
			try {
				status = Constants.ServerSyncStatus.INPROGRESS;
				PackageInfo packageInfo = null;
				try {
					packageInfo = context.getPackageManager()
							.getPackageInfo(context.getPackageName(), 0);
				} catch (PackageManager.NameNotFoundException e) {
					// A missing own package becomes a RuntimeException, which the general catch
					// below reports as G1.
					throw new RuntimeException(
							"getPackageManager().getPackageInfo() failed in User class");
				}
				// Package-specific action, used as this receiver's filter and passed to
				// ResponseHandler with the request.
				String action = packageInfo.packageName + "subjectDetailsWebServiceBraodCast";

				webServiceBroadcastReceiver = new WebServiceBroadcastReceiver(
						this);
				// The three-argument registerReceiver overload with flags exists from API 26;
				// older versions use the two-argument one.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					context.registerReceiver(webServiceBroadcastReceiver,
							new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
				} else {
					context.registerReceiver(webServiceBroadcastReceiver,
							new IntentFilter(action));
				}

				sqliteHelper sqLiteAdapter = new sqliteHelper(context);
				// When several users are active, the loop overwrites userId on each row, so the
				// last row returned wins; if the database helper returns null, userId keeps its
				// previous value, initially empty, and the request is still sent.
				if(sqLiteAdapter.getDBBackgroundProcess("K12MyClass",context)!=null){
					String userQuery = "select UserID from UserDetails where isUserActive = 1";
					JSONArray users = sqLiteAdapter.ExecQuery(userQuery);
					if(users != null && users.length() > 0){
						for (int i = 0; i < users.length(); i++) {
							JSONObject userObj = users.getJSONObject(i);
							userId = userObj.getString("UserID");
						}
					}
					// Returning here leaves taskResult set, so the finally block reports G1 as
					// FAILED, and that result also unregisters the receiver registered above.
					if(userId.isEmpty()){
						return;
					}
				}
				
				// Endpoint URL and XmlInputText come from
				// Constants.getServiceAndUserDetailsDecrypt(); a missing key makes getString throw
				// JSONException, reported as G1.
				JSONObject serviceDetailsObj = Constants.getServiceAndUserDetailsDecrypt(context);
				String webServiceURI = serviceDetailsObj.getString("url");
				String XmlInputText = serviceDetailsObj.getString("XmlInputText");
				String methodName = "GetData";

				String tagName = "Subjects";
				// For userId U7 the body reads <XmlData><Subjects><subject userid='U7'
				// subjectID='' type='1' appCode ='OUPI'></subject></Subjects></XmlData>, wrapped
				// in CDATA so it travels as text inside the SOAP envelope.
				String xmlRequest = "<![CDATA[" + "<XmlData>"
						+ "<" + tagName + ">"
						+ "<subject userid='"+ userId + "' subjectID=''" + " type='1' appCode ='OUPI'></subject>"
						+ "</" + tagName + ">"
						+ "</XmlData>]]>";
				
				// This value is the full SOAP request envelope: it is posted as the request body
				// and also stored as callback data under the key request.
				String xmlResponse = DownloadConstants.constructSoapEnvelop(methodName, webServiceURI,XmlInputText,xmlRequest);

				// Create the Header for the SOAP
				TreeMap<String, String> optionsHeader = new TreeMap<String, String>();

				optionsHeader.put("Accept", "**//*");

				WebServiceWrapper.RequestMethod requestMethod = WebServiceWrapper.RequestMethod.POST;
				WebServiceWrapper webServiceWrapper = new WebServiceWrapper(new ResponseHandler(context,action,true), context,true);
				WebServiceWrapper.WebServiceRequest serviceRequest = webServiceWrapper.new WebServiceRequest(
						webServiceURI, requestMethod,WebServiceWrapper.RequestProtocol.SOAP,null, null, optionsHeader, xmlResponse);
				TreeMap<String, Object> callbackData = new TreeMap<String, Object>();
				callbackData.put("request", xmlResponse);
				serviceRequest.setCallBackData(callbackData);
				webServiceWrapper.fetchData(serviceRequest, true, null);
				// After fetchData() the request counts as sent, so taskResult is cleared and the
				// finally block stays silent.
				taskResult = null;
				
				// Progress 30 is INPROGRESS, so sendResult() forwards it and keeps the receiver
				// registered for the reply.
				TaskResult progressResult = new TaskResult();
				progressResult.status = Constants.ServerSyncStatus.INPROGRESS;
				progressResult.completionPercentage = 30;
				Log.d("SubjectDetailsProgress", "" + progressResult.completionPercentage);
				
				sendResult(progressResult);
			} catch (ClassCastException cce) {
				// Each catch clears taskResult first, so a caught exception yields exactly one
				// report (A1, S2 or G1) and no second G1 from the finally block.
				taskResult = null;
				cce.printStackTrace();
				sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(),
						"start",cce.toString(),"A1","","",context.getPackageName(),"exception");
			} catch (NullPointerException npe) {
				taskResult = null;
				npe.printStackTrace();
				sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(),
						"start",npe.toString(),"S2","","",context.getPackageName(),"exception");
			} catch (Exception e) {
				taskResult = null;
				e.printStackTrace();
				sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(),
						"start",e.toString(),"G1","","",context.getPackageName(),"exception");
			} finally {
				if (taskResult != null) {
					sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(),
							"start","","G1","","",context.getPackageName(),"exception");
				}
			}
			
		} else {
			sendErrorLogInformation("","","","N1","","","","network");
		}
	}
	@Override
	public void onWebServiceBroadcastReceived(Intent intent) {
		if (Connectivity.isConnected(context)) {

			// Stays non-null when the response is not handed on; the finally block then logs G1
			TaskResult taskResult = new TaskResult(Constants.ServerSyncStatus.FAILED);
			String webServiceResult = "";
			try {
				TaskResult progressResult = new TaskResult();
				progressResult.status = Constants.ServerSyncStatus.INPROGRESS;
				progressResult.completionPercentage = 60;
				Log.d("SubjectDetailsProgress",
						"" + progressResult.completionPercentage);
				sendResult(progressResult);

				Bundle b = intent.getExtras();
				if (b != null) {
					webServiceResult = b.getString("webserviceresult");
					// A null extra or the word error in any letter case counts as no response: N3
					// is reported as serverNullResponse, which sendErrorLogInformation() maps to
					// NONETWORK with the server error message.
					if (webServiceResult != null && !(webServiceResult
							.toLowerCase().equals("error"))) {
						// The extra is JSON whose response field holds the XML returned by the
						// service; malformed JSON throws JSONException, reported below as S4.
						JSONObject jsonObject = new JSONObject(
								webServiceResult);
						Document webServiceResultDoc = ResponseHandler
								.getXMLDocumentObj(jsonObject.getString("response"));
						Node exceptionNode = webServiceResultDoc
								.getElementsByTagName("exception").item(0);
						String exceptionStr = ResponseHandler
								.getValueByTag(
										(Element) exceptionNode,
										"message");
						// A non-empty message in the first exception element skips the status
						// check and leaves taskResult set, so the finally block reports G1.
						if (exceptionStr.isEmpty()) {
							String statusCode = ResponseHandler
									.getValueByTag(webServiceResultDoc,
											"StatusCode");
							// Only S001 counts as success, and the whole result string is handed
							// on, not just the XML; a null StatusCode would make this switch throw
							// NullPointerException, reported as S2.
							switch (statusCode) {
							case "S001":
								taskResult = null;
								HandleWSResponse handleWSResponse = new HandleWSResponse(
										context,
										subjectDetailsResponseHandler,
										"", getClass().getName());
								handleWSResponse
										.handleWSResponse(webServiceResult);
								break;
							// Any other code keeps taskResult non-null, so the finally block
							// reports G1.
							default:
								taskResult.statusCode = Constants.ServerSyncStatusCodes.E001;
								taskResult.statusMessage = "Failed to fetch data.";
								break;
							}
						}
					} else {
						taskResult = null;
						sendErrorLogInformation(
								new Exception().getStackTrace()[0]
										.getMethodName(),
								"webserviceResponse",webServiceResult,"N3","","",context.getPackageName(),"serverNullResponse");
					}

				}
			} catch (NullPointerException npe) {
				taskResult = null;
				npe.printStackTrace();
				sendErrorLogInformation(
						new Exception().getStackTrace()[0].getMethodName(),
						"webserviceResponse",npe.toString(),"S2","","",context.getPackageName(),"exception");
			} catch (Exception e) {
				taskResult = null;
				sendErrorLogInformation(
						new Exception().getStackTrace()[0].getMethodName(),
						"webserviceResponse",e.toString(),"S4","","",context.getPackageName(),"exception");
				e.printStackTrace();
			} finally {
				if (taskResult != null) {
					sendErrorLogInformation(
							new Exception().getStackTrace()[0].getMethodName(),
							"webserviceResponse","","G1","","",context.getPackageName(),"exception");
				}
			}
		
		} else {
			sendErrorLogInformation("","","","N1","","","","network");
		}
	}
	
	/**
	 * Every result goes to the task handler first; only a result that is not INPROGRESS then ends
	 * the task.
	 */
	private void sendResult(TaskResult result) {
		if (handler != null) {
			// The what field carries the SUBJECT_DETAILS ordinal so a shared task handler can tell
			// which sync task sent the result.
			Message msg = Message.obtain(handler,
					Constants.ServerSyncAction.SUBJECT_DETAILS.ordinal(), result);
			msg.sendToTarget();
		}

		// Progress updates return here, which keeps the receiver registered and the singleton
		// alive until the reply arrives.
		if (result.status == Constants.ServerSyncStatus.INPROGRESS) {
			return;
		}

		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is no longer
			// registered, as after an earlier final result; the catch absorbs it and the finally
			// block still clears instance.
			if (webServiceBroadcastReceiver != null
					&& result.status != Constants.ServerSyncStatus.YET_TO_START) {
				context.unregisterReceiver(webServiceBroadcastReceiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			instance = null;
		}
	}
	
	/**
	 * Applies the downloaded XML in two phases: the loops collect rows and statements, then the
	 * writes run in a fixed order. Success is reported only when the database helper is non-null
	 * and the XML has at least one ClassSections element; otherwise the finally block reports G1.
	 */
	private void parseSubjectData(DownloadResult result) {
		// Stays non-null when no result is sent; the finally block then logs G1
		TaskResult taskResult = null;
		taskResult = new TaskResult(
				Constants.ServerSyncStatus.FAILED,
				Constants.ServerSyncStatusCodes.E001,
				"Subject details is empty from server");
		try {
			// Without network the else branch reports N1, and because taskResult stays set the
			// finally block then also reports G1.
			if (Connectivity.isConnected(context)) {
				JSONArray ClassSecLicencedSubjectID = null;
				sqliteHelper sqLiteAdapter = new sqliteHelper(context);
				if(sqLiteAdapter.getDBBackgroundProcess("K12MyClass",context)!=null){
					JSONObject licencedPlanClassIDObj = null;
					// Builds ClassSectionID -> {planclasid: planclasid} from the user's stored
					// subjects; rows (CS1,P1), (CS1,P2), (CS2,P3) give {CS1:{P1:P1,P2:P2},
					// CS2:{P3:P3}}, and entries the download matches are removed from it later.
					String queryDeletePrloadedForSyllabusChange = "select planclasid,ClassSectionID from Subject where UserID = '"+userId+"'";
					ClassSecLicencedSubjectID = sqLiteAdapter.ExecQuery(queryDeletePrloadedForSyllabusChange);
					licencedPlanClassIDObj = new JSONObject();
					if(ClassSecLicencedSubjectID != null && ClassSecLicencedSubjectID.length() > 0){
						for (int i = 0; i < ClassSecLicencedSubjectID.length(); i++) {
							JSONObject classSection = ClassSecLicencedSubjectID.getJSONObject(i);
							String classSectionID = "";
							// Only rows after the first skip an empty ClassSectionID; the first
							// row is always stored.
							if(licencedPlanClassIDObj.length() > 0){
								classSectionID = classSection.getString("ClassSectionID");
								if(!classSectionID.isEmpty()){
									if(licencedPlanClassIDObj.has(classSectionID)){
										JSONObject classSectionsObj = licencedPlanClassIDObj.getJSONObject(classSectionID);
										classSectionsObj.put(classSection.getString("planclasid"),classSection.getString("planclasid"));
										licencedPlanClassIDObj.put(classSection.getString("ClassSectionID"), classSectionsObj);
									}else{
										JSONObject classSectionsObj = new JSONObject();
										classSectionsObj.put(classSection.getString("planclasid"),classSection.getString("planclasid"));
										licencedPlanClassIDObj.put(classSection.getString("ClassSectionID"), classSectionsObj);
									}

								}
							}else{
								JSONObject classSectionsObj = new JSONObject();
								classSectionsObj.put(classSection.getString("planclasid"),classSection.getString("planclasid"));
								licencedPlanClassIDObj.put(classSection.getString("ClassSectionID"), classSectionsObj);
							}
						}
					}

					Document xmlDoc = null;
					NodeList classSectionNodeList = null;

					ArrayList<String> classISectionDList = new ArrayList<String>();
					ArrayList<String> arrayCreateInsert = new ArrayList<String>();
					ArrayList<String> classInsertArr = new ArrayList<String>();

					String htmlText = result.getXmlData();
					xmlDoc = ResponseHandler
							.getXMLDocumentObj(htmlText);
					classSectionNodeList = xmlDoc.getElementsByTagName("ClassSections");
					JSONObject licensedSubjectID = getLicensedSubjectID(); // Licensed subject IDs per class ID
					JSONObject classSectionObj = createSubjectJson(licensedSubjectID);// converting string to json for table subject
					// With no ClassSections element nothing is written and no success is sent. If
					// the first one has ClassSection children all elements are applied; if it has
					// none, the else branch untags the user's stored data.
					if (classSectionNodeList.getLength() != 0) {
						if (((Element) classSectionNodeList.item(0))
								.getElementsByTagName("ClassSection")
								.getLength() > 0) {
							// These build comma-joined, single-quoted lists over all sections for
							// the IN and NOT IN clauses run after parsing;
							// isClassLevelBooksEnabled ends up holding the last section's value.
							String currentClassSectionID = "";
							String currentPlanClassID = "";
							String currentClassID = "";
							String currentSectionID = "";
							String currentOrderID = "";
							String isClassLevelBooksEnabled = "";
							for (int i = 0; i < classSectionNodeList
									.getLength(); i++) {
								Element classSecNameElement = (Element) classSectionNodeList
										.item(i);
								NodeList classSectionList = classSecNameElement
										.getElementsByTagName("ClassSection");
								for (int j = 0; j < classSectionList
										.getLength(); j++) {
									Element classECEletement = (Element) classSectionList
											.item(j);
									String classSectionID = classECEletement.getAttribute("id");
									// Each ID is added with a trailing comma, for example
									// 'CS1','CS2', which is trimmed after the loops.
									currentClassSectionID = currentClassSectionID + "'" + sqlText(classSectionID) + "',";
									String className = classECEletement.getAttribute("className");
									String sectionName = classECEletement.getAttribute("sectionName");
									String classSectionName = className + "-"
											+ sectionName;
									String classTeacher = classECEletement.getAttribute("classTeacher");
									String subjectClassID = classECEletement
											.getAttribute("ClassID");
									// The raw ClassID goes into the list before the default of 0
									// below is applied; getAttribute returns an empty string for
									// an absent attribute, so the list can hold ''.
									currentClassID += "'" + sqlText(subjectClassID) + "'";
									
									// If classSectionList has
									// >1 then add "," after ClassID.
									if (j < classSectionList.getLength() - 1)
										currentClassID += ",";
									
									currentSectionID = classECEletement.getAttribute("SectionID");
									currentOrderID = classECEletement.getAttribute("orderId");
									// Missing, empty or undefined values default to 0 before they
									// are stored.
									if (subjectClassID == null || subjectClassID.equals("undefined") || subjectClassID.isEmpty()) {
										subjectClassID = "0";
									}
									if (currentSectionID == null || currentSectionID.equals("undefined") || currentSectionID.isEmpty()) {
										currentSectionID = "0";
									}
									if (licensedSubjectID.has(subjectClassID)) {
										licensedSubjectID.getString(subjectClassID);
									}
									if (currentOrderID == null || currentOrderID.equals("undefined") || currentOrderID.isEmpty()) {
										currentOrderID = "0";
									}
									isClassLevelBooksEnabled = classECEletement.getAttribute("isClassLevelBooksEnabled");
									if (isClassLevelBooksEnabled == null || isClassLevelBooksEnabled.equals("undefined") || isClassLevelBooksEnabled.isEmpty()) {
										isClassLevelBooksEnabled = "0";
									}
									// Values follow the column order of the ClassSection insert
									// below, with isUserTaged always 1.
									String classECCreate = "'" + sqlText(classSectionID) + "','" + userId + 
											"','" + sqlText(classSectionName) + "','" + sqlText(classTeacher) + "','" + sqlText(className) + "','" + sqlText(sectionName) + "','" + sqlText(subjectClassID) + 
											"','" + sqlText(currentSectionID) + "','" + sqlText(currentOrderID) + "',1" + ",'" + sqlText(isClassLevelBooksEnabled) + "'";
									classISectionDList.add(classECCreate);
									NodeList subjectInnerList = classECEletement.getElementsByTagName("subject");
									for (int k = 0; k < subjectInnerList.getLength(); k++) {
										Element subjectElement = (Element) subjectInnerList.item(k);
										String subjectName = subjectElement.getAttribute("subjectname");
										String subjectID = subjectElement.getAttribute("subjectid");
										String description = subjectElement.getAttribute("description");
										String planClassID = subjectElement.getAttribute("planclasid");
										String bookID = subjectElement.getAttribute("bookid");
										// orderId is read from the enclosing ClassSection element,
										// not from the subject element.
										String orderID = classECEletement.getAttribute("orderId");
										String transactionType = subjectElement.getAttribute("transactionType");
										String educationLevelName = subjectElement.getAttribute("educationLevelName");
										String subjectCode = subjectElement.getAttribute("SubjectCode");
										String classCode = subjectElement.getAttribute("ClassCode");
										String colorCode = subjectElement.getAttribute("colorCode");
										String chapterCount = subjectElement.getAttribute("chapterCount");
										String lessonCount = subjectElement.getAttribute("lessonPlanCount");
										String eResourceCount = subjectElement.getAttribute("resourceCount");
										String eBookCount = subjectElement.getAttribute("eBookCount");
										String questionCount = subjectElement.getAttribute("questionCount");
										boolean isLicensed = false;
										// A subject counts as licensed when its planclasid appears
										// among the IDs of any License row of this user, as
										// flattened by createSubjectJson().
										if(classSectionObj.has(planClassID)){
											isLicensed = true;}

										if (orderID.equals("undefined") || orderID.isEmpty()) {
											orderID = "0";
										}
										// Every downloaded plan class is collected here, whether
										// its row is later updated or inserted.
										currentPlanClassID += "'" + sqlText(planClassID) + "',";

										// When the user has no stored subjects the map is empty:
										// checkIfPlanClassIdExists() then returns true, but the
										// length check still sends the subject to the insert
										// branch.
										boolean exist = checkIfPlanClassIdExists(licencedPlanClassIDObj, planClassID, classSectionID);
										if (licencedPlanClassIDObj.length() > 0 && exist) {
											// Removing the matched pair keeps
											// checkForExistingClassSectionArray() from untagging
											// this subject at the end.
											deleteExistingPlanClassId(
													licencedPlanClassIDObj,
													planClassID,classSectionID);
											subjectName = excel.k12teacherapp.Constants.stringToASCII(subjectName);
											// An existing row keeps its IDs, order and
											// description; its name, license flag, type, colour
											// and counts are refreshed, and it is tagged again.
											String subjectUpdate = "update Subject set subjectname = '" + sqlText(subjectName)
													+ "' ,isUserTaged=1" 
													+ ",isLicensed='"+ (isLicensed ? 1 : 0) + "',transactionType='" + sqlText(transactionType) + "',classType ='" + sqlText(educationLevelName)
													+ "',subjectBGColor='"+ sqlText(colorCode)+ "',ChapterCount='"+ sqlText(chapterCount)+ "',LessonPlanCount ='"+ sqlText(lessonCount)
													+ "',ResourceCount='"+ sqlText(eResourceCount) + "',EbookCount='"+ sqlText(eBookCount) + "',QuestionCount ='"+ sqlText(questionCount)+ "' " 
													+ "where planclasid ='"+ sqlText(planClassID) + "' and UserID='"+ userId + "' and ClassSectionID='"+ sqlText(classSectionID) + "'";
											arrayCreateInsert.add(subjectUpdate);
										} else {
											subjectName = excel.k12teacherapp.Constants.stringToASCII(subjectName);
											// New rows get IsPreLoaded 0, isUserTaged 1 and an
											// empty SubjectImage, with values in the column order
											// of the insert below.
											String createinsert = "'" + sqlText(subjectClassID) + "','" + sqlText(subjectID)
													+ "','','" + userId + "','" + sqlText(classSectionID) + "','" + sqlText(subjectName) + "','"
													+ sqlText(description) + "','" + sqlText(planClassID) + "','" + sqlText(bookID) + "','"
													+ sqlText(orderID) + "'," + 0 + "," + (isLicensed ? 1 : 0)+ "," +  1 + ",'"
													+ sqlText(transactionType) + "','" + sqlText(educationLevelName) + "','" + sqlText(subjectCode) + "','" + sqlText(classCode)
													+ "','" + sqlText(colorCode) + "','" + sqlText(chapterCount) + "','"
													+ sqlText(lessonCount) + "','" + sqlText(eResourceCount) + "','"
													+ sqlText(eBookCount) + "','" + sqlText(questionCount) + "'";
											arrayCreateInsert.add("insert into Subject(ClassId,subjectid,SubjectImage,UserID,ClassSectionID,subjectname,description,planclasid,bookid,orderId,IsPreLoaded,isLicensed,isUserTaged,TransactionType,classType,SubjectCode,ClassCode,subjectBGColor,ChapterCount,LessonPlanCount,ResourceCount,EbookCount,QuestionCount) values ("
													+ createinsert + ")");
										}
									}
								}
								// The delete runs at once during parsing, once per ThemeNode, and
								// clears every Theme row, not only this user's; the new theme rows
								// are inserted only after all sections are parsed.
								NodeList themeNode = classSecNameElement.getElementsByTagName("ThemeNode");
								for (int themeNodes = 0; themeNodes < themeNode.getLength(); themeNodes++) {

									String queryThemeList = "delete from Theme";
									sqLiteAdapter.ExecQuery(queryThemeList);

									Element elementThemeNode = (Element) themeNode.item(themeNodes);
									NodeList themeList = elementThemeNode.getElementsByTagName("theme");
									for (int themeCount = 0; themeCount < themeList.getLength(); themeCount++) {
										NodeList theme = elementThemeNode.getElementsByTagName("theme");
										Element themeDetails = (Element) theme.item(themeCount);
										String themeTitle = themeDetails.getAttribute("themeTitle");
										String subjectId = themeDetails.getAttribute("subjectId");
										String planClassId = themeDetails.getAttribute("planClassId");
										String classID = themeDetails.getAttribute("classId");
										String classSectionId = themeDetails.getAttribute("classSectionId");
										String orderId = themeDetails.getAttribute("orderId");
										String chapterCounts = themeDetails.getAttribute("chapterCount");
										String lessonCounts = themeDetails.getAttribute("lessonPlanCount");
										String resourceCount = themeDetails.getAttribute("resourceCount");
										String eBookCounts = themeDetails.getAttribute("eBookCount");
										String questionCounts = themeDetails.getAttribute("questionCount");
										String launguageThemeName = themeDetails.getAttribute("launguageThemeName");
										String themeId = themeDetails.getAttribute("themeId");
										Log.d(classSectionId, "parseSubjectData: ");

										String themeQuery = "'" + userId + "','"+ sqlText(classID) + "','" + sqlText(themeTitle) + "','"+ sqlText(classSectionId) + "','"
												+ sqlText(subjectId) + "','" + sqlText(planClassId) + "','" + sqlText(orderId) + "','"+ sqlText(chapterCounts) + "','" + sqlText(lessonCounts) + "','"
												+ sqlText(resourceCount) + "','"	+ sqlText(eBookCounts) + "','" + sqlText(questionCounts) + "','"
												+ sqlText(launguageThemeName) + "','" + sqlText(themeId) + "'";

										classInsertArr.add(themeQuery);
									}
								}
							}
							// Finds tagged sections whose ClassId is absent from the download and
							// passes them to deletePrelodedForSyllabusChange(); this query has no
							// UserID filter.
							String array = "select * from ClassSection where ClassId not in ("
									+ currentClassID
									+ ") and isUserTaged = 1";

							JSONArray ClassisNotInOtherArray = sqLiteAdapter
									.ExecQuery(array);
							if (ClassisNotInOtherArray.length() > 0) {
								excel.k12teacherapp.Constants
										.deletePrelodedForSyllabusChange(
												ClassisNotInOtherArray,
												context);
							}
							// At least one ClassSection was read, so a comma exists; 'CS1','CS2',
							// becomes 'CS1','CS2'.
							currentClassSectionID = currentClassSectionID
									.substring(0, currentClassSectionID
											.lastIndexOf(","));

							// This list is empty when no section has subjects; Math.max stops
							// substring(0, -1) from throwing and yields an empty string, which
							// skips the LicenseTracking updates below.
							currentPlanClassID = currentPlanClassID
									.substring(0, Math.max(0, currentPlanClassID
											.lastIndexOf(",")));
							// The user's sections missing from the download are untagged, and each
							// such row receives the last parsed section's
							// isClassLevelBooksEnabled.
							String updateClassSectionQuery = "update ClassSection set isUserTaged =0"+",isClassLevelBooksEnabled='"+sqlText(isClassLevelBooksEnabled)+"' where UserID = '"
									+ userId
									+ "' and ClassSectionID not in ("
									+ currentClassSectionID + ")";

							sqLiteAdapter.ExecQuery(updateClassSectionQuery);
							// Every downloaded section is inserted, whether or not a row for it is
							// already stored.
							for (int i = 0; i < classISectionDList.size(); i++) {
								sqLiteAdapter
										.ExecQuery("insert into ClassSection(ClassSectionID,UserID,ClassSectionName,IsClassTeacher,ClassName,SectionName,ClassId,SectionId,orderId,isUserTaged,isClassLevelBooksEnabled) values ("
												+ classISectionDList.get(i)
												+ ")");
							}
							for (int i = 0; i < classInsertArr.size(); i++) {
								sqLiteAdapter
										.ExecQuery("insert into Theme(UserID,classId,ThemeName,ClassSectionID,subjectid,PlanClassId,orderId,ChapterCount,LessonPlanCount,ResourceCount,EbookCount,QuestionCount,languageThemeName,themeId) values ("
												+ classInsertArr.get(i)
												+ ")");
							}
							if(!currentPlanClassID.isEmpty()){
								// LicenseTracking rows are tagged when both their class and their
								// plan class were downloaded; every other plan class of the user
								// is untagged by the next query.
								String tagLicenseQuery = "update LicenseTracking set isUserTaged=1 where UserID='"
										+userId+"' and ClassId in ("
										+currentClassID+") and SubjectID in("+currentPlanClassID+")";
								sqLiteAdapter.ExecQuery(tagLicenseQuery);
								String unTagLicenseQuery = "update LicenseTracking set isUserTaged=0 where UserID='"
										+userId+"' and SubjectID not in("+currentPlanClassID+")";
								sqLiteAdapter.ExecQuery(unTagLicenseQuery);
							}
							// Subject updates and inserts run after the section, theme and license
							// writes, in the order they were collected.
							for (int i = 0; i < arrayCreateInsert.size(); i++) {
								sqLiteAdapter.ExecQuery(arrayCreateInsert.get(i));
							}
							// What remains in the map are stored subjects the server no longer
							// lists; they are untagged and marked unlicensed.
							checkForExistingClassSectionArray(licencedPlanClassIDObj);
						}else{
							// No ClassSection in the first ClassSections element: the user's
							// sections, subjects and license tracking rows are kept but all
							// untagged.
							String checkClassSectionQuery = "select ClassSectionID from ClassSection where UserID='"+userId+"'";
							JSONArray checkClassSectionArr = sqLiteAdapter.ExecQuery(checkClassSectionQuery );
							if(checkClassSectionArr.length() > 0){
								String clearClassSectionQuery = "update ClassSection set isUserTaged=0 where UserID='"+userId+"'";
								sqLiteAdapter.ExecQuery(clearClassSectionQuery);
							}
							String checkSubjectQuery = "select planclasid from Subject where UserID='"+userId+"'";
							JSONArray checkSubjectArr = sqLiteAdapter.ExecQuery(checkSubjectQuery );
							if(checkSubjectArr.length() > 0){
								String clearSubjectQuery = "update Subject set isUserTaged=0 where UserID='"+userId+"'";
								sqLiteAdapter.ExecQuery(clearSubjectQuery);
								String clearLicenseQuery = "update LicenseTracking set isUserTaged=0  where UserID='"+userId+"'";
								sqLiteAdapter.ExecQuery(clearLicenseQuery);
							}
						}

						// Sending COMPLETED ends the task, since sendResult() unregisters the
						// receiver and clears the singleton; taskResult is then cleared so the
						// finally block stays silent.
						taskResult = new TaskResult(
								Constants.ServerSyncStatus.COMPLETED,
								Constants.ServerSyncStatusCodes.S001,
								"Subjects details updated");

						taskResult.completionPercentage = 100;
						sendResult(taskResult);
						taskResult = null;
					}
				}
			} else {
				sendErrorLogInformation("","","","N1","","","","network");
			}
		} catch (ClassCastException cce) {
			// Each catch maps an exception type to a code: A1 for casts, S2 for null, S3 for index
			// errors, A2 for SQL and S4 for anything else.
			taskResult = null;
			cce.printStackTrace();
			sendErrorLogInformation(
					new Exception().getStackTrace()[0].getMethodName(),
					"parse",cce.toString(),"A1","","",context.getPackageName(),"exception");
		} catch (NullPointerException npe) {
			taskResult = null;
			npe.printStackTrace();
			sendErrorLogInformation(
					new Exception().getStackTrace()[0].getMethodName(),
					"parse",npe.toString(),"S2","","",context.getPackageName(),"exception");
		} catch (ArrayIndexOutOfBoundsException aioobe) {
			taskResult = null;
			aioobe.printStackTrace();
			sendErrorLogInformation(
					new Exception().getStackTrace()[0].getMethodName(),
					"parse",aioobe.toString(),"S3","","",context.getPackageName(),"exception");
		} catch (SQLException sqle) {
			taskResult = null;
			sqle.printStackTrace();
			sendErrorLogInformation(
					new Exception().getStackTrace()[0].getMethodName(),
					"SQLparsing",sqle.toString(),"A2","","",context.getPackageName(),"exception");
		} catch (Exception e) {
			taskResult = null;
			e.printStackTrace();
			sendErrorLogInformation(
					new Exception().getStackTrace()[0].getMethodName(),
					"parse",e.toString(),"S4","","",context.getPackageName(),"exception");
		} finally {
			if (taskResult != null) {
				sendErrorLogInformation(
						new Exception().getStackTrace()[0].getMethodName(),
						"parse","","G1","","",context.getPackageName(),"exception");
			}
		}

	}

	/**
	 * Prepares a value for a SQL string literal by doubling single quotes, so O'Neil becomes
	 * O''Neil; a null value becomes the text null through String.valueOf.
	 */
	private static String sqlText(String value) {
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Returns true when the map is null or empty, or when an exception occurs; otherwise true only
	 * if the section key exists and holds this plan class. With {CS1:{P1:P1}}: (P1,CS1) gives
	 * true, (P2,CS1) false, (P1,CS2) false.
	 */
	private boolean checkIfPlanClassIdExists(JSONObject json,
			String currentPlanClassID, String classSectionID) {

		boolean isExist = true;
		try {
			if (json != null && json.length() > 0) {
				if(json.has(classSectionID)){
					if(json.has(classSectionID)){
						isExist = json.getJSONObject(classSectionID).has(currentPlanClassID);
					}
				}
				else{
					isExist = false;
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			sendErrorLogInformation(
					new Exception().getStackTrace()[0].getMethodName(),
					"parse","","G1","","",context.getPackageName(),"exception");
		}
		return isExist;
	}
	/**
	 * For each plan class left in the map, sets isUserTaged and isLicensed to 0 on the user's
	 * matching Subject row; values equal their keys, so getString yields the plan class ID. A new
	 * sqliteHelper is created per entry, and a failure stops the remaining updates and is reported
	 * as G1.
	 */
	private void checkForExistingClassSectionArray(JSONObject classobj){
		try {

			Iterator<String> classSectionIDITr = classobj.keys();

			while (classSectionIDITr.hasNext()) {
				String classSectionID = (String) classSectionIDITr.next();
				JSONObject classSectionObj = classobj.getJSONObject(classSectionID);
				Iterator<String> planClassIDITr = classSectionObj.keys();
				if(planClassIDITr.hasNext()){
					while (planClassIDITr.hasNext()) {
						String planClassID = classSectionObj.getString(planClassIDITr.next().toString());
						sqliteHelper sqLiteAdapter = new sqliteHelper(context);
						if(sqLiteAdapter.getDBBackgroundProcess("K12MyClass",context)!=null){
							String query = "update Subject set isUserTaged=0,isLicensed=0 where UserID='"+userId+"' and ClassSectionID ='"+sqlText(classSectionID)+"' and  planclasid ='"+sqlText(planClassID)+"'";
							sqLiteAdapter.ExecQuery(query);
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			sendErrorLogInformation(
					new Exception().getStackTrace()[0].getMethodName(),
					"parse","","G1","","",context.getPackageName(),"exception");
		}
		
	}
	
	/**
	 * Removes one plan class from its section's nested object in place, changing the caller's map;
	 * an absent section or plan class leaves the map unchanged.
	 */
	private void deleteExistingPlanClassId(JSONObject json,
			String currentPlanClassID, String currentClassSectionID) {
		try {
			if(json.has(currentClassSectionID)){
				JSONObject classSection = json.getJSONObject(currentClassSectionID);
				classSection.remove(currentPlanClassID);
			}
		} catch (Exception e) { 
			e.printStackTrace();
			sendErrorLogInformation(
					new Exception().getStackTrace()[0].getMethodName(),
					"parse","","G1","","",context.getPackageName(),"exception");
		}

	}

	/**
	 * Flattens classID -> comma list into a set-like object keyed by plan class ID, dropping the
	 * class grouping, so {10:"P1,P2", 11:"P3"} gives {P1:P1,P2:P2,P3:P3}; on a failure the part
	 * built so far is returned.
	 */
	private JSONObject createSubjectJson(JSONObject licensedSubjects) {
		JSONObject obj = null;
		try {
			Iterator<?> classSectionIDITr = licensedSubjects.keys();
			obj = new JSONObject();
			while (classSectionIDITr.hasNext()) {
				String currentppKey = (String) classSectionIDITr.next();
				String licencedSubjects = licensedSubjects
						.getString(currentppKey);
				String[] licencedSubarr = licencedSubjects.split(",");

				if (licencedSubarr.length > 0) {
					for (int i = 0; i < licencedSubarr.length; i++) {
						String planClassID = licencedSubarr[i];
						obj.put(planClassID, planClassID);
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			sendErrorLogInformation(
					new Exception().getStackTrace()[0].getMethodName(),
					"parse","","G1","","",context.getPackageName(),"exception");
		}

		return obj;
	}

	/**
	 * Reads License.LicencedSubjects for userId: records are separated by ~~~, fields by commas,
	 * with the class ID first and the licensed ID third. "10,a,P1~~~10,b,P2~~~11,c,P3" yields
	 * {10:"P1,P2", 11:"P3"}. Empty, undefined or null records and undefined third fields are
	 * skipped; an empty object is returned when the database helper is null.
	 */
	public JSONObject getLicensedSubjectID() {
		JSONObject obj = null;
		try {
			obj = new JSONObject();
			sqliteHelper sqLiteAdapter = new sqliteHelper(context);
			if(sqLiteAdapter.getDBBackgroundProcess("K12MyClass",context)!=null){
				String query = "select LicencedSubjects from License where UserId = '"+ userId+ "'";
				JSONArray licensedSubjects = sqLiteAdapter.ExecQuery(query);
				if (licensedSubjects.length() > 0) {
					for (int index = 0; index < licensedSubjects.length(); index++) {

						JSONObject currentRecord = licensedSubjects
								.getJSONObject(index);

						String licensedSubject = currentRecord.getString("LicencedSubjects");
						if (licensedSubject != null && !licensedSubject.isEmpty()) {
							String[] licensedsubjectsArr = licensedSubject.split("~~~");
							if (licensedsubjectsArr.length > 0) {
								for (int i = 0; i < licensedsubjectsArr.length; i++) {
									if (licensedsubjectsArr[i] != null
											&& !licensedsubjectsArr[i].isEmpty()) {
										Object Value = licensedsubjectsArr[i];
										if (!"undefined".equals(Value)
												&& !"null".equals(Value)) {
											// A record with fewer than three fields, such as
											// "10,a," whose trailing empty field split drops,
											// throws ArrayIndexOutOfBoundsException, reported as
											// G1; the entries gathered before it are still
											// returned.
											String[] valueArr = licensedsubjectsArr[i].split("\\,");
											String subjectID = valueArr[2];
											String classID = valueArr[0];
											if (subjectID != null && !subjectID.equals("undefined")) {
												if (obj.has(classID)) {
													obj.put(classID,obj.get(classID) + "," + valueArr[2]);
												} else {
													obj.put(classID,valueArr[2]);
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (SQLException sqle) {
			sqle.printStackTrace();
			sendErrorLogInformation(
					new Exception().getStackTrace()[0].getMethodName(),
					"SQLparsing",sqle.toString(),"A2","","",context.getPackageName(),"exception");
		}
		catch (Exception e) {
			e.printStackTrace();
			sendErrorLogInformation(
					new Exception().getStackTrace()[0].getMethodName(),
					"parse","","G1","","",context.getPackageName(),"exception");
		}
		return obj;
	}
	
	/**
	 * Every failure path ends here: it builds a TaskResult carrying an error log JSON and passes
	 * it to sendResult(), so each report also ends the task. network maps to NONETWORK with the
	 * network message, exception to FAILED, and any other type to NONETWORK with the server error
	 * message.
	 */
	private void sendErrorLogInformation(String methodName, String serviceName,String exception,String errorCode,
			String classID,String subjectID,String packageName, String typeOfError){
		try {
			
			// For a G1 raised in start() this reads G1:SubjectDetails:start:start: because the
			// exception text is empty.
			String errorDetail = errorCode + ":" + "SubjectDetails" + ":" + methodName + ":" + serviceName + ":" + exception;
			String moduleName = getClass().getName();
			String errorMessage = null;
			
			TaskResult result = new TaskResult();
			if(typeOfError.equals("network")){
				errorMessage = Constants.constructErrorMessage(Constants.networkMessage, errorCode);
				result.status = Constants.ServerSyncStatus.NONETWORK;
			}else if(typeOfError.equals("exception")){
				errorMessage = Constants.constructErrorMessage(Constants.exceptionMessage, errorCode);
				result.status = Constants.ServerSyncStatus.FAILED;
			}else{
				errorMessage = Constants.constructErrorMessage(Constants.serverErrorMessage, errorCode);
				result.status = Constants.ServerSyncStatus.NONETWORK;
			}
			result.errorCode = errorCode;
			result.errorLogJSONObject = new JSONObject();
			result.errorLogJSONObject.put("ClassID", classID);
			result.errorLogJSONObject.put("SubjectID", subjectID);
			result.errorLogJSONObject.put("Module", moduleName);
			result.errorLogJSONObject.put("Error_Message", errorMessage);
			result.errorLogJSONObject.put("Error_Detail", errorDetail);		
			result.errorLogJSONObject.put("Error_Code", errorCode);
			result.errorLogJSONObject.put("Type_of_error", typeOfError);	 
			sendResult(result);
			
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}

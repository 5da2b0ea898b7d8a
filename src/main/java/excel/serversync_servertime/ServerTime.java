package excel.serversync_servertime;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.SQLException;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.norratec.WebServiceWrapper;
import com.norratec.WebServiceWrapper.RequestMethod;
import com.norratec.WebServiceWrapper.RequestProtocol;
import com.norratec.WebServiceWrapper.WebServiceRequest;

import excel.k12teacherapp.Connectivity;
import excel.k12teacherapp.ResponseHandler;
import excel.k12teacherapp.sqliteHelper;
import excel.serversync.Constants;
import excel.serversync.Constants.ServerSyncAction;
import excel.serversync.Constants.ServerSyncStatus;
import excel.serversync.Constants.ServerSyncStatusCodes;
import excel.serversync.TaskResult;
import excel.webservice.WebServiceBroadcastInterface;
import excel.webservice.WebServiceBroadcastReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the server time and stores it as the active user's last activity time.
 * 
 * Progress and errors are posted to the handler passed in by the caller, so every screen has to handle these messages.
 */
public class ServerTime implements WebServiceBroadcastInterface {
	private Context context;
	private Handler handler;

	private ServerSyncStatus status;
	private static ServerTime instance;
	private WebServiceBroadcastReceiver webServiceBroadcastReceiver;

	/**
	 * @param handler Handler passed on by calling activity for sending the results. 
	 */
	public ServerTime(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		status = ServerSyncStatus.YET_TO_START;
	}

	/**
	 * Returns the current instance while its request is in progress, otherwise creates a new one
	 * and keeps it as the current one.
	 * @param handler Handler passed on by calling activity for sending the results. 
	 * @return the current instance
	 */
	public static ServerTime getInstance(Context context, Handler handler) {
		// A call replaces the current instance unless its request is still in progress, so the
		// in-progress check in start sees the running object.
		if (instance == null || instance.status != ServerSyncStatus.INPROGRESS) {
			instance = new ServerTime(context, handler);
		}
		return instance;
	}

	/** 
	 * @return ServerSyncStatus
	 */
	public ServerSyncStatus getStatus() {
		return status;
	}

	/**
	 * Set the ServerSyncStatus.
	 * 
	 * @param status
	 */
	public void setStatus(ServerSyncStatus status) {
		this.status = status;
	}

	/**
	 * Starts the server time request unless one is already in progress.
	 */
	public void start() {
		if (!Connectivity.isConnected(context)) {
			sendErrorLogInformation("", "", "", "N1", "", "", "", "network");
			return;
		}
		// This result stays non-null only if no path reported anything. The finally block then
		// sends a G1 error, so every handled path must set it to null.
		TaskResult result = new TaskResult(ServerSyncStatus.FAILED, ServerSyncStatusCodes.C001, "CANCELLED");

		try {

			// The check reads this object's status. Returning with result
			// null keeps the finally block from reporting a failure for a request that is already
			// running.
			if (status == ServerSyncStatus.INPROGRESS) {				
				result = null; // not fail status as it is already in progress.
				return;
			}
			status = ServerSyncStatus.INPROGRESS;			

			/* start Server Time Service */
			String packageName;
			PackageInfo packageInfo = null;
			try {
				packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			} catch (NameNotFoundException e) {
				new RuntimeException();
			}
			// The broadcast action is the app package name plus a fixed suffix. The same string
			// goes to ResponseHandler below, so the response intent matches this filter.
			packageName = packageInfo.packageName + "userDetailsWebServiceBraodCast";
			webServiceBroadcastReceiver = new WebServiceBroadcastReceiver(this);

			if (android.os.Build.VERSION.SDK_INT >= 26) {
				context.registerReceiver(webServiceBroadcastReceiver, new IntentFilter(packageName), Context.RECEIVER_NOT_EXPORTED);
			} else {
				context.registerReceiver(webServiceBroadcastReceiver, new IntentFilter(packageName));
			}

			JSONObject dataVaultResult = Constants.getServiceAndUserDetailsDecrypt(context);
			String url = dataVaultResult.getString("url");

			TreeMap<String, String> header = new TreeMap<String, String>();
			header.put("Accept", "*/*");

			RequestMethod requestMethod = RequestMethod.GET;
			WebServiceRequest wbReq = null;
			WebServiceWrapper webServiceWrapper = new WebServiceWrapper(new ResponseHandler(context, packageName, true),
					context, true);
			wbReq = webServiceWrapper.new WebServiceRequest(url, requestMethod, RequestProtocol.SOAP, null, null, header,
					null);

			TreeMap<String, Object> callbackData = new TreeMap<String, Object>();
			String soapEnvString = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tem=\"http://tempuri.org/\">\n"
					+ "   <soapenv:Header/>\n" + "   <soapenv:Body>\n" + "      <tem:GET_SERVER_TIME/>\n" + "   </soapenv:Body>\n"
					+ "</soapenv:Envelope>";
			callbackData.put("request", soapEnvString);
			wbReq.setCallBackData(callbackData);
			webServiceWrapper.fetchData(wbReq, true, null);
			result = new TaskResult(ServerSyncStatus.INPROGRESS);
			// Progress runs 30 when the request is sent, 60 when the response is parsed and 100
			// when it is stored.
			result.completionPercentage = 30;
			/* Send the results to UI thread */
			sendResult(result);
			result = null;
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
			// Frame 0 of a freshly created exception is the enclosing method, so this yields
			// "start".
			sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "Start", "", "G1", "", "",
					context.getPackageName(), "exception");

		} finally {
			if (result != null) {
				sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "Start", "", "G1", "", "",
						context.getPackageName(), "exception");
			}
		}
	}

	/**
	 * Broadcast receiver for the server time service request
	 */
	@Override
	public void onWebServiceBroadcastReceived(Intent intent) {
		// If the network is gone by the time the response arrives, the response is dropped and the
		// task ends with NONETWORK.
		if (!Connectivity.isConnected(context)) {
			sendErrorLogInformation("", "", "", "N1", "", "", "", "network");
			return;
		}
		TaskResult result = new TaskResult(ServerSyncStatus.FAILED);
		try {
			String webServiceResult = intent.getExtras().getString("webserviceresult");
			Log.e("SrvrTmwebservcRsult", "" + webServiceResult);
			if (webServiceResult != null && !webServiceResult.toLowerCase().equals("error")) {
				webServiceResult = new JSONObject(webServiceResult).getString("ServerDateTime");
				// Locale.US lets English day and month names parse on devices set to other
				// locales. getTime gives epoch milliseconds, which is the value stored.
				Date converteddate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US).parse(webServiceResult);

				result = new TaskResult(ServerSyncStatus.INPROGRESS);
				result.completionPercentage = 60;
				/* Send the results to UI thread */
				sendResult(result);
				insertTimeToDatabase(converteddate.getTime());
				// insertTimeToDatabase sends its own completion or error, so nothing more is
				// reported here.
				result = null; // the 60% progress is not a failure
			} else {
				result = null;
				sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "webserviceResponse",
						webServiceResult, "N3", "", "", context.getPackageName(), "serverNullResponse");
			}

		} catch (ClassCastException e) {
			result = null;
			e.printStackTrace();
			sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "webserviceResponse",
					e.toString(), "A1", "", "", context.getPackageName(), "exception");

		} catch (NullPointerException e) {
			result = null;
			e.printStackTrace();
			sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "webserviceResponse",
					e.toString(), "S2", "", "", context.getPackageName(), "exception");

		} catch (Exception e) {
			result = null;
			e.printStackTrace();
			sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "webserviceResponse",
					e.toString(), "S4", "", "", context.getPackageName(), "exception");

		} finally {
			if (result != null) {
				sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "webserviceResponse", "",
						"G1", "", "", context.getPackageName(), "exception");
			}
		}

	}

	/**
	 * Inserting server time into the local database
	 * sends the result to the handler of the calling activity
	 */
	public void insertTimeToDatabase(long time) {
		TaskResult result = new TaskResult(ServerSyncStatus.FAILED, ServerSyncStatusCodes.E001,
				"Server time is empty from server");
		try {
			if (Connectivity.isConnected(context)) {
				String UserID = "";
				sqliteHelper helper = new sqliteHelper(context);
				String packageName = "K12MyClass";

				if (null != helper.getDBBackgroundProcess(packageName, context)) {
					
					//update userActivity table
					JSONArray UserIDResult = helper.ExecQuery("select UserID from UserDetails where isUserActive = 1");
					if (UserIDResult != null &&  UserIDResult.length() > 0) {

						// When several users are active, the last row's UserID is the one used.
						for (int i = 0; i < UserIDResult.length(); i++) {

							JSONObject jObj = UserIDResult.getJSONObject(i);
							UserID = jObj.getString("UserID");

						}
					}
					// With no active user, this returns with result still set, so the finally
					// block reports a G1 error. The same happens when the database or the activity
					// query returns null.
					if(UserID.isEmpty())
					{
						return;
					}
					String sqlStatement = "select LastActivityTime from UserActivity where UserID = " + UserID;

					JSONArray activityResult = helper.ExecQuery(sqlStatement);		

					if (activityResult != null) {
						// Each user keeps one row: it is updated if present and inserted
						// otherwise. The time is stored as the text of the millisecond value.
						if (activityResult.length() > 0) {
							sqlStatement = "update UserActivity set LastActivityTime = '" + time + "' where UserID ='" + UserID+"'";
							helper.ExecQuery(sqlStatement);
						} else {
							String cols = "'" + UserID + "','" + time + "'";
							sqlStatement = "insert into UserActivity  " + " (UserID,LastActivityTime) values(" + cols + ") ";
							helper.ExecQuery(sqlStatement);

						}

						result = new TaskResult(ServerSyncStatus.COMPLETED, ServerSyncStatusCodes.S001, "Server time updated");
						result.completionPercentage = 100;
						/* Send the results to UI thread */
						sendResult(result);
						result = null;
						/* End of UserActivity update */
					}

				}

			} else {
				result = null;
				sendErrorLogInformation("", "", "", "N1", "", "", "", "network");
			}
		} catch (SQLException e) {
			result = null;
			sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "SQLparse", e.toString(), "A2",
					"", "", context.getPackageName(), "exception");
			e.printStackTrace();
		} catch (Exception e) {
			result = null;
			sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "parse", e.toString(), "G1", "",
					"", context.getPackageName(), "exception");
			e.printStackTrace();
		} finally {
			if (result != null) {
				sendErrorLogInformation(new Exception().getStackTrace()[0].getMethodName(), "Parse", "", "G1", "", "",
						context.getPackageName(), "exception");
			}
		}

	}

	/**
	 * Sends the result object to the calling class handler via the specified handler.
	 * Once the task is no longer in progress, the receiver is unregistered and the current instance is cleared.
	 * @param result Result object representing the current status of the task.
	 */
	private void sendResult(TaskResult result) {
		status = result.status;
		if (handler != null) {
			// "what" is the SERVER_TIME ordinal and "obj" is the TaskResult. Handlers shared with
			// other sync tasks must tell them apart by "what".
			Message msg = Message.obtain(handler, ServerSyncAction.SERVER_TIME.ordinal(), result);
			msg.sendToTarget();
		}
		// In-progress results leave the receiver registered so the response can still arrive. Any
		// other status, including every error report, unregisters it and clears the current
		// instance, ending the task.
		if (result.status == ServerSyncStatus.INPROGRESS) {
			return;
		}
		try {
			if (webServiceBroadcastReceiver != null && result.status != ServerSyncStatus.YET_TO_START)
				context.unregisterReceiver(webServiceBroadcastReceiver);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			instance = null;

		}
	}

	private void sendErrorLogInformation(String methodName, String caption, String lineNumber, String errorCode,
			String classID, String subjectID, String packageName, String error_type) {
		try {
			String Error_Detail;
			// For example, an "error" response gives
			// "N3:ServerTime:onWebServiceBroadcastReceived:webserviceResponse:error", because the
			// response text is passed in as lineNumber.
			Error_Detail = errorCode + ":" + "ServerTime" + ":" + methodName + ":" + caption + ":" + lineNumber;
			String Module = getClass().getName();

			String Error_Message;

			TaskResult result = new TaskResult();
			if (error_type.equals("network")) {
				Error_Message = Constants.constructErrorMessage(Constants.networkMessage, errorCode);
				result.status = ServerSyncStatus.NONETWORK;
			} else if (error_type.equals("exception")) {
				Error_Message = Constants.constructErrorMessage(Constants.exceptionMessage, errorCode);
				result.status = ServerSyncStatus.FAILED;

			} else {
				// Any error type other than "network" or "exception" uses the server message but
				// is still reported as NONETWORK.
				Error_Message = Constants.constructErrorMessage(Constants.serverErrorMessage, errorCode);
				result.status = ServerSyncStatus.NONETWORK;

			}

			result.errorCode = errorCode;
			result.errorLogJSONObject = new JSONObject();
			result.errorLogJSONObject.put("ClassID", classID);
			result.errorLogJSONObject.put("SubjectID", subjectID);
			result.errorLogJSONObject.put("Module", Module);
			result.errorLogJSONObject.put("Error_Message", Error_Message);
			result.errorLogJSONObject.put("Error_Detail", Error_Detail);
			result.errorLogJSONObject.put("Error_Code", errorCode);
			result.errorLogJSONObject.put("Type_of_error", error_type);
			sendResult(result);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}

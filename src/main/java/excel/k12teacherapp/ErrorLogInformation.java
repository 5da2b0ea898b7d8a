/*
 * Background service that reports one error to a SOAP endpoint. onHandleIntent reads a JSON error
 * record from the errorLogInformation extra and adds total device memory, OS and app version, the
 * current time and the logged-in user. It escapes the record's text fields into XML attributes,
 * wraps them in a SOAP request and posts it through WebServiceWrapper. Each intent is handled on
 * the IntentService worker thread, and any exception is printed and dropped.
 */
package excel.k12teacherapp;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.norratec.WebServiceWrapper;

import excel.download.DownloadConstants;
import excel.webservice.WebServiceBroadcastReceiver;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TreeMap;

import org.json.JSONObject;

public class ErrorLogInformation extends IntentService
{
	private WebServiceBroadcastReceiver webServiceBroadcastReceiver;

	public ErrorLogInformation()
	{
		// Name given to the IntentService worker thread.
		super("ErrorLogInformation");
	}

	// Escapes a value so it can be placed inside an XML attribute.
	private static String escapeXml(String value)
	{
		// The & is replaced first so the entities added later are not escaped again; e.g. a<b
		// becomes a&lt;b, whereas replacing & last would turn it into a&amp;lt;b.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("'", "&apos;").replace("\"", "&quot;");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		try
		{
			// Intents without extras are ignored.
			if (intent.getExtras() != null)
			{
				double mem = 1048576.0d;
				// memory calculation code
				ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
				ActivityManager activityManager = (ActivityManager)getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
				activityManager.getMemoryInfo(mi);
				// totalMem is in bytes; dividing by 1048576 gives MB, then by 1024 gives GB,
				// floored to two decimals: 2,000,000,000 bytes gives 1907.35 MB, 1.8626 GB,
				// 186.26, floor 186, so 1.86.
				double availableMegs = mi.totalMem / (mem);

				double rate = availableMegs / 1024.0d;
				double memoryTotal = rate * 100;
				memoryTotal = (Math.floor(memoryTotal) / 100.0d);
				PackageInfo pInfo = getApplication().getPackageManager().getPackageInfo(getApplication().getPackageName(), 0);
				String moduleName = pInfo.packageName + "ErrorLofInformation";

				String errorLogInformation = intent.getExtras().getString("errorLogInformation");
				// Invalid JSON throws JSONException, handled by the outer catch; absent keys fall
				// back to the defaults below.
				JSONObject errorLogObj = new JSONObject(errorLogInformation);
				String errorDetails = errorLogObj.optString("Error_Detail", "");
				String errorMessage = errorLogObj.optString("Error_Message", "");
				String classId = errorLogObj.optString("ClassID", "0");
				String subjectId = errorLogObj.optString("SubjectID", "0");
				String moduleNameForErrorLog = errorLogObj.optString("Module", "myClass");
				String typeOfError = errorLogObj.optString("Type_of_error", "exception");

				// The login record must supply url and XmlInputText, or getString throws and
				// nothing is sent.
				JSONObject loginObj = excel.serversync.Constants.getServiceAndUserDetailsDecrypt(getApplicationContext());
				String url1 = loginObj.getString("url");
				String xmlText = loginObj.getString("XmlInputText");
				String userId = loginObj.optString("UserId", "");
				Calendar calender = Calendar.getInstance();
				// Locale.US keeps the digits ASCII whatever the device language.
				String reportedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(calender.getTime());
				String deviceMemory = String.valueOf(memoryTotal);
				String Osversion = Build.VERSION.RELEASE;

				// The record's text fields go through escapeXml because each sits inside a
				// single-quoted attribute; RoleType is fixed at 1 and isZipRequired at 0, and the
				// payload is passed as CDATA to constructSoapEnvelop with the method name
				// SaveErrorLogInfo.
				String xml = DownloadConstants.constructSoapEnvelop("SaveErrorLogInfo", url1, xmlText,
						"<![CDATA[<XmlData><ErrorLogInfo><ErrorLogInfos ErrorMessage ='" + escapeXml(errorMessage) + "'" + " ErrorDetail ='" + escapeXml(errorDetails)
								+ "' ReportedDate ='" + reportedDate + "' UserID ='" + userId + "' RoleType = '" + 1 + "'" + " ClassID = '"
								+ escapeXml(classId) + "' SubjectID ='" + escapeXml(subjectId) + "' " + "ModuleName ='" + escapeXml(moduleNameForErrorLog)
								+ "' ApplicationVersion = '"
								+ getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName + "'"
								+ " OperatingSystemName = 'Android' OperatingSystemVersionInfo = '" + Osversion + "' DeviceMemory ='" + deviceMemory
								+ "' Remarks = 'None'/></ErrorLogInfo><isZipRequired>0</isZipRequired></XmlData>]]>");

				TreeMap<String, String> headerParams = new TreeMap<String, String>();
				headerParams.put("Accept", "*/*");
				WebServiceWrapper.RequestMethod requestMethod = WebServiceWrapper.RequestMethod.POST;

				WebServiceWrapper webServiceWrapper = new WebServiceWrapper(new ResponseHandler(getApplicationContext(), moduleName, true),
						getApplicationContext(), true);

				WebServiceWrapper.WebServiceRequest moduleConfigRequest = webServiceWrapper.new WebServiceRequest(url1, requestMethod,
						WebServiceWrapper.RequestProtocol.SOAP, null, null, headerParams, xml);

				TreeMap<String, Object> callBackData = new TreeMap<String, Object>();
				// The request XML is attached as callback data under the key request.
				callBackData.put("request", xml);

				moduleConfigRequest.setCallBackData(callBackData);

				webServiceWrapper.fetchData(moduleConfigRequest, true, null);

			}
		}
		catch (Exception e)
		{
			// Any failure, including JSON errors and a package lookup failure, is printed and the
			// intent is dropped without retry.
			e.printStackTrace();
		}
	}

}

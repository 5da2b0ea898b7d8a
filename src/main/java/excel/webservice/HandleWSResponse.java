package excel.webservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.norratec.AsyncTaskManager;
import com.norratec.Status;

import org.json.JSONObject;
import org.w3c.dom.Document;

import excel.download.DownloadFile;
import excel.download.DownloadInput;
import excel.download.DownloadResult;
import excel.k12teacherapp.ResponseHandler;

/**
 * Turns a sync step's web-service reply into a DownloadResult for the step's Handler (what 1):
 * with isZipRequired 1 the reply's ZipFile is downloaded from the repository and unpacked by
 * DownloadFile, else the (decrypted) reply itself is handed on. Failures post what -1.
 */
public class HandleWSResponse {

	private final Context context;
	private final Handler handler;
	private final String callBack;
	private final String tag;
	private final JSONObject otherInputs;

	public HandleWSResponse(Context context, Handler handler, String callBack, String tag) {
		this(context, handler, callBack, tag, null);
	}

	public HandleWSResponse(Context context, Handler handler, String callBack, String tag, JSONObject otherInputs) {
		this.context = context;
		this.handler = handler;
		this.callBack = callBack;
		this.tag = tag;
		this.otherInputs = otherInputs;
	}

	public void handleWSResponse(String webserviceresult) {
		try {
			JSONObject result = new JSONObject(webserviceresult);
			String response = result.getString("response");
			Document document = ResponseHandler.getXMLDocumentObj(response);
			String fileType = otherInputs != null ? otherInputs.optString("fileType", ".xml") : ".xml";

			if ("1".equals(result.optString("isZipRequired"))) {
				String zipFile = ResponseHandler.getValueByTag(document, "ZipFile").replace('\\', '/');
				SharedPreferences preferences = context.getSharedPreferences("com.excel.k12teacherapp", Context.MODE_PRIVATE);
				DownloadInput downloadInput = new DownloadInput();
				downloadInput.fileUrl = preferences.getString("com.excel.k12teacherapp.REPOSITORY_PATH", "") + zipFile;
				downloadInput.dirName = preferences.getString("com.excel.k12teacherapp.DOWNLOAD_PATH", "");
				downloadInput.fileName = zipFile.substring(zipFile.lastIndexOf('/') + 1);
				downloadInput.zipFileName = downloadInput.fileName;
				downloadInput.overwrite = "true";
				downloadInput.taskID = tag;
				downloadInput.fileType = fileType;
				downloadInput.callBack = callBack;
				downloadInput.handler = handler;
				downloadInput.isReturnResultRequired = true;

				DownloadFile downloadFile = new DownloadFile(context, downloadInput);
				if (AsyncTaskManager.getInstance().startTask(downloadFile, tag, true) == Status.STARTED) {
					downloadFile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					Message.obtain(handler, -1).sendToTarget();
				}
			} else {
				DownloadResult downloadResult = new DownloadResult();
				downloadResult.setCallBack(callBack);
				downloadResult.setXmlData(".json".equals(fileType)
						? ResponseHandler.getValueByTag(document, "ResponseData") : response);
				Message.obtain(handler, 1, downloadResult).sendToTarget();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Message.obtain(handler, -1).sendToTarget();
		}
	}
}

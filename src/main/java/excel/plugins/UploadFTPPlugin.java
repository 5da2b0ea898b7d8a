/*
 * A Cordova plugin that uploads local files to an FTP server. "ConfigFTP" stores the server, user,
 * password and folder in static fields. "UploadFTPPlugin" sets the same fields from arguments 1 to
 * 4, then passes argument 0, a '|'-separated list of local paths, to UploadAssignmentDetails. Each
 * file goes into its own randomly named subfolder over a fresh connection, and the callback
 * receives the matching remote paths.
 */
package excel.plugins;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import excel.k12teacherapp.ProgressInputStream;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;
import java.util.UUID;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class UploadFTPPlugin extends CordovaPlugin {
	/**
	 * These fields are static, so values set by either action are shared by every instance of the
	 * plugin and persist until overwritten.
	 */
	private static String SERVERNAME,USERNAME,PASSWORD, FOLDERNAME;
	@Override
	public boolean execute(String arg0, JSONArray data,	CallbackContext callbackContext) throws JSONException {
		// The argument layouts differ: the upload action has the path list at 0 and the settings
		// at 1 to 4, while ConfigFTP has the settings at 0 to 3.
		if (arg0.equalsIgnoreCase("UploadFTPPlugin")) 
		{
			Log.i("UploadFTPPlugin", "UploadFTPPlugin Called" + arg0+" >> data :: "+data.getString(0).toString());
			SERVERNAME=data.getString(1).toString();
			Log.i("UploadFTPPluginexecute", "SERVERNAME= "+SERVERNAME);
			USERNAME=data.getString(2).toString();
			Log.i("UploadFTPPluginexecute", "USERNAME= "+USERNAME);
			PASSWORD=data.getString(3).toString();
			Log.i("UploadFTPPluginexecute", "PASSWORD= ****");
			FOLDERNAME=data.getString(4).toString();
			Log.i("UploadFTPPluginexecute", "FOLDERNAME= "+FOLDERNAME);
			UploadAssignmentDetails(data.getString(0).toString(),callbackContext);
		}
		else if (arg0.equalsIgnoreCase("ConfigFTP")) 
		{
			SERVERNAME=data.getString(0).toString();
			Log.i("UploadFTPPluginexecute", "SERVERNAME= "+SERVERNAME);
			USERNAME=data.getString(1).toString();
			Log.i("UploadFTPPluginexecute", "USERNAME= "+USERNAME);
			PASSWORD=data.getString(2).toString();
			Log.i("UploadFTPPluginexecute", "PASSWORD= ****");
			FOLDERNAME=data.getString(3).toString();
			Log.i("UploadFTPPluginexecute", "FOLDERNAME= "+FOLDERNAME);
			callbackContext.success("success");			
		}
		return true;
	}
	/**
	 * This handler is passed to ProgressInputStream; handleMessage is empty, so any message posted
	 * to it is dropped.
	 */
	Handler progressHandler1 = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
		}
	};
	public void UploadAssignmentDetails(final String userPaths,final CallbackContext callbackContext)
	{
		Log.i("UploadFTPPlugin", "In UploadAssignmentDetails method userPath :: "+userPaths);
		// A null or empty userPaths skips the loop, and the callback receives an empty string.
		String filePaths="";
		if(userPaths != null)
		{
			Log.i("UploadFTPPlugin", "In UserPath != null, userPath :: "+userPaths);
			if (userPaths.length() > 0) 
			{
				// StringTokenizer skips empty tokens, so "a||b" yields two paths.
				StringTokenizer token = new StringTokenizer(userPaths, "|");
				while (token.hasMoreTokens()) 
				{
					Log.i("UploadFTPPlugin", "Inside token.hasMoreTokens() :: "+token.hasMoreTokens());
					String path = token.nextElement().toString();
					Log.i("UploadFTPPlugin", "Inside while, path :: "+path);
					// The file name is the text after the last '/'; for example,
					// "/sdcard/x/report.pdf" gives "report.pdf". A path with no '/' is used whole.
					String fileupload = path.split("/")[(path.split("/").length-1)].toString();
					Log.i("UploadFTPPlugin", "Inside while -> , fileName :: "+fileupload);
					FTPClient ftpClient = new FTPClient();
					new Handler();
					// subPath is the first 8 characters of a random UUID. The remote path is
					// appended before the upload is attempted. For example, "3f2a9c1b" with
					// "report.pdf" adds ".../UploadRepository/3f2a9c1b/report.pdf|", so a
					// non-empty result ends with '|'.
					String subPath=((String) UUID.randomUUID().toString().subSequence(0, 8));
					filePaths=filePaths+"Saras/ContentPackaging/UploadRepository/"+subPath+"/"+fileupload+"|";
					Log.i("UploadFTPPlugin", "returnStr path :: "+filePaths);
					try 
					{
						ftpClient.connect(InetAddress.getByName(SERVERNAME));
						if (!ftpClient.login(USERNAME, PASSWORD))
						{
							callbackContext.error("IOException");
							return;
						}
						ftpClient.makeDirectory(FOLDERNAME+"/"+subPath+"/");
						ftpClient.changeWorkingDirectory(FOLDERNAME+"/"+subPath+"/");
						// 250 is the FTP reply code for a completed file action; here it confirms
						// the change into the new folder. Any other reply ends the whole call with
						// "IOException".
						if (ftpClient.getReplyString().contains("250"))
						{
							Log.i("UploadFTPPlugin", "Inside ftpClient.getReplyString().contains(250) method :: "+ftpClient.getReplyString().contains("250"));
							// Binary type sends the file bytes unchanged, and passive mode makes
							// the client open the data connection.
							ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
							BufferedInputStream buffIn =new BufferedInputStream(new FileInputStream(path));
							boolean status = false;
							try
							{
								Log.i("UploadFTPPlugin", "buffIn :: "+buffIn.toString());
								ProgressInputStream progressInput = null;
								ftpClient.enterLocalPassiveMode();
								progressInput = new ProgressInputStream(buffIn,progressHandler1);
								Log.i("UploadFTPPlugin", "progressInput :: "+progressInput.toString());
								status = ftpClient.storeFile(fileupload,progressInput);
								Log.i("UploadFTPPlugin", "Inside ftpClient stored complted");
							}
							finally
							{
								// The local stream is closed even if storeFile throws.
								buffIn.close();
							}
							if (!status)
							{
								callbackContext.error("IOException");
								return;
							}
						}
						else
						{
							callbackContext.error("IOException");
							return;
						}
					} 
					catch (UnknownHostException e) {
						Log.i("Error", e.toString());
						callbackContext.error("UnknownHostException");
					} catch (IOException e) {
						Log.i("Error", e.toString());
						e.printStackTrace();
						callbackContext.error("IOException");
					} finally {
						try {
							// Logout and disconnect run after each file, including after the early
							// returns, so no connection stays open between iterations.
							if (ftpClient.isConnected()) {
								ftpClient.logout();
								ftpClient.disconnect();
							}
						} catch (IOException f) {
							// do nothing
						}
					}
				}			
		 	}
		}
		callbackContext.success(filePaths);
	}
}

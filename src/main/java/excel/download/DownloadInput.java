/*
 * Mutable parameter bag read by DownloadFile. It holds the URL, the file name, the flags that pick
 * the extraction mode and the result route (Cordova callback or Handler), and the values passed on
 * to Insertion.
 */
package excel.download;

import android.os.Handler;

import org.apache.cordova.CallbackContext;

public class   DownloadInput {


    public CallbackContext callbackContext;

    public String isNatvieAdd = "";
    public String taskID = "null";
    public int isPreloadedAsset = 0;
    public int isSupportingFiles = 0;
    public int isZipFolderRequired = 1;
    public int isContent = 0;
    public String folderInside = "";
    public String preLoadedDirectoryPath = "";
    public String userId = "";
    public String zipFileName = "";

    public boolean isReturnResultRequired = false;
    public Handler handler;
    public String callBack = "";
    public String fileType = ".xml";
    public String contentCreatedBy="";
    public String fileUrl = null;
    public String dirName = null;
    public String fileName = null;
    /**
     * overwrite has no default, and DownloadFile calls equals on it, so it must be set before the
     * task runs. fileUrl and fileName likewise start as null.
     */
    public String overwrite = null;
    public String resourceType = "";
    public String lessonPlanZipSize = "";

    public DownloadInput() {
        super();
        callbackContext = null;
    }

}

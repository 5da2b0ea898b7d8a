/*
 * Returns to a Cordova page the path held in the static FileExplorer.filePath. sendPathToJS
 * ignores its argument and constructs a FileExplorer before it reads that field.
 */
package excel.k12teacherapp;

import android.util.Log;
import android.webkit.WebView;

import org.apache.cordova.CordovaActivity;

public class BrowsePathClass {

	  private WebView mAppView;
	    private CordovaActivity mGap;

	    public BrowsePathClass(CordovaActivity gap, WebView view) {
	    	System.out.println("InSide BrowsePathClass Plugin...");
	        mAppView = view;
	        mGap = gap;
	    }
	    
	 public String sendPathToJS(String filePathName) {
		   
		 new FileExplorer();
			Log.i("Test2","filePath in sendPathToJS :: ....."+FileExplorer.filePath);
		   
		return FileExplorer.filePath;
	  }
}

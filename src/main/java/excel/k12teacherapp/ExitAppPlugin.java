/*
 * Exposes ExitApp to page JavaScript, ending the whole process with System.exit(0).
 */
package excel.k12teacherapp;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.apache.cordova.CordovaActivity;

public class ExitAppPlugin {

	private WebView mAppView;
	private CordovaActivity mGap;

	public ExitAppPlugin(CordovaActivity gap, WebView view) {
		System.out.println("InSide Exit Plugin...");
		this.mAppView = view;
		this.mGap = gap;
	}

	/**
	 * The annotation makes ExitApp callable from JavaScript on Android 4.2 and later.
	 */
	@JavascriptInterface
	public void ExitApp()
	{
		System.exit(0);
	}

}

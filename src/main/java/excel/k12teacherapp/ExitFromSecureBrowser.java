/*
 * Cordova activity that loads a bundled course-browsing page with JavaScript enabled and an
 * ExitAppPlugin bridge registered, so the page can end the app.
 */
package excel.k12teacherapp;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.apache.cordova.CordovaActivity;

public class ExitFromSecureBrowser extends CordovaActivity {

	ExitAppPlugin exitAppPluginObj;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("In test", "In test");
		// init() builds the Cordova appView, so it must run before appView is read below.
		init();

		WebView webView = (WebView) appView.getEngine().getView();

		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		System.out.println("MCorpActivity1");
		exitAppPluginObj = new ExitAppPlugin(this, webView);
		System.out.println("MCorpActivity2");
		// Registers the bridge as the JavaScript global ExitAppPlugin, so the page can call
		// ExitAppPlugin.ExitApp().
		webView.addJavascriptInterface(exitAppPluginObj, "ExitAppPlugin");
		System.out.println("MCorpActivity3");
		webView.getSettings().setJavaScriptEnabled(true);
		System.out.println("MCorpActivity4");
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		System.out.println("MCorpActivity5");
		// Loads the bundled page from assets once the bridge is in place.
		super.loadUrl("file:///android_asset/www/layout/corporate/CourseBrowsing.html");

	}

	
}

/*
 * Shows one file full screen, chosen by the path and extension passed in the launching intent.
 * Video extensions and the video label hand the path to FullScreenVideoActivity and close this
 * screen. The audio label inflates a player view into audioContainer and starts an
 * InlineAudioPlayer. Html, htm and "pdf" load the path into the WebView, and jpg, jpeg and png
 * decode the file into the ImageView. Any other value shows a toast and finishes. The audio player
 * is shared state: both the close button and onPause hide its view, and Back walks WebView history
 * only for html pages.
 */
package com.excel.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.example.excellauncher.R;
import com.excel.launcherconstants.LauncherConstant;
import com.velvator.audiovideo.FullScreenVideoActivity;
import com.velvator.audiovideo.InlineAudioPlayer;
import com.pellatia.webclient.WebViewController;

import java.io.File;

public class LauncherActivity extends Activity {

	public InlineAudioPlayer inlineAudioPlayer;
	RelativeLayout audioContainer;
	String filePath;
	String fileExtension;
	WebView webview; //pdf , html
	WebSettings webSettings;
	ImageView imageView;
	ImageButton closeBtn;
	final String filePathStart = "file://";
	final String resourcePath = "/testLauncher/";
	private View contentView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must run before setContentView below, because Android throws once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_main);

		Intent intent = getIntent();
		// Either extra is null if the caller omits it, and checkForContainer switches on
		// fileExtension, where a null String in a switch throws NullPointerException.
		filePath = intent.getStringExtra("path");
		fileExtension = intent.getStringExtra("extension");

		System.out.println("filePath -- " + filePath);
		System.out.println("fileExtension -- " + fileExtension);
		imageView = (ImageView) findViewById(R.id.imageView);
		webview = (WebView) findViewById(R.id.webView);
		closeBtn = (ImageButton) findViewById(R.id.closeBtn);
		
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The player exists only after the audio branch has run, so this check keeps the
				// other content types from hitting null.
				if (inlineAudioPlayer != null) {
					inlineAudioPlayer.hideAudioView();
				}
				finish();
			}
		});
		
			
		checkForContainer(fileExtension);

	}
	
	@Override
	protected void onPause() {
		super.onPause();

		if (inlineAudioPlayer != null) {
			inlineAudioPlayer.hideAudioView();
		}
	}


	/**
	 * Matching is exact and case sensitive, so ".MP4" reaches default. Video labels carry a
	 * leading dot but image labels do not: "png" is shown, while ".png" falls to default.
	 */
	private void checkForContainer(String fileExtension) {
		switch (fileExtension) {
			case ".mp4":
			case ".avi":
			case ".wmv":
			case ".mpg":
			case ".mpe":
			case ".mpeg": {
				Intent mIntent = new Intent(LauncherActivity.this, FullScreenVideoActivity.class);
				// Every launch asks the video screen to start at position 0.
				int video_currentPosition = 0;
				mIntent.putExtra("currentTime",video_currentPosition);
				mIntent.putExtra("resourceName",filePath);
				System.out.println("mp4 -- " + filePath);
				startActivityForResult(mIntent, 0);
				// Finishing right after the launch removes this screen from the back stack, so
				// leaving the video does not return here.
				finish();
				break;
			}
			case LauncherConstant.VIDEO_CONTENT_TYPE: {
				Intent mIntent = new Intent(LauncherActivity.this, FullScreenVideoActivity.class);
				int video_currentPosition = 0;
				mIntent.putExtra("currentTime",video_currentPosition);
				mIntent.putExtra("resourceName",filePath);
				startActivityForResult(mIntent, 0);
				finish();
				break;
			}
			case LauncherConstant.AUDIO_CONTENT_TYPE:
				hideViews(imageView);
				hideViews(webview);
				// audioContainer is looked up only in this branch, so in the other branches it is
				// still null when hideViews receives it.
				audioContainer = (RelativeLayout) findViewById(R.id.audioContainer);
				LayoutInflater inflater = (LayoutInflater) this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				contentView = inflater.inflate(R.layout.telenor_moc_course_text_content_web_view, null, false);
				contentView.findViewById(R.id.closeAudio).setVisibility(View.INVISIBLE);
				audioContainer.addView(contentView);

				// On a fresh activity the player is null, so the first pass creates it; the toast
				// appears only if this branch runs again on the same instance.
				if(inlineAudioPlayer == null){
					inlineAudioPlayer = new InlineAudioPlayer(LauncherActivity.this, 0);
					inlineAudioPlayer.createAudioPlayer(filePath, contentView);
				}else {
					Toast.makeText(LauncherActivity.this, "Audio is already playing", Toast.LENGTH_SHORT).show();
				}
				break;
			case ".html":
			case ".htm":
				hideViews(imageView);
				hideViews(audioContainer);
				webview.setVisibility(View.VISIBLE);
				webSettings = webview.getSettings();
				webSettings.setJavaScriptEnabled(true);
				webview.setWebViewClient(new WebViewController());
				webview.loadUrl(filePath);
				break;
			case "pdf":
				hideViews(imageView);
				hideViews(audioContainer);
				webview.setVisibility(View.VISIBLE);
				webSettings = webview.getSettings();
				webSettings.setJavaScriptEnabled(true);
				webview.setWebViewClient(new WebViewController());
				webview.loadUrl(filePath);
				break;
			case "jpg":
			case "jpeg":
			case "png":
				hideViews(webview);
				hideViews(audioContainer);
				imageView.setVisibility(View.VISIBLE);
				// If the file is missing, the ImageView is made visible but no bitmap is set, so
				// it shows its layout default.
				File imgFile = new  File(filePath);
						
				if(imgFile.exists()){
				    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());			       
				    imageView.setImageBitmap(myBitmap);
				}
				break;			
			default:
				Toast.makeText(LauncherActivity.this, "Format Not Supported By The Launcher", Toast.LENGTH_SHORT).show();
				finish();
				break;
		}
	}

	/**
	 * The null check lets callers pass audioContainer before it has been looked up.
	 */
	private void hideViews(View view) {
		if (view != null) {
			view.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onBackPressed() {
		// For html pages, Back steps through WebView history until canGoBack is false and then
		// finishes. Every other type finishes at once.
		if (fileExtension != null && (fileExtension.equalsIgnoreCase(".htm") || fileExtension.equalsIgnoreCase(".html"))) {
			if (webview != null && webview.canGoBack()) {
				webview.goBack();
			} else {
				finish();
			}
		} else {
			finish();
		}
		
	}
}

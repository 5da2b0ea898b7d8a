/*
 * Opens one item of course content named in the launching intent (video, image, HTML, PDF or
 * audio), chosen by the extension extra, and records how long it is viewed. onCreate reads the
 * extras, seeds a tracking JSON, posts START to the main-thread handler and hands off to
 * checkForContainer, which shows the matching view or launches the full-screen video activity.
 * Lifecycle callbacks post START on resume and PAUSE on pause, and finishActivity posts a single
 * END. The handler stamps each record with a time from getServerTime, appends it to a history
 * array and saves the whole object in shared preferences. On END it also forwards the history to
 * openHtmlIFile and closes the activity.
 */
package excel.k12teacherapp;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.pdf.PdfRenderer;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.excel.image.renderer.TouchImageView;
import com.excel.launcherconstants.LauncherConstant;
import com.excel.pdfRenderer.PdfViewPagerAdapter;
import com.velvator.audiovideo.FullScreenVideoActivity;
import com.velvator.audiovideo.InlineAudioPlayer;

import excel.myClass.R;
import excel.plugins.openHtmlIFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also listens to the PDF seek bar, whose progress is a zero-based page index.
 */
public class LauncherActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener{
    private View contentView = null;

    final String filePathStart = "file://";
    final String resourcePath = "/testLauncher/";
    WebView webview;
    WebSettings webSettings;
    String htmlContentPath = resourcePath;
    public InlineAudioPlayer inlineAudioPlayer;
    String filePath, fileExtension, userID, scheduleUserID, assetID, resName;
    ImageView imageView;
    RelativeLayout audioContainer;
    private  ParcelFileDescriptor mFileDescriptor;
    private  PdfRenderer mPdfRenderer;
    private SeekBar pdfSeekBar;
    int currentPagePosition;
    private TextView pageCount;
    private ViewPager viewPager;
    int totalPages;
    Context context;
    /**
     * Codes carried as "timeKey" in the JSON payload that the three tracker methods post and the
     * handler switches on.
     */
    private static int START_KEY = 1, END_KEY = 2, PAUSE_KEY = 3;
    private int returnCode;
    AudioManager manager;
    SharedPreferences preferances = null;
    ImageButton closeBtn;
    /**
     * cntTimeTrakingJson is the open session record, holding a start time and later an end time.
     * cntTrackingJson holds the content identity plus the TrackingHistory array of closed records.
     */
    JSONObject cntTimeTrakingJson = null, cntTrackingJson;
    JSONArray cntTimeTrakerArray;
    /**
     * startTimeMs is set on each START and endTimeMs on each PAUSE or END; both are device
     * wall-clock milliseconds used for the duration sum.
     */
    long startTimeMs, endTimeMs;
    /**
     * Set by finishActivity so that END is posted at most once and onPause stops posting PAUSE
     * once closing has begun.
     */
    private Boolean activtyClosed = false;
    BroadcastReceiver mReceiver = null;
    /**
     * Running total of seconds, summed from each PAUSE and END interval.
     */
    long timeInSec = 0;

    /**
     * Moves the pager to the chosen page. Progress runs from 0 to totalPages-1 because playPdf
     * sets the bar's max that way, so on a 10-page file a progress of 4 shows the fifth page.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        viewPager.setCurrentItem(progress);
        pdfSeekBar.setProgress(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Exposed to page JavaScript as MobileInterface for HTML content; getUrl hands the loader page
     * the content path set in checkForContainer. WebView calls such methods on its own background
     * thread, not on the UI thread.
     */
    class InteractivityWrapper {
        @JavascriptInterface
        public String getUrl(){
            // Spaces become %20 and each pair of backslash characters becomes a slash, so a\\b
            // c.html comes back as a/b%20c.html. The field itself is rewritten, so later calls
            // return the same value.
            htmlContentPath = htmlContentPath.replace(" ", "%20");
            htmlContentPath = htmlContentPath.replace("\\\\","/");
            Log.d("InteractivityWrapper", htmlContentPath);
            return htmlContentPath;
        }
    }

    Boolean isPdfInfoLayoutVisible = false;

    /**
     * Passed to every PDF page through PdfViewPagerAdapter. Each tap toggles the page info
     * overlay; the flag starts false, so the first tap makes the overlay visible.
     */
    TouchImageView.TouchListenerInterface touchListner = new TouchImageView.TouchListenerInterface() {
        @Override
        public void onTouch() {
            RelativeLayout pdfInstoLayout = findViewById(R.id.pdfInfoLayout);
            if(isPdfInfoLayoutVisible){
                pdfInstoLayout.setVisibility(View.INVISIBLE);
                isPdfInfoLayoutVisible = false;
            }else {
                pdfInstoLayout.setVisibility(View.VISIBLE);
                isPdfInfoLayoutVisible = true;
            }
        }
    };

    ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageSelected(int i) {
            // Converts the zero-based page index to the one-based label and syncs the seek bar:
            // selecting index 2 of 10 pages shows "3/10" and sets progress to 2.
            currentPagePosition=i+1;
            pageCount.setText(currentPagePosition+"/"+totalPages);
            pdfSeekBar.setProgress(i);
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };

    /**
     * Reads the content description from the intent extras, resets the tracking objects and wires
     * the close button, then posts START and opens the content. The extension extra must be
     * present, because it is dereferenced here without a null check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        System.out.println("com.excelk122.LauncherActivity");
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        Intent i = getIntent();
        context = getApplicationContext();
        filePath = i.getStringExtra("path");
        fileExtension = i.getStringExtra("extension");
        userID = i.getStringExtra("userID");
        scheduleUserID = i.getStringExtra("suID");
        assetID = i.getStringExtra("assetID");
        resName = i.getStringExtra("resName");
        returnCode = i.getIntExtra("returnCode",-1);
        System.out.println("filePath -- " + filePath);
        System.out.println("fileExtension -- " + fileExtension);
        System.out.println("userID -- " + userID);
        System.out.println("scheduleUserID -- " + scheduleUserID);
        System.out.println("assetID -- " + assetID);
        // A new activity instance starts with preferances null, so this branch runs on creation
        // and gives each launch its own tracking object and an empty history.
        if(preferances == null){
            System.out.println("if(preferances == null)");
            preferances = getApplicationContext().getSharedPreferences("contentTrakingDetails", Context.MODE_PRIVATE);
            cntTrackingJson = new JSONObject();
            cntTimeTrakerArray = new JSONArray();
        }else{
            System.out.println("else{");
            try {
                if(cntTrackingJson != null){
                    System.out.println("if(cntTrackingJson != null){");
                    if(cntTrackingJson.get("userID") != userID){
                        System.out.println("cntTrackingJson.getuserID");
                        preferances = getApplicationContext().getSharedPreferences("contentTrakingDetails", Context.MODE_PRIVATE);
                        cntTrackingJson = new JSONObject();
                        cntTimeTrakerArray = new JSONArray();
                    }
                }else{
                    System.out.println("2else{");
                    cntTrackingJson = new JSONObject();
                    cntTimeTrakerArray = new JSONArray();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        // These identity fields sit alongside TrackingHistory; this whole object is what END saves
        // under "cntTracking" and forwards.
        try {
            cntTrackingJson.put("userID", userID);
            cntTrackingJson.put("suID", scheduleUserID);
            cntTrackingJson.put("assetID", assetID);
            cntTrackingJson.put("filePath", filePath);
            cntTrackingJson.put("fileExtension", fileExtension);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        imageView = findViewById(R.id.imageView);
        webview = findViewById(R.id.webView);

        closeBtn = findViewById(R.id.closeBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the audio view and tears down the WebView if music is active, then ends
                // the session. The activity itself closes once the END message is handled.
                if(inlineAudioPlayer != null) {
                    inlineAudioPlayer.hideAudioView();
                }
                checkWhetherAudioIsPlayingInBackground();
                finishActivity();
            }
        });

        fileExtension.contains("pdf");
        // START is queued before the content opens. If checkForContainer rejects the format, its
        // END is therefore handled after this START and closes a record that exists.
        startTimeTracker();

        checkForContainer(fileExtension);
    }

    /**
     * isMusicActive reports music playback anywhere on the device, not only in this activity. When
     * it is true, the WebView is destroyed, which stops any media it is playing.
     */
    private void checkWhetherAudioIsPlayingInBackground() {
        manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        boolean musicActive = manager.isMusicActive();

        if (musicActive) {
            try {
                if(webview != null)
                    webview.destroy();
            } catch (Exception e) {
                Log.e("music", "interrupted waiting for music to stop");
            }
        }
    }

    /**
     * Unregisters the shutdown receiver registered in onResume, and releases the PDF renderer
     * before the file descriptor it reads from.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
        if (mPdfRenderer != null) {
            mPdfRenderer.close();
        }
        if (mFileDescriptor != null) {
            try {
                mFileDescriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts PAUSE. Like the START and END posters below, it only queues a message; the record is
     * closed later, when the handler runs.
     */
    private void pauseTimeTracker() {
        Message msg = handler.obtainMessage();
        JSONObject timeKeyJson = new JSONObject();
        try {
            timeKeyJson.put("timeKey", PAUSE_KEY);
            Bundle bundle = new Bundle();
            bundle.putString("timeTracker", timeKeyJson.toString());
            msg.setData(bundle);
            handler.sendMessage(msg);
        }catch(JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Wraps the key as a JSON string such as {"timeKey":1} under the bundle key "timeTracker". The
     * handler parses it back and opens a new session record.
     */
    private void startTimeTracker() {
        Message msg = handler.obtainMessage();
        JSONObject timeKeyJson = new JSONObject();
        try {
            timeKeyJson.put("timeKey", START_KEY);
            Bundle bundle = new Bundle();
            bundle.putString("timeTracker", timeKeyJson.toString());
            msg.setData(bundle);
            handler.sendMessage(msg);
        }catch(JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Posts END, which makes the handler save the history, forward it and call finish().
     */
    private void endTimeTracker() {
        Message msg = handler.obtainMessage();
        JSONObject timeKeyJson = new JSONObject();
        try {
            timeKeyJson.put("timeKey", END_KEY);
            Bundle bundle = new Bundle();
            bundle.putString("timeTracker", timeKeyJson.toString());
            msg.setData(bundle);
            handler.sendMessage(msg);
        }catch(JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Ends the session at most once, so repeat calls from the close button, back key, dialog,
     * shutdown receiver or error paths return early. It does not close the activity directly;
     * finish() runs in the handler's END branch after the history is saved.
     */
    final void finishActivity(){
        if (this.activtyClosed) {
            return;
        }
        this.activtyClosed = true;
        endTimeTracker();
    }

    /**
     * Records the time viewed so far unless closing has begun; in that case only the queued END
     * closes the open record.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(!activtyClosed){
            System.out.println("onPause");
            pauseTimeTracker();
        }
        if(this.inlineAudioPlayer != null)
            this.inlineAudioPlayer.hideAudioView();
    }

    /**
     * Registers the shutdown receiver only once per instance, and opens a new session record on
     * every resume. On first launch this START follows the one from onCreate and replaces its
     * record and start instant.
     */
    @Override
    protected void onResume() {
        super.onResume();
        System.out.println("onResume()");
        if (this.mReceiver == null) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SHUTDOWN);
            this.mReceiver = new ShutdownReceiver();
            if (Build.VERSION.SDK_INT >= 26) {
                registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(mReceiver, filter);
            }
        }
        startTimeTracker();
    }

    /**
     * Recursively copies a file or a directory tree. A file is streamed in 1 KB chunks after its
     * parent directories are created; a directory is created and each child is copied by a
     * recursive call. Each call catches and logs its own exceptions, so a failed child can leave a
     * partial copy while its siblings are still attempted.
     */
    public void copyDirectory(File sourceLocation, File targetLocation) {
        InputStream in = null;
        OutputStream out = null;
        try{
            if (!sourceLocation.isDirectory()) {
                // Make sure the target's parent directory exists
                File directory = targetLocation.getParentFile();
                if (directory != null && !directory.exists() && !directory.mkdirs()) {
                    throw new IOException("Cannot create dir " + directory.getAbsolutePath());
                }
                in = new FileInputStream(sourceLocation);
                out = new FileOutputStream(targetLocation);

                // Copy the bits from input stream to output stream
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();

            } else {
                if (!targetLocation.exists() && !targetLocation.mkdirs()) {
                    throw new IOException("Cannot create dir " + targetLocation.getAbsolutePath());
                }
                for (String filePath : sourceLocation.list()) {
                    copyDirectory(new File(sourceLocation, filePath), new File(targetLocation, filePath));
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
            Log.e("tag",e.getMessage());
        }
        finally {
            try {
                if (in != null) in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lists asset names under path and, for a non-directory entry named "PDF" in any case, copies
     * the SDPath tree to that name. The names are wrapped as relative File objects, so isDirectory
     * and the copy target refer to the file system relative to the working directory, not to the
     * asset store. Returns the File for the last name, or null when the listing is empty or
     * throws.
     */
    private File listAssetFiles(String path, String SDPath) {
        File file = null;

        String[] list;
        try {
            list = context.getAssets().list(path);
            if (list != null) {
                for (int i = 0; i < list.length; ++i) {
                    file = new File(list[i]);
                    if (file.isDirectory()) {
                        Log.d("Assets:", list[i] + "is Directory");
                        Log.d("path:", "file.getPath() " + file.getPath());
                        Log.d("AbsolutePath:", "file.getAbsolutePath() " + file.getAbsolutePath());
                    } else {
                        Log.d("Assets:", list[i] + "is File");
                        Log.d("path:", "file.getPath() " + file.getPath());
                        Log.d("AbsolutePath:", "file.getAbsolutePath() " + file.getAbsolutePath());

                        if ("PDF".equalsIgnoreCase(file.getName())) {
                            copyDirectory(new File(SDPath), file);
                        }
                    }
                }
            }
        } catch (IOException e) {
        }
        return file;
    }

    /**
     * Matches the extension string exactly and with case, so ".PDF" or "mp4" without a dot fall to
     * the default branch. The image, HTML and audio branches hide the other views before showing
     * their own, while the PDF branch only reveals its layout.
     */
    private void checkForContainer(String fileExtension) {
        switch (fileExtension){
            case ".avi" :
            case ".mpe" :
            case ".mpg" :
            case ".wmv" :
            case ".mpeg" :
            case ".mp4" :
                // The video plays in FullScreenVideoActivity from time 0. Request code 0 is what
                // onActivityResult checks to end the session on return.
                Intent videoIntent = new Intent(LauncherActivity.this, FullScreenVideoActivity.class);
                videoIntent.putExtra("currentTime", 0);
                videoIntent.putExtra("resourceName", filePath);
                System.out.println("mp4 -- " + filePath);
                startActivityForResult(videoIntent, 0);
                break;
            case "video" :
                Intent videoFullScrnIntent = new Intent(LauncherActivity.this, FullScreenVideoActivity.class);
                videoFullScrnIntent.putExtra("currentTime", 0);
                videoFullScrnIntent.putExtra("resourceName", filePath);
                startActivityForResult(videoFullScrnIntent, 0);
                break;
            case "jpg" :
            case "jpeg" :
            case "gif" :
            case "png" :
            case "bmp" :
            case ".jpg" :
            case ".jpeg" :
            case ".gif" :
            case ".png" :
            case ".bmp" :
                // audioContainer is still null here, because only the audio branch looks it up;
                // hideViews skips null views.
                hideViews(webview);
                hideViews(audioContainer);

                imageView.setVisibility(View.VISIBLE);
                File imgFile  = new File(filePath);
                // A missing file leaves the image view shown but empty instead of failing.
                if(imgFile.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    imageView.setImageBitmap(bitmap);
                }
                break;
            case ".htm":
            case ".html":
                hideViews(imageView);
                hideViews(audioContainer);
                webview.clearCache(true);
                webview.setVisibility(View.VISIBLE);
                webSettings = webview.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setDomStorageEnabled(true);
                // JavaScript and DOM storage are on, but pages loaded from file URLs may not read
                // other file or cross-origin URLs. General file and content access stays on.
                webSettings.setAllowFileAccessFromFileURLs(false);
                webSettings.setAllowUniversalAccessFromFileURLs(false);
                webview.setInitialScale(1);
                webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
                webSettings.setUseWideViewPort(true);
                webview.getSettings().setLoadWithOverviewMode(true);
                webview.getSettings().setLoadsImagesAutomatically(true);
                webSettings.setSupportZoom(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webview.getSettings().setAllowContentAccess(true);
                webview.getSettings().setAllowFileAccess(true);
                webview.setWebViewClient(new WebViewClient());
                // The path is stored before loading so that the loader page can fetch it through
                // MobileInterface.getUrl; the content itself is not loaded directly.
                htmlContentPath = filePath;
                webview.addJavascriptInterface(new InteractivityWrapper(), "MobileInterface");
                webview.loadUrl("file:///android_asset/www/content_loader/interactivityLoader.html");
                webview.setVerticalScrollBarEnabled(true);
                webview.setHorizontalScrollBarEnabled(true);
                break;
            // The PDF views are looked up here because only this branch uses them. playPdf needs
            // viewPager, pageCount and pdfSeekBar to be set first.
            case "pdf":
            case ".pdf":
                pdfSeekBar = findViewById(R.id.pdfSeekBar);
                pdfSeekBar.setOnSeekBarChangeListener(this);
                pageCount = findViewById(R.id.pageCountTextView);
                viewPager = findViewById(R.id.viewPager);
                RelativeLayout relativeLayout = findViewById(R.id.pdfLayout);
                relativeLayout.setVisibility(View.VISIBLE);

                playPdf();
                break;
            // The audio layout is inflated into the container each time this branch runs, but a
            // player is created only when this activity has none.
            case "mp3" :
            case "audio" :
            case ".mp3" :
                hideViews(imageView);
                hideViews(webview);
                audioContainer = findViewById(R.id.audioContainer);
                audioContainer.setVisibility(View.VISIBLE);

                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                contentView = inflater.inflate(R.layout.telenor_moc_course_text_content_web_view, null, false);
                // The layout's own close control is hidden, so closing goes through the activity's
                // close button or the back key.
                contentView.findViewById(R.id.closeAudio).setVisibility(View.INVISIBLE);
                audioContainer.addView(contentView);

                if(inlineAudioPlayer == null) {
                    // only one audio player at a time
                    inlineAudioPlayer = new InlineAudioPlayer(this, 0);
                    inlineAudioPlayer.createAudioPlayer(filePath, contentView);
                }else{
                    Toast.makeText(this, "Audio is already playing", Toast.LENGTH_SHORT).show();
                }
                break;
            // The activity still closes through the END handler, which saves a near-zero session
            // record.
            default:
                Toast.makeText(this, "Format Not Supported By The Launcher", Toast.LENGTH_SHORT).show();
                finishActivity();
                break;
        }
    }

    /**
     * Accepts null because views such as audioContainer are only looked up in their own branch.
     */
    private void hideViews(View view){
        if(view != null){
            view.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        checkWhetherAudioIsPlayingInBackground();
        // This check ignores case and also accepts "htm" and "html" without a dot, unlike
        // checkForContainer. WebView history is walked back first, and the session ends once it
        // can go back no further.
        if(fileExtension != null && (fileExtension.equalsIgnoreCase("htm") || fileExtension.equalsIgnoreCase("html") || fileExtension.equalsIgnoreCase(".htm") || fileExtension.equalsIgnoreCase(".html"))){
            if(webview != null && webview.canGoBack()){
                webview.goBack();
            }else{
                finishActivity();
                finishActivity();
            }
        }else{
            finishActivity();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // START opens a fresh record so that the END queued right after closes that one. Otherwise
        // END would stamp and append again the record already closed by the PAUSE sent when the
        // video activity covered this one.
        if (requestCode == 0) {
            // returning from the video player
            startTimeTracker();
            finishActivity();
        }
    }

    /**
     * Opens the renderer; if that failed, it shows a toast and ends the session before touching
     * the pager. Otherwise PdfViewPagerAdapter supplies the pages with the tap listener, and the
     * counter and seek bar are sized from the page count: 10 pages give "1/10" and a seek range of
     * 0 to 9.
     */
    void playPdf(){
        getPdfFile();
        if (mPdfRenderer == null) {
            Toast.makeText(this, "Unable to open the PDF", Toast.LENGTH_SHORT).show();
            finishActivity();
            return;
        }
        PdfViewPagerAdapter adapter = new PdfViewPagerAdapter(
                getSupportFragmentManager(), mPdfRenderer,touchListner);
        viewPager.setAdapter(adapter);

        totalPages = getPageCount();
        pageCount.setText("1/"+totalPages);
        pdfSeekBar.setMax(totalPages - 1);
        viewPager.addOnPageChangeListener(pagerListener);
    }

    /**
     * filePath is parsed as a Uri and opened read-only through the ContentResolver, so it must be
     * a URI whose scheme the resolver supports. Any failure is only logged and leaves mPdfRenderer
     * null, which playPdf checks.
     */
    private void getPdfFile() {
        try {

            Uri uri=Uri.parse(filePath);

            mFileDescriptor=context.getContentResolver().openFileDescriptor(uri,"r");
            mPdfRenderer = new PdfRenderer(mFileDescriptor);

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    public int getPageCount() {
        if(null!=mPdfRenderer) {
            return mPdfRenderer.getPageCount();
        }
        return 0;
    }

    /**
     * Estimates the current time in milliseconds from a server time saved in the "Timer"
     * preferences. The stored string is parsed with the pattern EEE, dd MMM yyyy HH:mm:ss z in US
     * locale, and if parsing fails the device's current time is returned instead. Otherwise the
     * result is the parsed instant plus the boot-clock time since InitialElapsedTime, plus the
     * stored ShutdownPeriod and PreviousElapsedTime.
     */
    public long getServerTime(){
        JSONObject storeJson = new JSONObject();
        Context context =  this.context;
        SharedPreferences myPrefs = context.getSharedPreferences("Timer", Context.MODE_PRIVATE);
        String serverTime = myPrefs.getString("ServerTime", "");
        long initialElapsedTime = myPrefs.getLong("InitialElapsedTime",0);
        long previousElapsedTime = myPrefs.getLong("PreviousElapsedTime", 0);
        long shutdownPeriod = myPrefs.getLong("ShutdownPeriod", 0);
        long elapsedRealTime = SystemClock.elapsedRealtime();
        Date currentTime = new Date();
        long finalReqTime = 0;
        long stringToDateInSec = 0;
        long offset = 0;
        long elapsedTimeInMiliSec = 0;

        try {
            SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
            Date date = formatter.parse(serverTime);

            TimeZone tz = TimeZone.getTimeZone("Asia/Kolkata");
            offset = tz.getOffset(currentTime.getTime());
            System.out.println("locale=Asia/Kolkata");
            System.out.println("offset of javascript = 0");
            stringToDateInSec = stringToDateInSec + date.getTime();
            finalReqTime =  finalReqTime + stringToDateInSec;

        }catch (Exception e){
            finalReqTime = 0;
            System.out.println("getStringexception="+e.toString());
            return currentTime.getTime();
        }
        // elapsed time is added to the parsed server time
        elapsedTimeInMiliSec = elapsedRealTime - initialElapsedTime;
        // Example: for a parsed server time S, an elapsedRealtime of 50,000 and an
        // InitialElapsedTime of 20,000 add 30,000 ms. With a ShutdownPeriod of 5,000 and a
        // PreviousElapsedTime of 0, the result is S + 35,000.
        finalReqTime = finalReqTime + elapsedTimeInMiliSec;
        finalReqTime = finalReqTime + shutdownPeriod;
        finalReqTime = finalReqTime + previousElapsedTime;
        return finalReqTime;
    }

    /**
     * Queues END through finishActivity when the device broadcasts ACTION_SHUTDOWN.
     */
    public class ShutdownReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            System.out.println("inside receiver ShutdownReceiver");
            if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {
                System.out.println("calling finishActivity");
                finishActivity();
            }
        }
    }

    // Records start, pause and end times of the content being viewed
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        // The handler is created with the activity on the main thread, so it uses the main Looper
        // and handles messages one at a time in the order they were posted. START opens
        // cntTimeTrakingJson with a formatted server time. PAUSE and END stamp its end time, add
        // the elapsed wall-clock seconds to timeInSec, append the record to the history and save
        // the whole tracking object; END also forwards it and finishes.
        @SuppressLint("SimpleDateFormat")
        @Override
        public void handleMessage(Message msg) {
            System.out.println("inside handler");
            String timeTracker = msg.getData().getString("timeTracker");
            System.out.println("cntTimeTrakingJson< 1 ><>"+cntTimeTrakingJson);

            JSONObject timeTrakingJson = null;
            try {
                timeTrakingJson = new JSONObject(timeTracker);
                int timeKey = timeTrakingJson.getInt("timeKey");
                if(timeKey == START_KEY){
                    long serverTime = getServerTime();
                    // This formatter sets no time zone, so timestamps use the device's default
                    // zone. Formatting the long from getServerTime works because format accepts a
                    // Number.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    String startTime = formatter.format(serverTime);
                    System.out.println("trackingStartTime< 1 ><>"+startTime);
                    startTimeMs = System.currentTimeMillis();
                    System.out.println("startTimeMs< 1 ><>"+startTimeMs);
                    cntTimeTrakingJson = new JSONObject();
                    cntTimeTrakingJson.put("trackingStartTime", startTime);
                    System.out.println("cntTimeTrakingJson< 2 ><>"+cntTimeTrakingJson.toString());
                    System.out.println("start time ---- "+timeInSec);

                }else if(timeKey == END_KEY){
                    long serverTime = getServerTime();
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    String endTime = formatter.format(serverTime);
                    System.out.println("trackingEndTime<><>"+endTime);
                    endTimeMs = System.currentTimeMillis();
                    System.out.println("endTimeMs<><>"+endTimeMs);
                    // Integer division truncates each interval on its own: 6,500 ms after a start
                    // adds 6 seconds, and two intervals of 1,900 ms add 2 seconds, not 3.
                    timeInSec = timeInSec + (endTimeMs - startTimeMs) / 1000;
                    System.out.println("timeInSec< END_KEY ><>"+timeInSec);
                    cntTimeTrakingJson.put("trackingEndTime", endTime);
                    System.out.println("cntTimeTrakingJson< END_KEY ><>"+cntTimeTrakingJson.toString());
                    // Each PAUSE or END appends one record. The next START creates a new object,
                    // so earlier entries are not overwritten.
                    cntTimeTrakerArray.put(cntTimeTrakingJson);
                    System.out.println("cntTimeTrakerArray< END_KEY ><>"+cntTimeTrakerArray.toString());
                    cntTrackingJson.put("TrackingHistory", cntTimeTrakerArray);
                    System.out.println("cntTrackingJson< END_KEY ><>"+cntTrackingJson.toString());
                    // The whole object, with every earlier record, replaces the "cntTracking"
                    // value each time.
                    LauncherConstant.setSharedPrefValue(getApplicationContext(), preferances, "cntTracking", cntTrackingJson.toString());
                    System.out.println("preferances< END_KEY ><>"+preferances.toString());

                    System.out.println("Total time ---- "+timeInSec);

                    Message message = new Message ();
                    Bundle bundle = new Bundle ();
                    bundle.putString("TimeTrakerHistory", cntTrackingJson.toString());
                    message.setData (bundle);
                    // The tracking JSON is sent under "TimeTrakerHistory" to the handler held by
                    // openHtmlIFile, before the activity finishes.
                    openHtmlIFile.trackingHandler.sendMessage(message);
                    // This is the only place the activity actually closes; finishActivity just
                    // queues the END that leads here.
                    finish();
                }else if(timeKey == PAUSE_KEY){
                    long serverTime = getServerTime();
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    String endTime = formatter.format(serverTime);
                    System.out.println("trackingEndTime< PAUSE_KEY ><>"+endTime);
                    endTimeMs = System.currentTimeMillis();
                    System.out.println("endTimeMs< PAUSE_KEY ><>"+endTimeMs);
                    timeInSec = timeInSec + (endTimeMs - startTimeMs) / 1000;
                    System.out.println("timeInSec< PAUSE_KEY ><>"+timeInSec);
                    cntTimeTrakingJson.put("trackingEndTime", endTime);
                    System.out.println("cntTimeTrakingJson< PAUSE_KEY ><>"+cntTimeTrakingJson.toString());
                    cntTimeTrakerArray.put(cntTimeTrakingJson);
                    System.out.println("cntTimeTrakerArray< PAUSE_KEY ><>"+cntTimeTrakerArray.toString());
                    cntTrackingJson.put("TrackingHistory", cntTimeTrakerArray);
                    System.out.println("cntTrackingJson< PAUSE_KEY ><>"+cntTrackingJson.toString());
                    LauncherConstant.setSharedPrefValue(getApplicationContext(), preferances, "cntTracking", cntTrackingJson.toString());
                    System.out.println("preferances< PAUSE_KEY ><>"+preferances.toString());

                    System.out.println("pause time ---- "+timeInSec);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
}

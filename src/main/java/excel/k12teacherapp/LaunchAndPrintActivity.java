/*
 * Shows a full-screen WebView that posts two values to a given URL, and lets the user print or
 * close the result. onCreate reads fileName, url, postData1 and postData2 from the intent extras
 * and builds a small HTML page whose form submits itself on load. That page must be built before
 * loadUrlToWebView, which loads it. The print button hands the page the WebView currently shows to
 * the system print service under fileName.
 */
package excel.k12teacherapp;

import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import excel.myClass.R;

public class LaunchAndPrintActivity extends AppCompatActivity {
    ImageButton closeBtn;
    ImageButton printBtn;
    WebView webview;
    String url;
    WebSettings webSettings;
    String openTeacherEvaluatedFile;
    String postData1;
    String postData2;
    String fileName;
    String teacherEvaluatedFileUrl;
    String redirectUrlWithFormData;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Feature 1 is Window.FEATURE_NO_TITLE and flag 1024 is FLAG_FULLSCREEN;
        // requestWindowFeature must run before setContentView.
        requestWindowFeature(1);
        getWindow().setFlags(1024,1024);
        setContentView(R.layout.activity_launch_and_print);

        Bundle extras = getIntent().getExtras();
        // Without extras all four fields stay null, and String.valueOf turns null into the text
        // "null", which is then posted as-is.
        if (extras != null ) {

            fileName = extras.getString("fileName");
            url = extras.getString("url");
            postData1 = extras.getString("postData1");
            postData2 = extras.getString("postData2");
        }

        System.out.println("url -- "+url);
        System.out.println("postData1 -- "+postData1);
        System.out.println("postData2 -- "+postData2);

        webview = (WebView)this.findViewById(R.id.webView);
        /*onClick listener for close button */
        closeBtn = (ImageButton) this.findViewById(R.id.closeBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        /*OnClick listener for print Button*/
        printBtn = (ImageButton) this.findViewById(R.id.printBtn);
        printBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                PrintTheWebPage(webview);
            }
        });

        /* values are HTML-encoded so they cannot break out of the attributes */
        redirectUrlWithFormData = "<!DOCTYPE html>\n" +
                "<html>\n" +
                "<body onload='document.report.submit()'>\n" +
                "<form action='"+TextUtils.htmlEncode(String.valueOf(url))+"' method='post' name='report'  enctype='application/x-www-form-urlencoded'>\n" +
                "  <input type='hidden' name='p1'  value= '" + TextUtils.htmlEncode(String.valueOf(postData1)) + "'/>\n" +
                "  <input type='hidden' name='p2'  value= '" + TextUtils.htmlEncode(String.valueOf(postData2)) + "'/>\n" +
                "</form>\n" +
                "</body>\n" +
                "</html>";


        // The page's onload submits the form at once, posting p1 and p2 form-encoded to url; for
        // example postData1 "a&b" is written as "a&amp;b", the browser decodes it back and sends
        // p1=a%26b.
        loadUrlToWebView();
    }

    private void loadUrlToWebView() {
        webview.setVisibility(View.VISIBLE);
        webSettings = webview.getSettings();
        // JavaScript is required because the submit is triggered by the page's onload script.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webview.getSettings().setAllowContentAccess(true);
        webview.getSettings().setAllowFileAccess(true);
        // A plain WebViewClient keeps the navigation to url inside this WebView.
        webview.setWebViewClient(new WebViewClient());
        // A null base URL makes the generated page load as about:blank.
        webview.loadDataWithBaseURL(null, redirectUrlWithFormData, "text/html", "UTF-8", null);
    }


    /**
     * Prints whatever page is showing when the button is pressed, so pressing before the server
     * reply loads prints the redirect page.
     */
    private void PrintTheWebPage(WebView webView) {
        // Create a PrintManager instance
        PrintManager printManager = (PrintManager) this
                .getSystemService(PRINT_SERVICE);
        PrintDocumentAdapter printAdapter = webView
                .createPrintDocumentAdapter(fileName);
        // Create a print job with name and adapter instance
        String jobName = fileName;
        // Default attributes leave paper size and the other settings to the system print dialog.
        printManager.print(jobName, printAdapter,
                new PrintAttributes.Builder().build());
    }


}

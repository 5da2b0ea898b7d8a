/*
 * Loads a report page into a WebView and lets the user print it. onCreate binds the views and
 * reads the base URL, two encoded values and the assessment name from the launching intent. It
 * then loads a generated HTML page whose form posts those values to the base URL as soon as it
 * loads. The client installed by configureWebViewClient switches the progress bar, error text,
 * print icon and web view as pages start, finish or fail. The print icon sends the web view's
 * current content to the system print service under the assessment name, and the back icon closes
 * the activity.
 */
package com.excel.myclass;

import base.BaseActivity;
import res.Ids;
import res.Layouts;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import tc.m_2;

public final class PrintJobActivity extends BaseActivity {
    public ImageView backImage;
    public TextView errorTextView;
    public ProgressBar progressBar;
    public ImageView printIconImage;
    public TextView titleTextView;
    public WebView webView;
    public WebSettings webSettings;
    public PrintDocumentAdapter printAdapter;
    /**
     * Used as both the print job name and the printed document's name. It is empty until onCreate
     * reads the intent, and it becomes the text "null" when the intent has no assessmentName
     * extra.
     */
    public String assessmentName = "";
    /**
     * The generated form page that is loaded into the WebView. It is rebuilt from the intent on
     * each onCreate.
     */
    public String htmlContent = "";

    /**
     * Print-icon handler. It prints whatever the web view holds at the moment of the tap, not the
     * generated form markup.
     */
    public static final void onPrintClick$lambda$0(PrintJobActivity printJobActivity,View view) {
        m_2.e(printJobActivity, "this$0");
        printJobActivity.printWebView(printJobActivity.getWebView());
    }

    /**
     * Back-icon handler. Finishing the activity discards the web view and any page it has loaded.
     */
    public static final void onBackClick$lambda$1(PrintJobActivity printJobActivity,View view) {
        m_2.e(printJobActivity, "this$0");
        printJobActivity.finish();
    }

    /**
     * Each getter follows the same pattern: it returns the field when it is set, and otherwise
     * calls m_2.p with the field's name and returns null. Code that runs before onCreate binds the
     * views therefore takes that second path.
     */
    public final ImageView getBackImage() {
        ImageView imageView = this.backImage;
        if (imageView != (null)) {
            return imageView;
        }
        m_2.p("backImage");
        return null;
    }

    /**
     * Each setter passes the incoming value to m_2.e with a fixed label before storing it.
     */
    public final void setBackImage(ImageView imageView) {
        m_2.e(imageView, "<set-?>");
        this.backImage = imageView;
    }

    public final TextView getErrorTextView() {
        TextView textView = this.errorTextView;
        if (textView != (null)) {
            return textView;
        }
        m_2.p("errorTextView");
        return null;
    }

    public final void setErrorTextView(TextView textView) {
        m_2.e(textView, "<set-?>");
        this.errorTextView = textView;
    }

    public final PrintDocumentAdapter getPrintAdapter() {
        PrintDocumentAdapter printDocumentAdapter = this.printAdapter;
        if (printDocumentAdapter != (null)) {
            return printDocumentAdapter;
        }
        m_2.p("printAdapter");
        return null;
    }

    public final void setPrintAdapter(PrintDocumentAdapter printDocumentAdapter) {
        m_2.e(printDocumentAdapter, "<set-?>");
        this.printAdapter = printDocumentAdapter;
    }

    public final ImageView getPrintIconImage() {
        ImageView imageView = this.printIconImage;
        if (imageView != (null)) {
            return imageView;
        }
        m_2.p("printIconImage");
        return null;
    }

    public final void setPrintIconImage(ImageView imageView) {
        m_2.e(imageView, "<set-?>");
        this.printIconImage = imageView;
    }

    public final ProgressBar getProgressBar() {
        ProgressBar progressBar = this.progressBar;
        if (progressBar != (null)) {
            return progressBar;
        }
        m_2.p("progressBar");
        return null;
    }

    public final void setProgressBar(ProgressBar progressBar) {
        m_2.e(progressBar, "<set-?>");
        this.progressBar = progressBar;
    }

    public final void setTitleTextView(TextView textView) {
        m_2.e(textView, "<set-?>");
        this.titleTextView = textView;
    }

    public final WebSettings getWebSettings() {
        WebSettings webSettings = this.webSettings;
        if (webSettings != (null)) {
            return webSettings;
        }
        m_2.p("webSettings");
        return null;
    }

    public final void setWebSettings(WebSettings webSettings) {
        m_2.e(webSettings, "<set-?>");
        this.webSettings = webSettings;
    }

    public final WebView getWebView() {
        WebView webView = this.webView;
        if (webView != (null)) {
            return webView;
        }
        m_2.p("webView");
        return null;
    }

    public final void setWebView(WebView webView) {
        m_2.e(webView, "<set-?>");
        this.webView = webView;
    }


    /**
     * Replaces the web view's current client with one that drives the screen state: a page start
     * shows the progress bar, a qualifying finish shows the print icon and page, and an error
     * shows the error text.
     */
    public final void configureWebViewClient() {
        getWebView().setWebViewClient(
                new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView webView, String str) {
                        super.onPageFinished(webView, str);
                        System.out.println(">>>>>>>>> onPageFinished " + str);
                        // The page is revealed only when the finished URL is non-null and cd.f_2.q
                        // returns true for it with "http". Any other finish changes nothing on
                        // screen.
                        if(str!=null && cd.f_2.q(str, "http", false,2, null)) {
                            getProgressBar().setVisibility(View.GONE);
                            getPrintIconImage().setVisibility(View.VISIBLE);
                            // The page is made visible only when the callback supplied a view.
                            if(webView!=null)
                            webView.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onPageStarted(WebView webView, String str,Bitmap bitmap) {
                        super.onPageStarted(webView, str, bitmap);
                        System.out.println(">>>>>>>>> onPageStarted "+str);
                        // Runs for every page start, including the form page and the page its post
                        // navigates to. The bar therefore stays up until a qualifying finish or an
                        // error hides it.
                        getProgressBar().setVisibility(View.VISIBLE);

                    }

                    @Override
                    public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
                        m_2.e(webView, "view");
                        m_2.e(webResourceRequest, "request");
                        m_2.e(webResourceError, "error");
                        super.onReceivedError(webView, webResourceRequest, webResourceError);
                        String stringBuilder = "Got Error! " + webResourceError;
                        System.out.println(">>>>>>>>> " + stringBuilder);
                        // This fires for any failed resource request, not only the main page. It
                        // hides the progress bar and shows the error text, but leaves the print
                        // icon and the page's visibility as they were.
                        getProgressBar().setVisibility(View.GONE);
                        getErrorTextView().setVisibility(View.VISIBLE);
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
                        // Returns the default answer, so the web view loads the navigation itself
                        // instead of handing it elsewhere.
                        return super.shouldOverrideUrlLoading(webView, webResourceRequest);
                    }
                }
        );
    }

    // Escapes a value for use inside a single-quoted HTML attribute
    private static String escapeHtmlAttribute(String value) {
        // The "&" replacement has to run first, or the entities added by the later steps get
        // escaped again: "<" becomes "&lt;" and then "&amp;lt;". The quote replacements matter
        // because the values sit inside single-quoted attributes in the form page.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // getActionBar can return null for themes without an action bar. The result goes through
        // m_2.b before hide is called on it.
        ActionBar actionBar = getActionBar();
        m_2.b(actionBar);
        actionBar.hide();
        getWindow().setFlags(1024, 1024);

        // The layout must be set before the findViewById calls below, or they find nothing. Each
        // result is cast to the widget type that its setter expects.
        setContentView(Layouts.activityPrintJob);
        View findViewById = findViewById(Ids.backImage);
        m_2.d(findViewById, "findViewById(...)");
        setBackImage((ImageView) findViewById);
        View findViewById2 = findViewById(Ids.printIconImage);
        m_2.d(findViewById2, "findViewById(...)");
        setPrintIconImage((ImageView) findViewById2);
        View findViewById3 = findViewById(Ids.errorTextView);
        m_2.d(findViewById3, "findViewById(...)");
        setErrorTextView((TextView) findViewById3);
        View findViewById4 = findViewById(Ids.titleTextView);
        m_2.d(findViewById4, "findViewById(...)");
        setTitleTextView((TextView) findViewById4);
        View findViewById5 = findViewById(Ids.webView);
        m_2.d(findViewById5, "findViewById(...)");
        setWebView((WebView) findViewById5);
        View findViewById6 = findViewById(Ids.progressBar);
        m_2.d(findViewById6, "findViewById(...)");
        setProgressBar((ProgressBar) findViewById6);
        // Both values reach the form unchanged apart from HTML escaping. A missing extra becomes
        // the text "null" through String.valueOf, and that text is posted as the value.
        String encryptedData=getIntent().getStringExtra("encryptedData");
        String encryptedName=getIntent().getStringExtra("encryptedName");
        assessmentName = String.valueOf(getIntent().getStringExtra("assessmentName"));
        // Page that posts the report parameters to baseURL as soon as it loads
        htmlContent  =
                "<!DOCTYPE html>\n" +
                        "<html>\n" +
                        "<body onload='document.report.submit()'>\n" +
                        "<form action='"+escapeHtmlAttribute(String.valueOf(getIntent().getStringExtra("baseURL")))+"'" +
                        "method='post' name='report'  enctype='application/x-www-form-urlencoded'>\n" +
                        "  <input type='hidden' name='p1' value= '"+escapeHtmlAttribute(String.valueOf(encryptedData))+"'/>\n" +
                        "  <input type='hidden' name='p2'  value= '"+escapeHtmlAttribute(String.valueOf(encryptedName))+"'/>\n" +
                        "</form>\n" +
                        "</body>\n" +
                        "</html>";
        getPrintIconImage().setOnClickListener(view -> onPrintClick$lambda$0(this, view));
        getBackImage().setOnClickListener(view -> onBackClick$lambda$1(this, view));

        WebSettings settings = getWebView().getSettings();
        m_2.d(settings, "getSettings(...)");
        setWebSettings(settings);
        // JavaScript has to stay enabled, because the form is only posted when body onload calls
        // document.report.submit().
        getWebSettings().setJavaScriptEnabled(true);
        getWebSettings().setDomStorageEnabled(true);
        // Cross-origin access from file URLs and file access stay off. The page is loaded from a
        // string rather than a file, so it needs neither.
        getWebSettings().setAllowUniversalAccessFromFileURLs(false);
        getWebSettings().setAllowFileAccessFromFileURLs(false);
        getWebView().getSettings().setAllowContentAccess(true);
        getWebView().getSettings().setAllowFileAccess(false);
        getWebView().getSettings().setBuiltInZoomControls(false);
        getWebView().getSettings().setSupportZoom(false);
        // A plain client is set first. configureWebViewClient, called after the load starts,
        // replaces it with the client that updates the progress bar, print icon and error text.
        getWebView().setWebViewClient(new WebViewClient());
        // With a null base URL the form page has no origin of its own. Its action attribute holds
        // the escaped baseURL extra exactly as it was given.
        getWebView().loadDataWithBaseURL(null, htmlContent, "text/html", "UTF-8", null);
        configureWebViewClient();

    }


    /**
     * Prints the page that the given web view currently holds. The adapter takes assessmentName as
     * its document name and is kept in printAdapter, and the same name labels the job passed to
     * PrintManager.print.
     */
    public final void printWebView(WebView webView) {
        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
        PrintDocumentAdapter createPrintDocumentAdapter = webView.createPrintDocumentAdapter(assessmentName);
        m_2.b(createPrintDocumentAdapter);
        setPrintAdapter(createPrintDocumentAdapter);
        m_2.b(printManager);
        String str2 = assessmentName;
        // An empty builder sets no media size, resolution or margins, so those are left to the
        // print dialog.
        android.print.PrintAttributes build = new PrintAttributes.Builder().build();
        // The returned print job is passed to m_2.d and not stored, so the activity keeps no
        // handle to the job after this call.
        m_2.d(printManager.print(str2, getPrintAdapter(), build), "print(...)");
    }
}

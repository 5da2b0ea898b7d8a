/*
 * Renders one page of a PdfRenderer into a zoomable TouchImageView as a single ViewPager page. The
 * adapter builds it with a page index and the renderer, and sets a touch listener before the view
 * exists. onViewCreated then attaches the listener and draws the page. On detach the fragment
 * closes the renderer it was given.
 */
package com.excel.pdfRenderer;

import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.example.excellauncher.R;
import com.excel.image.renderer.TouchImageView;

import java.io.IOException;

public class FragmentPDFPage extends Fragment {
    private TouchImageView pdfImageView;
    private PdfRenderer.Page pdfCurrentPage;
    private int position;
    private PdfRenderer pdfRenderer;
    TouchImageView.TouchListenerInterface onTouchListener;
    
    public void setOnTouchListener(TouchImageView.TouchListenerInterface onTouchListener) {
    	this.onTouchListener = onTouchListener;
	}

    /**
     * If the framework recreates the fragment through this constructor, position is 0 and
     * pdfRenderer is null, so showPage throws inside its try and nothing is drawn.
     */
    public FragmentPDFPage() {
    }

    public FragmentPDFPage(int position, PdfRenderer pdfRenderer) {
        this.position = position;
        this.pdfRenderer = pdfRenderer;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_display_pdf, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pdfImageView = view.findViewById(R.id.pdfImageView);
        // setOnTouchListener must be called before the view is created, otherwise null is handed
        // to the image view.
        pdfImageView.setTouchListenerInterface(onTouchListener);
            
        showPage(position);        
    }

    @Override
    public void onDetach() {
        // Any exception from close, including one caused by a null renderer, is printed and
        // swallowed so that detach always completes.
        try {
            closeRenderer();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Closes the PdfRenderer.
     *
     * @throws IOException If the renderer cannot be closed.
     */
    private void closeRenderer() throws IOException {
        pdfRenderer.close();
    }

    /**
     * Shows the specified page of PDF to the screen.
     *
     * @param index The page index.
     */
    void showPage(int index) {
		try{
			 // Indexes past the last page are ignored. For example, with 5 pages, index 5 returns
			 // without drawing.
			 if (pdfRenderer.getPageCount() <= index) {
		            return;
		        }
		        // Use PdfRenderer.Page to render a page from PDF.
		        pdfCurrentPage = pdfRenderer.openPage(index);
		        // Important: the destination bitmap must be ARGB (not RGB).
		        Bitmap bitmap = Bitmap.createBitmap(
		                pdfCurrentPage.getWidth() * 2,
		                pdfCurrentPage.getHeight() * 2,
		                Bitmap.Config.ARGB_8888
		        );
		        // With a null clip and a null transform, the page is scaled to fill the whole
		        // bitmap. Because the bitmap has twice the page's point size, a 612 x 792 page
		        // renders at 1224 x 1584 pixels.
		        pdfCurrentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

		        bitmap.setHasAlpha(true);
		        bitmap.setHasMipMap(true);
		        
		        pdfImageView.setImageBitmap(bitmap);
		        // PdfRenderer allows only one open page at a time, so the page must be closed
		        // before any other page can be opened.
		        pdfCurrentPage.close();
		        // On SDK 30 and below, the scroll reset is posted to the current thread's looper
		        // and runs one second later. On newer versions it runs immediately.
		        if (Build.VERSION.SDK_INT <= 30) { //android 11 or below
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							pdfImageView.setScrollPosition(0,0);
						}
					}, 1000);
				} else {
					pdfImageView.setScrollPosition(0,0);
				}

		}catch(Exception ex){
			ex.printStackTrace();
		}       
    }
    
}

/*
 * Supplies one FragmentPDFPage per page of a PdfRenderer to a ViewPager. Each page gets the same
 * renderer and touch listener, and the page count comes from the renderer, or is 0 when it is
 * null.
 */
package com.excel.pdfRenderer;

import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.excel.image.renderer.TouchImageView;

public class PdfViewPagerAdapter extends FragmentPagerAdapter {
    private PdfRenderer file;
    private TouchImageView.TouchListenerInterface touchListener;

    public PdfViewPagerAdapter(@NonNull FragmentManager fm, PdfRenderer file, TouchImageView.TouchListenerInterface touchListener) {
        super(fm);
        this.file = file;
        this.touchListener = touchListener;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        Bundle bundle = new Bundle();
        // The "data" argument holds the renderer's toString text, or "null", not the renderer
        // itself, and FragmentPDFPage never reads it.
        bundle.putString("data", String.valueOf(file));

        // FragmentPagerAdapter calls getItem only when the FragmentManager has no fragment cached
        // for a position, so each page's fragment is normally created once and then reused.
        FragmentPDFPage fragmentPDFPage = new FragmentPDFPage(position, file);
        fragmentPDFPage.setOnTouchListener(touchListener);
        fragmentPDFPage.setArguments(bundle);
        return fragmentPDFPage;
    }

    @Override
    public int getCount() {
        return file != null ? file.getPageCount() : 0;
    }
}

package com.excel.image.renderer;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView for PDF pages and images: pinch to zoom (1x to 4x), drag to pan, and a single tap
 * reported to the TouchListenerInterface.
 */
public class TouchImageView extends ImageView {

    public interface TouchListenerInterface {
        void onTouch();
    }

    private static final float MAX_SCALE = 4f;

    private final Matrix imageMatrix = new Matrix();
    private float scale = 1f;
    private TouchListenerInterface touchListenerInterface;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor())) / scale;
                scale *= factor;
                imageMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (touchListenerInterface != null) {
                    touchListenerInterface.onTouch();
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                imageMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }
        });
    }

    public void setTouchListenerInterface(TouchListenerInterface touchListenerInterface) {
        this.touchListenerInterface = touchListenerInterface;
    }

    /**
     * Fits the image to the view width at the current zoom, then shows the point at the given
     * fractions (0..1) of the image's width and height in the top-left corner.
     */
    public void setScrollPosition(float focusX, float focusY) {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || getWidth() == 0) {
            return;
        }
        float fit = getWidth() / (float) drawable.getIntrinsicWidth() * scale;
        imageMatrix.reset();
        imageMatrix.postScale(fit, fit);
        imageMatrix.postTranslate(-focusX * drawable.getIntrinsicWidth() * fit,
                -focusY * drawable.getIntrinsicHeight() * fit);
        applyMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    private void applyMatrix() {
        setImageMatrix(imageMatrix);
        invalidate();
    }
}

/*
 * WebView that watches touches for quick horizontal flings and turns them into page swipes on
 * TouchMix. Every touch still goes on to normal WebView handling. The gesture detector is created
 * only by the constructor that takes a TouchMix.
 */
package lanmeren.touchmix.app1;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

public class TouchMixWebView extends WebView
{
    private static final String TAG = "TouchMixJava";

    private TouchMix touchMix;
    private GestureDetector gesture;

    public TouchMixWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public TouchMixWebView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public TouchMixWebView(final TouchMix touchMix)
    {
        super(touchMix);
        gesture = new GestureDetector(touchMix, new GestureDetector.SimpleOnGestureListener() {
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                float dx = Math.abs(e1.getX() - e2.getX());
                float dy = Math.abs(e1.getY() - e2.getY());
                // Make sure we've moved horizontally, and not vertically.
                if (dx > 50 && dx > 3 * dy) {
                    // A rightward fling (positive velocity) maps to swipe(-1) and a leftward one
                    // to swipe(1); speeds between -1000 and 1000 px/s are ignored.
                    if (velocityX > 1000)
                        touchMix.swipe(-1);
                    else if (velocityX < -1000)
                        touchMix.swipe(1);
                }
                // The result is not used, since onTouchEvent returns the WebView's own result.
                return true;
            }
        });
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig)
    {
        Log.i(TAG, "WebView onConfigurationChanged");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The detector sees each event first, then the WebView handles it as usual.
        gesture.onTouchEvent(event);
        return super.onTouchEvent(event);
    }
}

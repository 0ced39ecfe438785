/*
 * Stacks WebViews as full-size children of one ViewGroup and tracks the one in front. views lists
 * every WebView the holder knows, and topView is the visible one. toTopOfStack adds a view and
 * either shows it at once or leaves it hidden until a caller runs bringViewToFrontNow.
 * toBottomOfStack adds views that load behind the active one. The public flags choose whether
 * views that leave the front are hidden, removed or switched to software layers.
 */
package lanmeren.touchmix.app1;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;

/*
 * This class overlays WebViews on top of one another.
 */

public class WebViewHolder extends ViewGroup {
	private WebView topView;
	public boolean disableHWInactiveViews = false; //switch inactive views to software layers
	private ArrayList<WebView> views = new ArrayList<WebView>();

	public WebViewHolder(Context context) {
		super(context);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Every child gets the holder's full bounds, whatever size it was added with.
		for (int i = 0; i < getChildCount(); ++i) {
			View v = getChildAt(i);
			v.layout(0, 0, this.getWidth(), this.getHeight());
		}
	}

	public void toTopOfStack(final WebView v, boolean merelyBringToForeground) {
		if (v == topView)
			return;

		if (!merelyBringToForeground)
			v.setVisibility(View.INVISIBLE);
		if (!views.contains(v)) {
			views.add(v);
			addView(v, 0, LayoutParams.MATCH_PARENT);
			v.layout(0, 0, this.getWidth(), this.getHeight());
		}
		else if (removeInactiveViews && v.getParent() == null) {
			// With removeInactiveViews, a known view was taken out when it lost the top, so it
			// must be added back, unless it was loaded hidden and never left.
			addView(v, 0, LayoutParams.MATCH_PARENT);
		}

		if (merelyBringToForeground) {
			bringViewToFrontNow(v, false);
		}
	}

	public boolean hideInactiveViews = false;
	public boolean removeInactiveViews = false;
	public void bringViewToFrontNow(final WebView v, boolean useTransition) {
		if (removeInactiveViews && topView != null)
			removeView(topView);

		if (hideInactiveViews && topView != null)
			topView.setVisibility(View.INVISIBLE);

		if (disableHWInactiveViews && topView != null)
			topView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		if (hideInactiveViews)
				v.setVisibility(View.VISIBLE);
		if (disableHWInactiveViews)
			v.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		if (!useTransition)
		{
			v.setAlpha(1.0f);
			v.setVisibility(View.VISIBLE);
			if (topView != null)
			{
				topView.setVisibility(View.INVISIBLE);
			}
			topView = v;
			this.bringChildToFront(topView);			
		}
		else {
			v.setAlpha(0.0f);
			v.setVisibility(View.VISIBLE);
			this.bringChildToFront(v);
			final int transitionTime = 350;

			// topView changes only when the old view's 350 ms fade-out ends; until then
			// isActiveView still reports the old view.
			v.animate().alpha(1.0f).setDuration(transitionTime).setListener(null);
			if (topView != null)
				topView.animate().alpha(0.0f).setDuration(transitionTime).setListener(new AnimatorListenerAdapter() {  
					@Override
					public void onAnimationEnd(Animator animation) {
						if (topView != null) topView.setVisibility(View.INVISIBLE);
						topView = v;
					}
				});
			else {
				// With no view on screen there is nothing to fade from, so the new one turns
				// opaque and active at once.
				v.setAlpha(1.0f);
				topView = v;
			}
			
		}

	}

	public void toBottomOfStack(WebView v) {
		// Here the view is only recorded, not added as a child; toTopOfStack adds it once it has
		// no parent.
		if (removeInactiveViews) {
			if (!views.contains(v)) {
				views.add(v);
				v.layout(0, 0, this.getWidth(), this.getHeight());
			}
		}
		else {
			v.setVisibility(View.INVISIBLE);
			if (!views.contains(v)) {
				views.add(v);
				addView(v, this.getChildCount(), LayoutParams.MATCH_PARENT);
				v.layout(0, 0, this.getWidth(), this.getHeight());
			}
			
			// The new child is appended above the others, so the active view is raised again to
			// stay in front.
			if (topView != null)
				this.bringChildToFront(topView);
			
			if (!hideInactiveViews)
				v.setVisibility(View.VISIBLE);
		}
	}

	public void removeFromStack(WebView v) {
		if (views.contains(v)) {
			views.remove(v);
			removeView(v);
			// Clearing topView makes hasActiveView false, which pauses the delayed perma-cache
			// loads in WebViewCacheMultiView.
			if (v == topView) topView = null;
		}
	}

	public boolean isActiveView(WebView v) {
		return v == topView;
	}

	public boolean hasActiveView() {
		return topView != null;
	}

	public WebView activeView() {
		return topView;
	}
}

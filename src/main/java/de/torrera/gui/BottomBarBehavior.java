/*
 * Slides a CoordinatorLayout child down past its bottom edge and fades it out when a nested
 * vertical scroll from a WebView moves down, and brings it back when the scroll moves up.
 * setHiddenState applies every change by translating the view by its height plus bottom margin and
 * setting its alpha. When the state flips, it calls a weakly held listener. Until onLayoutChild
 * has measured a height, the view is held at alpha zero and the requested state waits behind
 * pendingInit. reset, setVisible and toggle let callers set the state directly.
 */
package de.torrera.gui;

import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import de.torrera.SZApp;

import java.lang.ref.WeakReference;

/**
 * Behavior that hides the view when scrolling down and shows it when scrolling up.
 * When it hides it is translated off screen past its bottom margin.
 */
@SuppressWarnings({"unused","WeakerAccess"})
public class BottomBarBehavior extends CoordinatorLayout.Behavior<View>
{
  /****************************************************** CONSTANT *******************************************************************/

  public static final String DBG_TAG = "BottomBarBehavior";
  public final static boolean DBG = false;

  /****************************************************** VARIABLE *******************************************************************/

  private WeakReference<View> viewRef;

  // The view and the listener are both held weakly, so this behavior does not keep them alive.
  // Once the view is cleared, isHidden reports true and state changes update only the flag.
  private WeakReference<BottomBarBehaviorListener> listenerRef;

  private int touchSlop;

  private boolean hidden = false;

  // Child height plus its bottom margin, recomputed on each layout; zero means not yet measured
  // and makes reset defer.
  private int viewHeight = 0;

  private int hiddenOffset = 0;

  private String gaCategory = null, gaAction = null;

  // Set while the view is held at alpha zero waiting for a measured height; cleared by the first
  // onLayoutChild with a positive height.
  private boolean pendingInit = false;

  /**************************************************** CONSTRUCTOR *****************************************************************/

  public BottomBarBehavior(View view, BottomBarBehaviorListener listener)
  {
    if(view != null)
    {
      viewRef = new WeakReference<>(view);
    }
    if(listener != null)
    {
      listenerRef = new WeakReference<>(listener);
    }
    touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();

    // Defer initialisation until the view has a measured height
    if(view != null && view.getAlpha() > 0.f)
    {
      pendingInit = true;
      // Set the view alpha to zero as defaults
      view.setAlpha(0.f);
      // viewHeight is still zero here, so this call only returns; the hidden state is applied
      // later from onLayoutChild.
      reset(true,false);
    }
  }

  /********************************************** PUBLIC METHOD *********************************************************************/

  private boolean isViewHidden(View view)
  {
    // A view that is missing, translated down, not fully opaque or carrying a hidden offset counts
    // as hidden, so a view in the middle of a fade still reads as hidden.
    return view == null || view.getTranslationY() > 0.0f || view.getAlpha() < 1.0f || hiddenOffset > 0;
  }

  private synchronized boolean setHiddenState(boolean _hidden, View child, boolean animate)
  {
    // changed is computed before the flag is overwritten. Only a real change raises the listener
    // callback and returns true to callers such as slideUp.
    boolean changed = (hidden != _hidden);
    hidden = _hidden;
    // Set the view hidden state
    if(child != null)
    {
      child.clearAnimation();
      child.animate().cancel();
      hiddenOffset = hidden ? viewHeight : 0;
      if(animate)
      {
        child.animate()
          .translationY(hiddenOffset)
          .alpha(hidden ? 0.f : 1.f)
          .setDuration(200);
      }
      else
      {
        child.setTranslationY(hiddenOffset);
        child.setAlpha(hidden ? 0.f  : 1.f);
      }

      // Raise callback
      if(listenerRef != null && listenerRef.get() != null && changed)
      {
        listenerRef.get().onHiddenChanged(this,hidden);
      }
    }

    return changed;
  }

  private synchronized void slideDown(View child)
  {
    setHiddenState(true,child,true);
  }

  private synchronized void slideUp(View child)
  {
    if(setHiddenState(false,child,true) && gaCategory != null && gaAction != null)
    {
      // Only a scroll that actually reveals the view is tracked, and only when both GA strings are
      // set.
      SZApp.get().getGA().trackEvent(gaCategory,gaAction);
    }
  }

  public boolean isHidden()
  {
    return viewRef != null ? isViewHidden(viewRef.get()) : true;
  }

  @Override
  public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection)
  {
    int prevViewHeight = viewHeight;
    viewHeight = child.getHeight();
    // With margin included
    if(child.getLayoutParams() != null && child.getLayoutParams() instanceof CoordinatorLayout.LayoutParams)
    {
      CoordinatorLayout.LayoutParams param = (CoordinatorLayout.LayoutParams)child.getLayoutParams();
      // Example: a 56 px bar with a 16 px bottom margin gives viewHeight 72, so hiding moves it 72
      // px down, fully past the margin.
      viewHeight += param.bottomMargin;
    }
    // Initialise the view only once its height is known
    if(pendingInit && viewHeight > 0)
    {
      pendingInit = false;
      // Set the view alpha
      if(viewRef != null && viewRef.get() != null)
      {
        viewRef.get().setAlpha(1.f);
      }
      // Init the view hidden state
      reset(hidden, false);
    }
    // Re-apply the hidden state when the height changed while hidden
    else if(isHidden() && prevViewHeight != viewHeight)
    {
      if(viewRef != null && viewRef.get() != null)
      {
        // A height change while hidden re-applies the offset without animation, so the view stays
        // fully off screen at its new size.
        setHiddenState(true,viewRef.get(),false);
      }
    }
    return super.onLayoutChild(parent,child,layoutDirection);
  }

  @Override
  public void onNestedScroll(CoordinatorLayout coordinatorLayout, View child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed)
  {
    // Scrolling is ignored once the SZWebView reports it has reached its scroll bottom, so
    // reaching the end of the page does not toggle the view.
    if(target instanceof SZWebView && ((SZWebView)target).reachedScrollBottom())
    {
      return;
    }

    // Only movement larger than the touch slop counts. With a slop of 8 px, a 5 px scroll leaves
    // the view as it is, while 12 px down hides it.
    if(dyConsumed > 0 && dyConsumed > touchSlop)
    {
      slideDown(child);
    }
    else if(dyConsumed < 0 && dyConsumed < -touchSlop)
    {
      slideUp(child);
    }
  }

  @Override
  public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild, View target, int axes)
  {
    // Ensure we react to vertical scrolling
    return (axes == ViewCompat.SCROLL_AXIS_VERTICAL ) && target instanceof WebView;
  }

  /**
   * Manually reset
   */
  public void reset(boolean hidden, boolean animate)
  {
    // Defer init until the view has a height
    if(viewHeight == 0)
    {
      // Set the view default alpha
      if(viewRef != null && viewRef.get() != null && viewRef.get().getAlpha() > 0)
      {
        pendingInit = true;
        viewRef.get().setAlpha(0.f);
      }
      return;
    }
    setHiddenState(hidden,(viewRef != null ? viewRef.get() : null),animate);
  }

  public void setGAEvent(String category, String action)
  {
    this.gaCategory = category;
    this.gaAction = action;
  }

  /**
   * Set visibility
   */
  public void setVisible(boolean visible, boolean animate)
  {
    setHiddenState(!visible,(viewRef != null ? viewRef.get() : null),animate);
  }

  /**
   * Toggle the visibility
   */
  public void toggle()
  {
    View child = null;
    if(viewRef != null)
    {
      child = viewRef.get();
    }
    setHiddenState(!isViewHidden(child),child,true);
  }

  /******************************************* HIDDEN STATE LISTENER INTERFACE *********************************************************/

  public static interface BottomBarBehaviorListener
  {
    public void onHiddenChanged(BottomBarBehavior behavior, boolean hidden);
  }
}

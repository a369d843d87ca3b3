/*
 * Binds the image screen: a RelativeLayout root with a close ImageButton and a ViewPager. The root
 * is exposed a second time as imageMainLayout, so bind checks only two ids. Otherwise it works
 * like the other bindings: inflate delegates to bind, and any missing view is reported by resource
 * name.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager.widget.ViewPager;

import de.torrera.R;

public final class ImageActivityBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton imageCloseBtn;

  @NonNull
  public final RelativeLayout imageMainLayout;

  @NonNull
  public final ViewPager imageViewPager;

  private ImageActivityBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageButton imageCloseBtn, @NonNull RelativeLayout imageMainLayout,
      @NonNull ViewPager imageViewPager) {
    this.rootView = rootView;
    this.imageCloseBtn = imageCloseBtn;
    this.imageMainLayout = imageMainLayout;
    this.imageViewPager = imageViewPager;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ImageActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ImageActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent gives layout params only. Attaching happens in addView, which requires a non-null
    // parent when attachToParent is true.
    View root = inflater.inflate(R.layout.image_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ImageActivityBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.image_CloseBtn;
      ImageButton imageCloseBtn = rootView.findViewById(id);
      if (imageCloseBtn == null) {
        break missingId;
      }

      // No lookup is made here: the root itself is the main layout, so this field and getRoot
      // return the same object, and id is not changed at this step.
      RelativeLayout imageMainLayout = (RelativeLayout) rootView;

      id = R.id.image_ViewPager;
      ViewPager imageViewPager = rootView.findViewById(id);
      if (imageViewPager == null) {
        break missingId;
      }

      // rootView is passed twice, once as the root and once as imageMainLayout.
      return new ImageActivityBinding((RelativeLayout) rootView, imageCloseBtn, imageMainLayout,
          imageViewPager);
    }
    // id can only be image_CloseBtn or image_ViewPager here, since the main layout needs no
    // lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

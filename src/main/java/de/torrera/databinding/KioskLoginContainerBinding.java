/*
 * Binds the kiosk_login_container layout to seven typed fields: four Buttons, a TextView and two
 * plain Views, under a root kept as a View. inflate builds the tree and passes it to bind, or bind
 * takes an already inflated view. bind resolves the IDs in a fixed order. It either returns an
 * instance with every field set or throws naming the first ID it could not find. The root is not
 * cast, so any view class can be the root.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

public final class KioskLoginContainerBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  /**
   * Declared as a plain View, so any view type carrying this ID satisfies the lookup. The same
   * holds for kioskTestSpacing.
   */
  @NonNull
  public final View kioskAboSpacing;

  @NonNull
  public final Button kioskAbosBtn;

  @NonNull
  public final Button kioskDemoBtn;

  @NonNull
  public final Button kioskLoginBtn;

  /**
   * Typed as TextView, so the view with this ID need only be a TextView or a subclass; a Button
   * also qualifies.
   */
  @NonNull
  public final TextView kioskRegisterBtn;

  @NonNull
  public final Button kioskTestBtn;

  @NonNull
  public final View kioskTestSpacing;

  private KioskLoginContainerBinding(@NonNull View rootView, @NonNull View kioskAboSpacing,
      @NonNull Button kioskAbosBtn, @NonNull Button kioskDemoBtn, @NonNull Button kioskLoginBtn,
      @NonNull TextView kioskRegisterBtn, @NonNull Button kioskTestBtn,
      @NonNull View kioskTestSpacing) {
    this.rootView = rootView;
    this.kioskAboSpacing = kioskAboSpacing;
    this.kioskAbosBtn = kioskAbosBtn;
    this.kioskDemoBtn = kioskDemoBtn;
    this.kioskLoginBtn = kioskLoginBtn;
    this.kioskRegisterBtn = kioskRegisterBtn;
    this.kioskTestBtn = kioskTestBtn;
    this.kioskTestSpacing = kioskTestSpacing;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static KioskLoginContainerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KioskLoginContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent false, the root is returned detached. With true, parent must be
    // non-null.
    View root = inflater.inflate(R.layout.kiosk_login_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KioskLoginContainerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The seven lookups run in field order. For example, if kioskDemoBtn and kioskTestBtn are both
    // missing, id equals R.id.kioskDemoBtn when the block is left, and only that name is reported.
    missingId: {
      id = R.id.kioskAboSpacing;
      View kioskAboSpacing = rootView.findViewById(id);
      if (kioskAboSpacing == null) {
        break missingId;
      }

      id = R.id.kioskAbosBtn;
      Button kioskAbosBtn = rootView.findViewById(id);
      if (kioskAbosBtn == null) {
        break missingId;
      }

      id = R.id.kioskDemoBtn;
      Button kioskDemoBtn = rootView.findViewById(id);
      if (kioskDemoBtn == null) {
        break missingId;
      }

      id = R.id.kioskLoginBtn;
      Button kioskLoginBtn = rootView.findViewById(id);
      if (kioskLoginBtn == null) {
        break missingId;
      }

      id = R.id.kioskRegisterBtn;
      TextView kioskRegisterBtn = rootView.findViewById(id);
      if (kioskRegisterBtn == null) {
        break missingId;
      }

      id = R.id.kioskTestBtn;
      Button kioskTestBtn = rootView.findViewById(id);
      if (kioskTestBtn == null) {
        break missingId;
      }

      id = R.id.kioskTestSpacing;
      View kioskTestSpacing = rootView.findViewById(id);
      if (kioskTestSpacing == null) {
        break missingId;
      }

      return new KioskLoginContainerBinding(rootView, kioskAboSpacing, kioskAbosBtn, kioskDemoBtn,
          kioskLoginBtn, kioskRegisterBtn, kioskTestBtn, kioskTestSpacing);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the item_notification_group_child layout, whose root LinearLayout is the only bound view,
 * so no child lookups are made.
 */
package org.allelor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import org.allelor.app.R;

public final class ItemNotificationGroupChildBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Same object as the root, because bind stores the cast root in both fields.
   */
  @NonNull
  public final LinearLayout timelineGroupChild;

  private ItemNotificationGroupChildBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout timelineGroupChild) {
    this.rootView = rootView;
    this.timelineGroupChild = timelineGroupChild;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemNotificationGroupChildBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemNotificationGroupChildBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached, with parent only supplying layout parameters, then adds the root by hand
    // when asked; parent must be non-null in that case.
    View root = inflater.inflate(R.layout.item_notification_group_child, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemNotificationGroupChildBinding bind(@NonNull View rootView) {
    // There are no child lookups that could fail, so null is rejected explicitly with the
    // parameter name as message; a root that is not a LinearLayout fails on the cast below.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ItemNotificationGroupChildBinding((LinearLayout) rootView,
        (LinearLayout) rootView);
  }
}

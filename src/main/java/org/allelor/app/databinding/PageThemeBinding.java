/*
 * Gives typed access to the views of the page_theme layout, whose root is a LinearLayout. inflate
 * builds the tree and passes it to bind, which finds each required view or throws an error naming
 * the first id it could not find.
 */
package org.allelor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.allelor.app.R;

public final class PageThemeBinding implements ViewBinding {
  /**
   * This is the same object as themePage, and getRoot returns it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton themeBack;

  @NonNull
  public final RadioGroup themeGroup;

  @NonNull
  public final RadioButton themeOptionDark;

  @NonNull
  public final RadioButton themeOptionLight;

  @NonNull
  public final RadioButton themeOptionSystem;

  @NonNull
  public final LinearLayout themePage;

  /**
   * The constructor is private, so bind is the only source of instances. The three RadioButton
   * parameters share a type, so their order must match the call in bind.
   */
  private PageThemeBinding(@NonNull LinearLayout rootView, @NonNull ImageButton themeBack,
      @NonNull RadioGroup themeGroup, @NonNull RadioButton themeOptionDark,
      @NonNull RadioButton themeOptionLight, @NonNull RadioButton themeOptionSystem,
      @NonNull LinearLayout themePage) {
    this.rootView = rootView;
    this.themeBack = themeBack;
    this.themeGroup = themeGroup;
    this.themeOptionDark = themeOptionDark;
    this.themeOptionLight = themeOptionLight;
    this.themeOptionSystem = themeOptionSystem;
    this.themePage = themePage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PageThemeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PageThemeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false keeps the returned view as the layout root while
    // parent supplies its layout params. A true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.page_theme, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PageThemeBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block, leaving its id for the error below.
    int id;
    // The first miss stops the search, so the error names the earliest absent id in this order.
    missingId: {
      id = R.id.theme_back;
      ImageButton themeBack = ViewBindings.findChildViewById(rootView, id);
      if (themeBack == null) {
        break missingId;
      }

      id = R.id.theme_group;
      RadioGroup themeGroup = ViewBindings.findChildViewById(rootView, id);
      if (themeGroup == null) {
        break missingId;
      }

      id = R.id.theme_option_dark;
      RadioButton themeOptionDark = ViewBindings.findChildViewById(rootView, id);
      if (themeOptionDark == null) {
        break missingId;
      }

      id = R.id.theme_option_light;
      RadioButton themeOptionLight = ViewBindings.findChildViewById(rootView, id);
      if (themeOptionLight == null) {
        break missingId;
      }

      id = R.id.theme_option_system;
      RadioButton themeOptionSystem = ViewBindings.findChildViewById(rootView, id);
      if (themeOptionSystem == null) {
        break missingId;
      }

      // The root is cast, not searched for, so rootView must be a LinearLayout or this line throws
      // ClassCastException.
      LinearLayout themePage = (LinearLayout) rootView;

      return new PageThemeBinding((LinearLayout) rootView, themeBack, themeGroup, themeOptionDark,
          themeOptionLight, themeOptionSystem, themePage);
    }
    // For example, if theme_option_light were absent, id would be R.id.theme_option_light, and the
    // message would end with its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the page_about layout, a LinearLayout root with an ImageButton and several LinearLayout
 * and TextView children, to typed final fields. inflate builds the tree from R.layout.page_about
 * and hands it to bind. bind looks up seven children by id and casts the root into aboutPage along
 * the way. It builds the binding only when every lookup succeeds; the first missing id is reported
 * in a NullPointerException.
 */
package org.allelor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.allelor.app.R;

public final class PageAboutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton aboutBack;

  @NonNull
  public final LinearLayout aboutCheckUpdate;

  @NonNull
  public final LinearLayout aboutLicense;

  @NonNull
  public final TextView aboutLicenseValue;

  /**
   * Not a child: bind stores the cast root here, so it is the same LinearLayout getRoot returns.
   */
  @NonNull
  public final LinearLayout aboutPage;

  @NonNull
  public final LinearLayout aboutPrivacy;

  @NonNull
  public final TextView aboutUpdateStatus;

  @NonNull
  public final TextView aboutVersion;

  /**
   * Arguments are assigned by position. aboutCheckUpdate, aboutLicense and aboutPrivacy share the
   * type LinearLayout with aboutPage, so mixing them up in bind would still compile.
   */
  private PageAboutBinding(@NonNull LinearLayout rootView, @NonNull ImageButton aboutBack,
      @NonNull LinearLayout aboutCheckUpdate, @NonNull LinearLayout aboutLicense,
      @NonNull TextView aboutLicenseValue, @NonNull LinearLayout aboutPage,
      @NonNull LinearLayout aboutPrivacy, @NonNull TextView aboutUpdateStatus,
      @NonNull TextView aboutVersion) {
    this.rootView = rootView;
    this.aboutBack = aboutBack;
    this.aboutCheckUpdate = aboutCheckUpdate;
    this.aboutLicense = aboutLicense;
    this.aboutLicenseValue = aboutLicenseValue;
    this.aboutPage = aboutPage;
    this.aboutPrivacy = aboutPrivacy;
    this.aboutUpdateStatus = aboutUpdateStatus;
    this.aboutVersion = aboutVersion;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PageAboutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PageAboutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach, so the returned view is the page root. parent, when given,
    // only supplies its layout parameters, and it must be non-null if attachToParent is true.
    View root = inflater.inflate(R.layout.page_about, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PageAboutBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view; its id is reported in the exception below.
    int id;
    missingId: {
      id = R.id.about_back;
      ImageButton aboutBack = ViewBindings.findChildViewById(rootView, id);
      if (aboutBack == null) {
        break missingId;
      }

      id = R.id.about_check_update;
      LinearLayout aboutCheckUpdate = ViewBindings.findChildViewById(rootView, id);
      if (aboutCheckUpdate == null) {
        break missingId;
      }

      id = R.id.about_license;
      LinearLayout aboutLicense = ViewBindings.findChildViewById(rootView, id);
      if (aboutLicense == null) {
        break missingId;
      }

      id = R.id.about_license_value;
      TextView aboutLicenseValue = ViewBindings.findChildViewById(rootView, id);
      if (aboutLicenseValue == null) {
        break missingId;
      }

      // The cast sits between the license and privacy lookups, so a root of another type fails
      // here with ClassCastException only once the first four lookups have passed.
      LinearLayout aboutPage = (LinearLayout) rootView;

      id = R.id.about_privacy;
      LinearLayout aboutPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (aboutPrivacy == null) {
        break missingId;
      }

      id = R.id.about_update_status;
      TextView aboutUpdateStatus = ViewBindings.findChildViewById(rootView, id);
      if (aboutUpdateStatus == null) {
        break missingId;
      }

      id = R.id.about_version;
      TextView aboutVersion = ViewBindings.findChildViewById(rootView, id);
      if (aboutVersion == null) {
        break missingId;
      }

      return new PageAboutBinding((LinearLayout) rootView, aboutBack, aboutCheckUpdate, aboutLicense,
          aboutLicenseValue, aboutPage, aboutPrivacy, aboutUpdateStatus, aboutVersion);
    }
    // For example, a layout lacking only about_update_status breaks out after the privacy lookup,
    // with id still set to that id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

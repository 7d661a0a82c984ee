/*
 * Binds the views of the page_sample_export layout to typed, final fields, so screen code can
 * reach each control without repeated id lookups. Callers get an instance from inflate, which
 * builds the view tree from the layout and hands its root to bind, or they call bind directly on a
 * root that is already inflated. bind looks up every required child by id under that root and
 * throws a NullPointerException naming the first id it cannot find, so a binding is only ever
 * built with all views present. The private root field and the public page field hold the same
 * LinearLayout.
 */
package org.allelor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import org.allelor.app.R;

/**
 * Instances cannot change after construction: every field is final, and the only constructor is
 * private and reached through bind.
 */
public final class PageSampleExportBinding implements ViewBinding {
  /**
   * The object returned by getRoot; bind passes the same cast root for both this field and
   * sampleExportPage.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton sampleExportBack;

  @NonNull
  public final MaterialButton sampleExportCancel;

  @NonNull
  public final CheckBox sampleExportConsent;

  @NonNull
  public final EditText sampleExportContributor;

  @NonNull
  public final TextView sampleExportContributorError;

  @NonNull
  public final RadioButton sampleExportDays30;

  @NonNull
  public final RadioButton sampleExportDays7;

  @NonNull
  public final RadioButton sampleExportDays90;

  @NonNull
  public final RadioButton sampleExportDaysAll;

  @NonNull
  public final RadioGroup sampleExportDaysGroup;

  @NonNull
  public final CheckBox sampleExportLabels;

  /**
   * Unlike the other public fields, this is not a child found by id but the root view itself, as
   * set in bind.
   */
  @NonNull
  public final LinearLayout sampleExportPage;

  @NonNull
  public final TextView sampleExportPrivacyLink;

  @NonNull
  public final TextView sampleExportProgress;

  @NonNull
  public final MaterialButton sampleExportRandom;

  @NonNull
  public final TextView sampleExportResult;

  @NonNull
  public final LinearLayout sampleExportResultGroup;

  @NonNull
  public final RadioButton sampleExportScopeAi;

  @NonNull
  public final RadioButton sampleExportScopeAll;

  @NonNull
  public final RadioButton sampleExportScopeFiltered;

  @NonNull
  public final RadioGroup sampleExportScopeGroup;

  @NonNull
  public final ScrollView sampleExportScroll;

  @NonNull
  public final MaterialButton sampleExportShare;

  @NonNull
  public final MaterialButton sampleExportStart;

  @NonNull
  public final RadioGroup sampleExportTextGroup;

  @NonNull
  public final RadioButton sampleExportTextInclude;

  @NonNull
  public final RadioButton sampleExportTextRedact;

  private PageSampleExportBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton sampleExportBack, @NonNull MaterialButton sampleExportCancel,
      @NonNull CheckBox sampleExportConsent, @NonNull EditText sampleExportContributor,
      @NonNull TextView sampleExportContributorError, @NonNull RadioButton sampleExportDays30,
      @NonNull RadioButton sampleExportDays7, @NonNull RadioButton sampleExportDays90,
      @NonNull RadioButton sampleExportDaysAll, @NonNull RadioGroup sampleExportDaysGroup,
      @NonNull CheckBox sampleExportLabels, @NonNull LinearLayout sampleExportPage,
      @NonNull TextView sampleExportPrivacyLink, @NonNull TextView sampleExportProgress,
      @NonNull MaterialButton sampleExportRandom, @NonNull TextView sampleExportResult,
      @NonNull LinearLayout sampleExportResultGroup, @NonNull RadioButton sampleExportScopeAi,
      @NonNull RadioButton sampleExportScopeAll, @NonNull RadioButton sampleExportScopeFiltered,
      @NonNull RadioGroup sampleExportScopeGroup, @NonNull ScrollView sampleExportScroll,
      @NonNull MaterialButton sampleExportShare, @NonNull MaterialButton sampleExportStart,
      @NonNull RadioGroup sampleExportTextGroup, @NonNull RadioButton sampleExportTextInclude,
      @NonNull RadioButton sampleExportTextRedact) {
    this.rootView = rootView;
    this.sampleExportBack = sampleExportBack;
    this.sampleExportCancel = sampleExportCancel;
    this.sampleExportConsent = sampleExportConsent;
    this.sampleExportContributor = sampleExportContributor;
    this.sampleExportContributorError = sampleExportContributorError;
    this.sampleExportDays30 = sampleExportDays30;
    this.sampleExportDays7 = sampleExportDays7;
    this.sampleExportDays90 = sampleExportDays90;
    this.sampleExportDaysAll = sampleExportDaysAll;
    this.sampleExportDaysGroup = sampleExportDaysGroup;
    this.sampleExportLabels = sampleExportLabels;
    this.sampleExportPage = sampleExportPage;
    this.sampleExportPrivacyLink = sampleExportPrivacyLink;
    this.sampleExportProgress = sampleExportProgress;
    this.sampleExportRandom = sampleExportRandom;
    this.sampleExportResult = sampleExportResult;
    this.sampleExportResultGroup = sampleExportResultGroup;
    this.sampleExportScopeAi = sampleExportScopeAi;
    this.sampleExportScopeAll = sampleExportScopeAll;
    this.sampleExportScopeFiltered = sampleExportScopeFiltered;
    this.sampleExportScopeGroup = sampleExportScopeGroup;
    this.sampleExportScroll = sampleExportScroll;
    this.sampleExportShare = sampleExportShare;
    this.sampleExportStart = sampleExportStart;
    this.sampleExportTextGroup = sampleExportTextGroup;
    this.sampleExportTextInclude = sampleExportTextInclude;
    this.sampleExportTextRedact = sampleExportTextRedact;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returning the LinearLayout type rather than View lets callers use layout methods without a
    // cast.
    return rootView;
  }

  @NonNull
  public static PageSampleExportBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the layout's root is inflated without a parent to build its layout
    // params from, and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PageSampleExportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, even when attachToParent is true, because an
    // attaching inflate returns the parent instead of the layout's root. bind would then search
    // the wrong tree and cast the parent to LinearLayout. Passing parent here still lets the
    // root's layout params be built for that parent type.
    View root = inflater.inflate(R.layout.page_sample_export, parent, false);
    if (attachToParent) {
      // attachToParent set to true requires a non-null parent. With a null parent this call throws
      // before bind runs.
      parent.addView(root);
    }
    // bind always receives the freshly inflated layout root, whether or not it was attached above.
    return bind(root);
  }

  @NonNull
  public static PageSampleExportBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // Every failed lookup breaks out of this labeled block to the throw at its end, while full
    // success returns from inside it. Reaching the code after the block therefore means id still
    // holds the id that failed.
    missingId: {
      id = R.id.sample_export_back;
      ImageButton sampleExportBack = ViewBindings.findChildViewById(rootView, id);
      if (sampleExportBack == null) {
        break missingId;
      }

      // Lookups run in a fixed order and stop at the first miss. If the back button is found but
      // the cancel button is not, id was set to R.id.sample_export_cancel before the break, so the
      // message names that id and no later missing view is reported.
      id = R.id.sample_export_cancel;
      MaterialButton sampleExportCancel = ViewBindings.findChildViewById(rootView, id);
      if (sampleExportCancel == null) {
        break missingId;
      }

      id = R.id.sample_export_consent;
      CheckBox sampleExportConsent = ViewBindings.findChildViewById(rootView, id);
      if (sampleExportConsent == null) {
        break missingId;
      }

      id = R.id.sample_export_contributor;
      EditText sampleExportContributor = ViewBindings.findChildViewById(rootView, id);
      if (sampleExportContributor == null) {
        break missingId;
      }

      id = R.id.sample_export_contributor_error;
      TextView sampleExportContributorError = ViewBindings.findChildViewById(rootView, id);
      if (sampleExportContributorError == null) {
        break missingId;
      }

      id = R.id.sample_export_days_30;
      RadioButton sampleExportDays30 = ViewBindings.findChildViewById(rootView, id);
      if (sampleExportDays30 == null) {
        break missingId;
      }

      id = R.id.sample_export_days_7;
      RadioButton sampleExportDays7 = ViewBindings.findChildViewById(rootView, id);
      if (sampleExportDays7 == null) {
        break missingId;
      }

      id = R.id.sample_export_days_90;
      RadioButton sampleExportDays90 = ViewBindings.findChildViewById(rootView, id);
      if (sampleExportDays90 == null) {
        break missingId;
      }

      id = R.id.sample_export_days_all;
      RadioButton sampleExportDaysAll = ViewBindings.findChildViewById(rootView, id);
      if (sampleExportDaysAll == null) {
        break missingId;
      }

      id = R.id.sample_export_days_group;
      RadioGroup sampleExportDaysGroup = ViewBindings.findChildViewById(rootView, id);
      if (sampleExportDaysGroup == null) {
        break missingId;
      }

      id = R.id.sample_export_labels;
      CheckBox sampleExportLabels = ViewBindings.findChildViewById(rootView, id);
      if (sampleExportLabels == null) {
        break missingId;
      }

      // The page is not looked up, because findChildViewById only matches views below rootView and
      // would never find the root itself. This cast throws a ClassCastException if the layout's
      // root is not a LinearLayout.
      LinearLayout sampleExportPage = (LinearLayout) rootView;

      id = R.id.sample_export_privacy_link;
      TextView sampleExportPrivacyLink = ViewBindings.findChildViewById(rootView, id);
      if (sampleExportPrivacyLink == null) {
        break missingId;
      }

      id = R.id.sample_export_progress;
      TextView sampleExportProgress = ViewBindings.findChildViewById(rootView, id);
      if (sampleExportProgress == null) {
        break missingId;
      }

      id = R.id.sample_export_random;
      MaterialButton sampleExportRandom = ViewBindings.findChildViewById(rootView, id);
      if (sampleExportRandom == null) {
        break missingId;
      }

      id = R.id.sample_export_result;
      TextView sampleExportResult = ViewBindings.findChildViewById(rootView, id);
      if (sampleExportResult == null) {
        break missingId;
      }

      id = R.id.sample_export_result_group;
      LinearLayout sampleExportResultGroup = ViewBindings.findChildViewById(rootView, id);
      if (sampleExportResultGroup == null) {
        break missingId;
      }

      id = R.id.sample_export_scope_ai;
      RadioButton sampleExportScopeAi = ViewBindings.findChildViewById(rootView, id);
      if (sampleExportScopeAi == null) {
        break missingId;
      }

      id = R.id.sample_export_scope_all;
      RadioButton sampleExportScopeAll = ViewBindings.findChildViewById(rootView, id);
      if (sampleExportScopeAll == null) {
        break missingId;
      }

      id = R.id.sample_export_scope_filtered;
      RadioButton sampleExportScopeFiltered = ViewBindings.findChildViewById(rootView, id);
      if (sampleExportScopeFiltered == null) {
        break missingId;
      }

      id = R.id.sample_export_scope_group;
      RadioGroup sampleExportScopeGroup = ViewBindings.findChildViewById(rootView, id);
      if (sampleExportScopeGroup == null) {
        break missingId;
      }

      id = R.id.sample_export_scroll;
      ScrollView sampleExportScroll = ViewBindings.findChildViewById(rootView, id);
      if (sampleExportScroll == null) {
        break missingId;
      }

      id = R.id.sample_export_share;
      MaterialButton sampleExportShare = ViewBindings.findChildViewById(rootView, id);
      if (sampleExportShare == null) {
        break missingId;
      }

      id = R.id.sample_export_start;
      MaterialButton sampleExportStart = ViewBindings.findChildViewById(rootView, id);
      if (sampleExportStart == null) {
        break missingId;
      }

      id = R.id.sample_export_text_group;
      RadioGroup sampleExportTextGroup = ViewBindings.findChildViewById(rootView, id);
      if (sampleExportTextGroup == null) {
        break missingId;
      }

      id = R.id.sample_export_text_include;
      RadioButton sampleExportTextInclude = ViewBindings.findChildViewById(rootView, id);
      if (sampleExportTextInclude == null) {
        break missingId;
      }

      id = R.id.sample_export_text_redact;
      RadioButton sampleExportTextRedact = ViewBindings.findChildViewById(rootView, id);
      if (sampleExportTextRedact == null) {
        break missingId;
      }

      // The same cast root is passed both as the private root and as sampleExportPage, so the two
      // fields always refer to one object.
      return new PageSampleExportBinding((LinearLayout) rootView, sampleExportBack,
          sampleExportCancel, sampleExportConsent, sampleExportContributor,
          sampleExportContributorError, sampleExportDays30, sampleExportDays7, sampleExportDays90,
          sampleExportDaysAll, sampleExportDaysGroup, sampleExportLabels, sampleExportPage,
          sampleExportPrivacyLink, sampleExportProgress, sampleExportRandom, sampleExportResult,
          sampleExportResultGroup, sampleExportScopeAi, sampleExportScopeAll,
          sampleExportScopeFiltered, sampleExportScopeGroup, sampleExportScroll, sampleExportShare,
          sampleExportStart, sampleExportTextGroup, sampleExportTextInclude,
          sampleExportTextRedact);
    }
    // getResourceName turns the numeric id into its package:type/entry name for a readable
    // message. If the id has no resource name, it throws Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    // Any absent view ends here, so a caller gets this exception and never a partly filled
    // binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

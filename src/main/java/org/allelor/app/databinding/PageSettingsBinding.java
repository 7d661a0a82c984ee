/*
 * Gives typed access to the views of the page_settings layout so callers need no id lookups of
 * their own. Both inflate overloads build the view tree from that layout and pass its root to
 * bind. bind looks up each required view under the root and either builds the binding or throws an
 * error that names the first id it could not find. The root is a FrameLayout and is held twice,
 * once as the value of getRoot and once as settingsPage. After construction an instance only holds
 * these final references and keeps no other state.
 */
package org.allelor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

import org.allelor.app.R;

public final class PageSettingsBinding implements ViewBinding {
  /**
   * This is the same object as settingsPage, and getRoot returns it as the view to place in a
   * container or window.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Every public field is set once in the constructor from a view that bind has already checked
   * for null, so callers can use the fields without null checks.
   */
  @NonNull
  public final SwitchMaterial settingsAiSwitch;

  @NonNull
  public final TextView settingsAiValue;

  @NonNull
  public final TextView settingsBannerPaused;

  @NonNull
  public final TextView settingsCheckUpdatePermissionHint;

  @NonNull
  public final ProgressBar settingsCheckUpdateSpinner;

  @NonNull
  public final TextView settingsCheckUpdateValue;

  @NonNull
  public final TextView settingsConversationValue;

  @NonNull
  public final LinearLayout settingsEmpty;

  @NonNull
  public final MaterialButton settingsErrorRetry;

  @NonNull
  public final SwitchMaterial settingsFilterEnabledSwitch;

  @NonNull
  public final TextView settingsGroupAiHeader;

  @NonNull
  public final ScrollView settingsList;

  /**
   * This holds the root itself, which is cast rather than looked up, so it is always identical to
   * getRoot().
   */
  @NonNull
  public final FrameLayout settingsPage;

  @NonNull
  public final SwitchMaterial settingsPriorityNotifySwitch;

  @NonNull
  public final TextView settingsPrivacyNote;

  @NonNull
  public final TextView settingsRetentionValue;

  @NonNull
  public final LinearLayout settingsRowAbout;

  @NonNull
  public final LinearLayout settingsRowAi;

  @NonNull
  public final LinearLayout settingsRowCheckUpdate;

  @NonNull
  public final LinearLayout settingsRowConversation;

  @NonNull
  public final LinearLayout settingsRowExcludedApps;

  @NonNull
  public final LinearLayout settingsRowFilterEnabled;

  @NonNull
  public final LinearLayout settingsRowImportExport;

  @NonNull
  public final LinearLayout settingsRowPriorityNotify;

  @NonNull
  public final LinearLayout settingsRowRetention;

  @NonNull
  public final LinearLayout settingsRowSampleExport;

  @NonNull
  public final LinearLayout settingsRowShowOngoing;

  @NonNull
  public final LinearLayout settingsRowTheme;

  @NonNull
  public final LinearLayout settingsRowTts;

  @NonNull
  public final SwitchMaterial settingsShowOngoingSwitch;

  @NonNull
  public final TextView settingsThemeValue;

  @NonNull
  public final SwitchMaterial settingsTtsSwitch;

  /**
   * The constructor is private, so instances come only from bind. The parameter order must match
   * the argument order in bind's final call, because many parameters share a type and swapping two
   * of them would still compile.
   */
  private PageSettingsBinding(@NonNull FrameLayout rootView,
      @NonNull SwitchMaterial settingsAiSwitch, @NonNull TextView settingsAiValue,
      @NonNull TextView settingsBannerPaused,
      @NonNull TextView settingsCheckUpdatePermissionHint,
      @NonNull ProgressBar settingsCheckUpdateSpinner, @NonNull TextView settingsCheckUpdateValue,
      @NonNull TextView settingsConversationValue, @NonNull LinearLayout settingsEmpty,
      @NonNull MaterialButton settingsErrorRetry,
      @NonNull SwitchMaterial settingsFilterEnabledSwitch, @NonNull TextView settingsGroupAiHeader,
      @NonNull ScrollView settingsList, @NonNull FrameLayout settingsPage,
      @NonNull SwitchMaterial settingsPriorityNotifySwitch, @NonNull TextView settingsPrivacyNote,
      @NonNull TextView settingsRetentionValue, @NonNull LinearLayout settingsRowAbout,
      @NonNull LinearLayout settingsRowAi, @NonNull LinearLayout settingsRowCheckUpdate,
      @NonNull LinearLayout settingsRowConversation,
      @NonNull LinearLayout settingsRowExcludedApps,
      @NonNull LinearLayout settingsRowFilterEnabled,
      @NonNull LinearLayout settingsRowImportExport,
      @NonNull LinearLayout settingsRowPriorityNotify, @NonNull LinearLayout settingsRowRetention,
      @NonNull LinearLayout settingsRowSampleExport, @NonNull LinearLayout settingsRowShowOngoing,
      @NonNull LinearLayout settingsRowTheme, @NonNull LinearLayout settingsRowTts,
      @NonNull SwitchMaterial settingsShowOngoingSwitch, @NonNull TextView settingsThemeValue,
      @NonNull SwitchMaterial settingsTtsSwitch) {
    this.rootView = rootView;
    this.settingsAiSwitch = settingsAiSwitch;
    this.settingsAiValue = settingsAiValue;
    this.settingsBannerPaused = settingsBannerPaused;
    this.settingsCheckUpdatePermissionHint = settingsCheckUpdatePermissionHint;
    this.settingsCheckUpdateSpinner = settingsCheckUpdateSpinner;
    this.settingsCheckUpdateValue = settingsCheckUpdateValue;
    this.settingsConversationValue = settingsConversationValue;
    this.settingsEmpty = settingsEmpty;
    this.settingsErrorRetry = settingsErrorRetry;
    this.settingsFilterEnabledSwitch = settingsFilterEnabledSwitch;
    this.settingsGroupAiHeader = settingsGroupAiHeader;
    this.settingsList = settingsList;
    this.settingsPage = settingsPage;
    this.settingsPriorityNotifySwitch = settingsPriorityNotifySwitch;
    this.settingsPrivacyNote = settingsPrivacyNote;
    this.settingsRetentionValue = settingsRetentionValue;
    this.settingsRowAbout = settingsRowAbout;
    this.settingsRowAi = settingsRowAi;
    this.settingsRowCheckUpdate = settingsRowCheckUpdate;
    this.settingsRowConversation = settingsRowConversation;
    this.settingsRowExcludedApps = settingsRowExcludedApps;
    this.settingsRowFilterEnabled = settingsRowFilterEnabled;
    this.settingsRowImportExport = settingsRowImportExport;
    this.settingsRowPriorityNotify = settingsRowPriorityNotify;
    this.settingsRowRetention = settingsRowRetention;
    this.settingsRowSampleExport = settingsRowSampleExport;
    this.settingsRowShowOngoing = settingsRowShowOngoing;
    this.settingsRowTheme = settingsRowTheme;
    this.settingsRowTts = settingsRowTts;
    this.settingsShowOngoingSwitch = settingsShowOngoingSwitch;
    this.settingsThemeValue = settingsThemeValue;
    this.settingsTtsSwitch = settingsTtsSwitch;
  }

  /**
   * Returns the FrameLayout that was passed to bind, whether bind was called directly or through
   * inflate.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent, so the root's own layout attributes are not resolved against any
   * container. The result is left detached, and the caller must add getRoot() to a hierarchy.
   */
  @NonNull
  public static PageSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because addView is called on it.
   */
  @NonNull
  public static PageSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets parent generate layout params for the root. It
    // still makes inflate return the layout root rather than parent, which bind needs.
    View root = inflater.inflate(R.layout.page_settings, parent, false);
    if (attachToParent) {
      // The root is added after inflation, so it joins parent with the params computed above.
      parent.addView(root);
    }
    // A required view that is missing from the inflated layout surfaces here as the exception
    // thrown by bind.
    return bind(root);
  }

  /**
   * Works on any view tree, not only one made by inflate. rootView must be a FrameLayout, or the
   * cast further down throws ClassCastException.
   */
  @NonNull
  public static PageSettingsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block, leaving its id for the error below.
    int id;
    // Lookups run in a fixed order and stop at the first miss, so if several views are absent,
    // only the earliest one in this sequence is reported. id is assigned before each lookup, so at
    // any break it holds the id just searched.
    missingId: {
      id = R.id.settings_ai_switch;
      // findChildViewById searches the descendants of rootView for the id and returns null when
      // nothing matches. The typed assignment casts the result, so a view with the right id but
      // the wrong class throws ClassCastException instead of breaking out.
      SwitchMaterial settingsAiSwitch = ViewBindings.findChildViewById(rootView, id);
      if (settingsAiSwitch == null) {
        break missingId;
      }

      id = R.id.settings_ai_value;
      TextView settingsAiValue = ViewBindings.findChildViewById(rootView, id);
      if (settingsAiValue == null) {
        break missingId;
      }

      id = R.id.settings_banner_paused;
      TextView settingsBannerPaused = ViewBindings.findChildViewById(rootView, id);
      if (settingsBannerPaused == null) {
        break missingId;
      }

      id = R.id.settings_check_update_permission_hint;
      TextView settingsCheckUpdatePermissionHint = ViewBindings.findChildViewById(rootView, id);
      if (settingsCheckUpdatePermissionHint == null) {
        break missingId;
      }

      id = R.id.settings_check_update_spinner;
      ProgressBar settingsCheckUpdateSpinner = ViewBindings.findChildViewById(rootView, id);
      if (settingsCheckUpdateSpinner == null) {
        break missingId;
      }

      id = R.id.settings_check_update_value;
      TextView settingsCheckUpdateValue = ViewBindings.findChildViewById(rootView, id);
      if (settingsCheckUpdateValue == null) {
        break missingId;
      }

      id = R.id.settings_conversation_value;
      TextView settingsConversationValue = ViewBindings.findChildViewById(rootView, id);
      if (settingsConversationValue == null) {
        break missingId;
      }

      id = R.id.settings_empty;
      LinearLayout settingsEmpty = ViewBindings.findChildViewById(rootView, id);
      if (settingsEmpty == null) {
        break missingId;
      }

      id = R.id.settings_error_retry;
      MaterialButton settingsErrorRetry = ViewBindings.findChildViewById(rootView, id);
      if (settingsErrorRetry == null) {
        break missingId;
      }

      id = R.id.settings_filter_enabled_switch;
      SwitchMaterial settingsFilterEnabledSwitch = ViewBindings.findChildViewById(rootView, id);
      if (settingsFilterEnabledSwitch == null) {
        break missingId;
      }

      id = R.id.settings_group_ai_header;
      TextView settingsGroupAiHeader = ViewBindings.findChildViewById(rootView, id);
      if (settingsGroupAiHeader == null) {
        break missingId;
      }

      // A ScrollView with this id is required even though its children are looked up directly from
      // rootView, not through it.
      id = R.id.settings_list;
      ScrollView settingsList = ViewBindings.findChildViewById(rootView, id);
      if (settingsList == null) {
        break missingId;
      }

      // The root needs no null check: the cast either succeeds or throws. id keeps its previous
      // value here, but it is reassigned before the next possible break, so it never names the
      // wrong view.
      FrameLayout settingsPage = (FrameLayout) rootView;

      id = R.id.settings_priority_notify_switch;
      SwitchMaterial settingsPriorityNotifySwitch = ViewBindings.findChildViewById(rootView, id);
      if (settingsPriorityNotifySwitch == null) {
        break missingId;
      }

      id = R.id.settings_privacy_note;
      TextView settingsPrivacyNote = ViewBindings.findChildViewById(rootView, id);
      if (settingsPrivacyNote == null) {
        break missingId;
      }

      id = R.id.settings_retention_value;
      TextView settingsRetentionValue = ViewBindings.findChildViewById(rootView, id);
      if (settingsRetentionValue == null) {
        break missingId;
      }

      id = R.id.settings_row_about;
      LinearLayout settingsRowAbout = ViewBindings.findChildViewById(rootView, id);
      if (settingsRowAbout == null) {
        break missingId;
      }

      id = R.id.settings_row_ai;
      LinearLayout settingsRowAi = ViewBindings.findChildViewById(rootView, id);
      if (settingsRowAi == null) {
        break missingId;
      }

      id = R.id.settings_row_check_update;
      LinearLayout settingsRowCheckUpdate = ViewBindings.findChildViewById(rootView, id);
      if (settingsRowCheckUpdate == null) {
        break missingId;
      }

      id = R.id.settings_row_conversation;
      LinearLayout settingsRowConversation = ViewBindings.findChildViewById(rootView, id);
      if (settingsRowConversation == null) {
        break missingId;
      }

      id = R.id.settings_row_excluded_apps;
      LinearLayout settingsRowExcludedApps = ViewBindings.findChildViewById(rootView, id);
      if (settingsRowExcludedApps == null) {
        break missingId;
      }

      id = R.id.settings_row_filter_enabled;
      LinearLayout settingsRowFilterEnabled = ViewBindings.findChildViewById(rootView, id);
      if (settingsRowFilterEnabled == null) {
        break missingId;
      }

      id = R.id.settings_row_import_export;
      LinearLayout settingsRowImportExport = ViewBindings.findChildViewById(rootView, id);
      if (settingsRowImportExport == null) {
        break missingId;
      }

      id = R.id.settings_row_priority_notify;
      LinearLayout settingsRowPriorityNotify = ViewBindings.findChildViewById(rootView, id);
      if (settingsRowPriorityNotify == null) {
        break missingId;
      }

      id = R.id.settings_row_retention;
      LinearLayout settingsRowRetention = ViewBindings.findChildViewById(rootView, id);
      if (settingsRowRetention == null) {
        break missingId;
      }

      id = R.id.settings_row_sample_export;
      LinearLayout settingsRowSampleExport = ViewBindings.findChildViewById(rootView, id);
      if (settingsRowSampleExport == null) {
        break missingId;
      }

      id = R.id.settings_row_show_ongoing;
      LinearLayout settingsRowShowOngoing = ViewBindings.findChildViewById(rootView, id);
      if (settingsRowShowOngoing == null) {
        break missingId;
      }

      id = R.id.settings_row_theme;
      LinearLayout settingsRowTheme = ViewBindings.findChildViewById(rootView, id);
      if (settingsRowTheme == null) {
        break missingId;
      }

      id = R.id.settings_row_tts;
      LinearLayout settingsRowTts = ViewBindings.findChildViewById(rootView, id);
      if (settingsRowTts == null) {
        break missingId;
      }

      id = R.id.settings_show_ongoing_switch;
      SwitchMaterial settingsShowOngoingSwitch = ViewBindings.findChildViewById(rootView, id);
      if (settingsShowOngoingSwitch == null) {
        break missingId;
      }

      id = R.id.settings_theme_value;
      TextView settingsThemeValue = ViewBindings.findChildViewById(rootView, id);
      if (settingsThemeValue == null) {
        break missingId;
      }

      // This is the last lookup, so getting past it means every required view was found.
      id = R.id.settings_tts_switch;
      SwitchMaterial settingsTtsSwitch = ViewBindings.findChildViewById(rootView, id);
      if (settingsTtsSwitch == null) {
        break missingId;
      }

      // The root is passed twice, as rootView and as settingsPage, so both fields refer to the
      // same FrameLayout.
      return new PageSettingsBinding((FrameLayout) rootView, settingsAiSwitch, settingsAiValue,
          settingsBannerPaused, settingsCheckUpdatePermissionHint, settingsCheckUpdateSpinner,
          settingsCheckUpdateValue, settingsConversationValue, settingsEmpty, settingsErrorRetry,
          settingsFilterEnabledSwitch, settingsGroupAiHeader, settingsList, settingsPage,
          settingsPriorityNotifySwitch, settingsPrivacyNote, settingsRetentionValue,
          settingsRowAbout, settingsRowAi, settingsRowCheckUpdate, settingsRowConversation,
          settingsRowExcludedApps, settingsRowFilterEnabled, settingsRowImportExport,
          settingsRowPriorityNotify, settingsRowRetention, settingsRowSampleExport,
          settingsRowShowOngoing, settingsRowTheme, settingsRowTts, settingsShowOngoingSwitch,
          settingsThemeValue, settingsTtsSwitch);
    }
    // This line is reached only through a break, and it turns the numeric id into its resource
    // name. For example, if settings_theme_value were absent, id would equal
    // R.id.settings_theme_value here, and the name would take the form
    // package:id/settings_theme_value.
    String missingId = rootView.getResources().getResourceName(id);
    // The message carries the resource name rather than the integer, so a stack trace shows which
    // view is missing.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

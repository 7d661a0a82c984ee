/*
 * Holds typed references to the views of the activity_main layout, so callers reach each view
 * through a field instead of searching by id. The static inflate methods build the view tree from
 * R.layout.activity_main and pass its root to bind. bind looks up each required id under that
 * root, one after another. It then either constructs the binding or throws, naming the first id it
 * could not find. The root must be a MainSheetDragHost; getRoot and the mainRoot field both return
 * that same object, and every field is set once in the private constructor.
 */
package org.allelor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.allelor.app.R;
import org.allelor.app.ui.MainSheetDragHost;

/**
 * Implements ViewBinding, whose one required method is getRoot; every other member is specific to
 * this layout. Instances come only from bind, because the constructor is private.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Typed as MainSheetDragHost rather than View, so getRoot can return it without a cast. bind
   * casts the View it receives to this type, so a layout whose root is any other class fails there
   * with ClassCastException.
   */
  @NonNull
  private final MainSheetDragHost rootView;

  /**
   * Every public view field is final and marked NonNull. bind calls the constructor only after
   * every lookup has returned non-null, so no field is null in a binding that exists. Each
   * declared type must match the class of the view under that id, or the lookup in bind throws
   * ClassCastException.
   */
  @NonNull
  public final LinearLayout mainActionBar;

  @NonNull
  public final TextView mainChipApps;

  @NonNull
  public final TextView mainChipTypes;

  @NonNull
  public final ImageButton mainCollapseBtn;

  @NonNull
  public final FloatingActionButton mainFab;

  @NonNull
  public final TextView mainFabClose;

  @NonNull
  public final TextView mainFabExclude;

  @NonNull
  public final LinearLayout mainFabGroup;

  @NonNull
  public final TextView mainFabNewRule;

  @NonNull
  public final TextView mainFabPaste;

  /**
   * Typed as plain View, so only View members are reachable through this field without a cast;
   * mainSheetScrim is typed the same way.
   */
  @NonNull
  public final View mainFabScrim;

  @NonNull
  public final RecyclerView mainFilterAppList;

  @NonNull
  public final ImageButton mainFilterClose;

  @NonNull
  public final MaterialButton mainFilterDone;

  @NonNull
  public final TextView mainFilterEmpty;

  @NonNull
  public final ProgressBar mainFilterLoading;

  @NonNull
  public final LinearLayout mainFilterPanel;

  @NonNull
  public final RecyclerView mainFilterRuleList;

  @NonNull
  public final TextView mainFilterTabApps;

  @NonNull
  public final TextView mainFilterTabRules;

  @NonNull
  public final TextView mainFilterTitle;

  @NonNull
  public final TextView mainOfflineAction;

  @NonNull
  public final LinearLayout mainOfflineBanner;

  @NonNull
  public final TextView mainOfflineText;

  @NonNull
  public final ViewPager2 mainPager;

  /**
   * Not found by id: bind assigns the root view itself here, so this is the same object as
   * rootView and as the result of getRoot(). Changing this field's type also changes what class
   * the layout root must have.
   */
  @NonNull
  public final MainSheetDragHost mainRoot;

  @NonNull
  public final ImageButton mainSearchBtn;

  @NonNull
  public final LinearLayout mainSheet;

  @NonNull
  public final FrameLayout mainSheetHandle;

  @NonNull
  public final View mainSheetScrim;

  @NonNull
  public final TextView mainSheetTitle;

  @NonNull
  public final LinearLayout mainSnackbar;

  @NonNull
  public final TextView mainSnackbarAction;

  @NonNull
  public final TextView mainSnackbarText;

  @NonNull
  public final LinearLayout mainTabBar;

  @NonNull
  public final LinearLayout mainTabRules;

  @NonNull
  public final ImageView mainTabRulesIcon;

  @NonNull
  public final TextView mainTabRulesLabel;

  @NonNull
  public final LinearLayout mainTabSettings;

  @NonNull
  public final ImageView mainTabSettingsIcon;

  @NonNull
  public final TextView mainTabSettingsLabel;

  @NonNull
  public final LinearLayout mainTabTimeline;

  @NonNull
  public final ImageView mainTabTimelineIcon;

  @NonNull
  public final TextView mainTabTimelineLabel;

  @NonNull
  public final TextView timelineChipApps;

  @NonNull
  public final LinearLayout timelineChipRow;

  @NonNull
  public final TextView timelineChipTypes;

  @NonNull
  public final MaterialButton timelineClearFilter;

  @NonNull
  public final FrameLayout timelineContent;

  @NonNull
  public final LinearLayout timelineEmpty;

  @NonNull
  public final LinearLayout timelineError;

  @NonNull
  public final MaterialButton timelineErrorRetry;

  @NonNull
  public final LinearLayout timelineFilterEmpty;

  @NonNull
  public final LinearLayout timelineHeader;

  @NonNull
  public final TextView timelineHeaderTitle;

  @NonNull
  public final RecyclerView timelineList;

  @NonNull
  public final LinearLayout timelineLoading;

  @NonNull
  public final TextView timelinePinSnoozed;

  @NonNull
  public final TextView timelineScopeAll;

  @NonNull
  public final TextView timelineScopeFiltered;

  @NonNull
  public final LinearLayout timelineScopeRow;

  @NonNull
  public final TextView timelineScopeUnfiltered;

  @NonNull
  public final ImageButton timelineSearchBtn;

  @NonNull
  public final ImageButton timelineSettingsBtn;

  @NonNull
  public final TextView timelineStats;

  @NonNull
  public final LinearLayout timelineView;

  /**
   * Takes one argument per field and only stores them, with no checks, so the non-null guarantee
   * rests on bind, its only caller. Arguments are matched by position, so adding or reordering a
   * view means changing the fields, this parameter list, the assignments and the call in bind
   * together, in the same order.
   */
  private ActivityMainBinding(@NonNull MainSheetDragHost rootView,
      @NonNull LinearLayout mainActionBar, @NonNull TextView mainChipApps,
      @NonNull TextView mainChipTypes, @NonNull ImageButton mainCollapseBtn,
      @NonNull FloatingActionButton mainFab, @NonNull TextView mainFabClose,
      @NonNull TextView mainFabExclude, @NonNull LinearLayout mainFabGroup,
      @NonNull TextView mainFabNewRule, @NonNull TextView mainFabPaste, @NonNull View mainFabScrim,
      @NonNull RecyclerView mainFilterAppList, @NonNull ImageButton mainFilterClose,
      @NonNull MaterialButton mainFilterDone, @NonNull TextView mainFilterEmpty,
      @NonNull ProgressBar mainFilterLoading, @NonNull LinearLayout mainFilterPanel,
      @NonNull RecyclerView mainFilterRuleList, @NonNull TextView mainFilterTabApps,
      @NonNull TextView mainFilterTabRules, @NonNull TextView mainFilterTitle,
      @NonNull TextView mainOfflineAction, @NonNull LinearLayout mainOfflineBanner,
      @NonNull TextView mainOfflineText, @NonNull ViewPager2 mainPager,
      @NonNull MainSheetDragHost mainRoot, @NonNull ImageButton mainSearchBtn,
      @NonNull LinearLayout mainSheet, @NonNull FrameLayout mainSheetHandle,
      @NonNull View mainSheetScrim, @NonNull TextView mainSheetTitle,
      @NonNull LinearLayout mainSnackbar, @NonNull TextView mainSnackbarAction,
      @NonNull TextView mainSnackbarText, @NonNull LinearLayout mainTabBar,
      @NonNull LinearLayout mainTabRules, @NonNull ImageView mainTabRulesIcon,
      @NonNull TextView mainTabRulesLabel, @NonNull LinearLayout mainTabSettings,
      @NonNull ImageView mainTabSettingsIcon, @NonNull TextView mainTabSettingsLabel,
      @NonNull LinearLayout mainTabTimeline, @NonNull ImageView mainTabTimelineIcon,
      @NonNull TextView mainTabTimelineLabel, @NonNull TextView timelineChipApps,
      @NonNull LinearLayout timelineChipRow, @NonNull TextView timelineChipTypes,
      @NonNull MaterialButton timelineClearFilter, @NonNull FrameLayout timelineContent,
      @NonNull LinearLayout timelineEmpty, @NonNull LinearLayout timelineError,
      @NonNull MaterialButton timelineErrorRetry, @NonNull LinearLayout timelineFilterEmpty,
      @NonNull LinearLayout timelineHeader, @NonNull TextView timelineHeaderTitle,
      @NonNull RecyclerView timelineList, @NonNull LinearLayout timelineLoading,
      @NonNull TextView timelinePinSnoozed, @NonNull TextView timelineScopeAll,
      @NonNull TextView timelineScopeFiltered, @NonNull LinearLayout timelineScopeRow,
      @NonNull TextView timelineScopeUnfiltered, @NonNull ImageButton timelineSearchBtn,
      @NonNull ImageButton timelineSettingsBtn, @NonNull TextView timelineStats,
      @NonNull LinearLayout timelineView) {
    // Fields hold references to the live views, so anything done through a field acts directly on
    // the displayed tree.
    this.rootView = rootView;
    this.mainActionBar = mainActionBar;
    this.mainChipApps = mainChipApps;
    this.mainChipTypes = mainChipTypes;
    this.mainCollapseBtn = mainCollapseBtn;
    this.mainFab = mainFab;
    this.mainFabClose = mainFabClose;
    this.mainFabExclude = mainFabExclude;
    this.mainFabGroup = mainFabGroup;
    this.mainFabNewRule = mainFabNewRule;
    this.mainFabPaste = mainFabPaste;
    this.mainFabScrim = mainFabScrim;
    this.mainFilterAppList = mainFilterAppList;
    this.mainFilterClose = mainFilterClose;
    this.mainFilterDone = mainFilterDone;
    this.mainFilterEmpty = mainFilterEmpty;
    this.mainFilterLoading = mainFilterLoading;
    this.mainFilterPanel = mainFilterPanel;
    this.mainFilterRuleList = mainFilterRuleList;
    this.mainFilterTabApps = mainFilterTabApps;
    this.mainFilterTabRules = mainFilterTabRules;
    this.mainFilterTitle = mainFilterTitle;
    this.mainOfflineAction = mainOfflineAction;
    this.mainOfflineBanner = mainOfflineBanner;
    this.mainOfflineText = mainOfflineText;
    this.mainPager = mainPager;
    this.mainRoot = mainRoot;
    this.mainSearchBtn = mainSearchBtn;
    this.mainSheet = mainSheet;
    this.mainSheetHandle = mainSheetHandle;
    this.mainSheetScrim = mainSheetScrim;
    this.mainSheetTitle = mainSheetTitle;
    this.mainSnackbar = mainSnackbar;
    this.mainSnackbarAction = mainSnackbarAction;
    this.mainSnackbarText = mainSnackbarText;
    this.mainTabBar = mainTabBar;
    this.mainTabRules = mainTabRules;
    this.mainTabRulesIcon = mainTabRulesIcon;
    this.mainTabRulesLabel = mainTabRulesLabel;
    this.mainTabSettings = mainTabSettings;
    this.mainTabSettingsIcon = mainTabSettingsIcon;
    this.mainTabSettingsLabel = mainTabSettingsLabel;
    this.mainTabTimeline = mainTabTimeline;
    this.mainTabTimelineIcon = mainTabTimelineIcon;
    this.mainTabTimelineLabel = mainTabTimelineLabel;
    this.timelineChipApps = timelineChipApps;
    this.timelineChipRow = timelineChipRow;
    this.timelineChipTypes = timelineChipTypes;
    this.timelineClearFilter = timelineClearFilter;
    this.timelineContent = timelineContent;
    this.timelineEmpty = timelineEmpty;
    this.timelineError = timelineError;
    this.timelineErrorRetry = timelineErrorRetry;
    this.timelineFilterEmpty = timelineFilterEmpty;
    this.timelineHeader = timelineHeader;
    this.timelineHeaderTitle = timelineHeaderTitle;
    this.timelineList = timelineList;
    this.timelineLoading = timelineLoading;
    this.timelinePinSnoozed = timelinePinSnoozed;
    this.timelineScopeAll = timelineScopeAll;
    this.timelineScopeFiltered = timelineScopeFiltered;
    this.timelineScopeRow = timelineScopeRow;
    this.timelineScopeUnfiltered = timelineScopeUnfiltered;
    this.timelineSearchBtn = timelineSearchBtn;
    this.timelineSettingsBtn = timelineSettingsBtn;
    this.timelineStats = timelineStats;
    this.timelineView = timelineView;
  }

  @Override
  @NonNull
  public MainSheetDragHost getRoot() {
    // Returns the object stored at construction, which bind also passes in as mainRoot.
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with a null parent and no attachment, so the null parent
    // never reaches addView. With no parent, the inflater cannot turn the root element's layout_
    // attributes into LayoutParams, so the root has none until a container supplies them.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, even when attaching is requested. With true,
    // LayoutInflater would return the parent instead of the layout root, and bind needs the layout
    // root. The parent is still passed in so the inflater can build LayoutParams of the parent's
    // type from the root's layout_ attributes.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // attachToParent true requires a non-null parent, because addView is called on it directly;
    // with a null parent this throws NullPointerException after inflation has finished.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the optional addView, so if a required id is missing, the exception is
    // thrown after the root has already been attached to the parent.
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Holds the id most recently looked up. It is declared outside the labeled block so the code
    // after the block can read it after a break; at that point it names the lookup that failed.
    int id;
    // A labeled block gives every failure a single exit: each break jumps to the throw after the
    // block. The only way to leave without throwing is the return at its end. Lookups run in field
    // order, alphabetical by name, and the first missing id stops the rest, so a call reports only
    // one missing view even if several are absent.
    missingId: {
      id = R.id.main_action_bar;
      // The type of the assignment target is where the view's class is checked. The lookup returns
      // its result through an unchecked generic cast, so a view of another class under this id
      // throws ClassCastException on this line. In that case it does not return null, and the
      // missing-id message is never built.
      LinearLayout mainActionBar = ViewBindings.findChildViewById(rootView, id);
      if (mainActionBar == null) {
        break missingId;
      }

      id = R.id.main_chip_apps;
      TextView mainChipApps = ViewBindings.findChildViewById(rootView, id);
      if (mainChipApps == null) {
        break missingId;
      }

      id = R.id.main_chip_types;
      TextView mainChipTypes = ViewBindings.findChildViewById(rootView, id);
      if (mainChipTypes == null) {
        break missingId;
      }

      id = R.id.main_collapse_btn;
      ImageButton mainCollapseBtn = ViewBindings.findChildViewById(rootView, id);
      if (mainCollapseBtn == null) {
        break missingId;
      }

      // Example: if main_fab were absent, the first four lookups would succeed. id would then be
      // set to R.id.main_fab, this lookup would return null, and the break would send control to
      // the throw with that id still stored.
      id = R.id.main_fab;
      FloatingActionButton mainFab = ViewBindings.findChildViewById(rootView, id);
      if (mainFab == null) {
        break missingId;
      }

      id = R.id.main_fab_close;
      TextView mainFabClose = ViewBindings.findChildViewById(rootView, id);
      if (mainFabClose == null) {
        break missingId;
      }

      id = R.id.main_fab_exclude;
      TextView mainFabExclude = ViewBindings.findChildViewById(rootView, id);
      if (mainFabExclude == null) {
        break missingId;
      }

      id = R.id.main_fab_group;
      LinearLayout mainFabGroup = ViewBindings.findChildViewById(rootView, id);
      if (mainFabGroup == null) {
        break missingId;
      }

      id = R.id.main_fab_new_rule;
      TextView mainFabNewRule = ViewBindings.findChildViewById(rootView, id);
      if (mainFabNewRule == null) {
        break missingId;
      }

      id = R.id.main_fab_paste;
      TextView mainFabPaste = ViewBindings.findChildViewById(rootView, id);
      if (mainFabPaste == null) {
        break missingId;
      }

      id = R.id.main_fab_scrim;
      // Requested as plain View, so a view of any class under main_fab_scrim satisfies this
      // lookup; only its presence is checked.
      View mainFabScrim = ViewBindings.findChildViewById(rootView, id);
      if (mainFabScrim == null) {
        break missingId;
      }

      id = R.id.main_filter_app_list;
      RecyclerView mainFilterAppList = ViewBindings.findChildViewById(rootView, id);
      if (mainFilterAppList == null) {
        break missingId;
      }

      id = R.id.main_filter_close;
      ImageButton mainFilterClose = ViewBindings.findChildViewById(rootView, id);
      if (mainFilterClose == null) {
        break missingId;
      }

      id = R.id.main_filter_done;
      MaterialButton mainFilterDone = ViewBindings.findChildViewById(rootView, id);
      if (mainFilterDone == null) {
        break missingId;
      }

      id = R.id.main_filter_empty;
      TextView mainFilterEmpty = ViewBindings.findChildViewById(rootView, id);
      if (mainFilterEmpty == null) {
        break missingId;
      }

      id = R.id.main_filter_loading;
      ProgressBar mainFilterLoading = ViewBindings.findChildViewById(rootView, id);
      if (mainFilterLoading == null) {
        break missingId;
      }

      id = R.id.main_filter_panel;
      LinearLayout mainFilterPanel = ViewBindings.findChildViewById(rootView, id);
      if (mainFilterPanel == null) {
        break missingId;
      }

      id = R.id.main_filter_rule_list;
      RecyclerView mainFilterRuleList = ViewBindings.findChildViewById(rootView, id);
      if (mainFilterRuleList == null) {
        break missingId;
      }

      id = R.id.main_filter_tab_apps;
      TextView mainFilterTabApps = ViewBindings.findChildViewById(rootView, id);
      if (mainFilterTabApps == null) {
        break missingId;
      }

      id = R.id.main_filter_tab_rules;
      TextView mainFilterTabRules = ViewBindings.findChildViewById(rootView, id);
      if (mainFilterTabRules == null) {
        break missingId;
      }

      id = R.id.main_filter_title;
      TextView mainFilterTitle = ViewBindings.findChildViewById(rootView, id);
      if (mainFilterTitle == null) {
        break missingId;
      }

      id = R.id.main_offline_action;
      TextView mainOfflineAction = ViewBindings.findChildViewById(rootView, id);
      if (mainOfflineAction == null) {
        break missingId;
      }

      id = R.id.main_offline_banner;
      LinearLayout mainOfflineBanner = ViewBindings.findChildViewById(rootView, id);
      if (mainOfflineBanner == null) {
        break missingId;
      }

      id = R.id.main_offline_text;
      TextView mainOfflineText = ViewBindings.findChildViewById(rootView, id);
      if (mainOfflineText == null) {
        break missingId;
      }

      id = R.id.main_pager;
      ViewPager2 mainPager = ViewBindings.findChildViewById(rootView, id);
      if (mainPager == null) {
        break missingId;
      }

      // Sits where mainRoot falls in field order, after twenty-five successful lookups. If the
      // root is not a MainSheetDragHost, this cast throws ClassCastException, which never becomes
      // the missing-id message. A root that is not a ViewGroup has no children to search, so with
      // such a root the first lookup already returns null.
      MainSheetDragHost mainRoot = (MainSheetDragHost) rootView;

      id = R.id.main_search_btn;
      ImageButton mainSearchBtn = ViewBindings.findChildViewById(rootView, id);
      if (mainSearchBtn == null) {
        break missingId;
      }

      id = R.id.main_sheet;
      LinearLayout mainSheet = ViewBindings.findChildViewById(rootView, id);
      if (mainSheet == null) {
        break missingId;
      }

      id = R.id.main_sheet_handle;
      FrameLayout mainSheetHandle = ViewBindings.findChildViewById(rootView, id);
      if (mainSheetHandle == null) {
        break missingId;
      }

      id = R.id.main_sheet_scrim;
      View mainSheetScrim = ViewBindings.findChildViewById(rootView, id);
      if (mainSheetScrim == null) {
        break missingId;
      }

      id = R.id.main_sheet_title;
      TextView mainSheetTitle = ViewBindings.findChildViewById(rootView, id);
      if (mainSheetTitle == null) {
        break missingId;
      }

      id = R.id.main_snackbar;
      LinearLayout mainSnackbar = ViewBindings.findChildViewById(rootView, id);
      if (mainSnackbar == null) {
        break missingId;
      }

      id = R.id.main_snackbar_action;
      TextView mainSnackbarAction = ViewBindings.findChildViewById(rootView, id);
      if (mainSnackbarAction == null) {
        break missingId;
      }

      id = R.id.main_snackbar_text;
      TextView mainSnackbarText = ViewBindings.findChildViewById(rootView, id);
      if (mainSnackbarText == null) {
        break missingId;
      }

      id = R.id.main_tab_bar;
      LinearLayout mainTabBar = ViewBindings.findChildViewById(rootView, id);
      if (mainTabBar == null) {
        break missingId;
      }

      // Each tab's container, icon and label are searched separately from rootView, not inside one
      // another. The icon only has to exist somewhere under the root, not inside this tab. If an
      // id appears more than once under the root, whichever match the search reaches first is
      // bound.
      id = R.id.main_tab_rules;
      LinearLayout mainTabRules = ViewBindings.findChildViewById(rootView, id);
      if (mainTabRules == null) {
        break missingId;
      }

      id = R.id.main_tab_rules_icon;
      ImageView mainTabRulesIcon = ViewBindings.findChildViewById(rootView, id);
      if (mainTabRulesIcon == null) {
        break missingId;
      }

      id = R.id.main_tab_rules_label;
      TextView mainTabRulesLabel = ViewBindings.findChildViewById(rootView, id);
      if (mainTabRulesLabel == null) {
        break missingId;
      }

      id = R.id.main_tab_settings;
      LinearLayout mainTabSettings = ViewBindings.findChildViewById(rootView, id);
      if (mainTabSettings == null) {
        break missingId;
      }

      id = R.id.main_tab_settings_icon;
      ImageView mainTabSettingsIcon = ViewBindings.findChildViewById(rootView, id);
      if (mainTabSettingsIcon == null) {
        break missingId;
      }

      id = R.id.main_tab_settings_label;
      TextView mainTabSettingsLabel = ViewBindings.findChildViewById(rootView, id);
      if (mainTabSettingsLabel == null) {
        break missingId;
      }

      id = R.id.main_tab_timeline;
      LinearLayout mainTabTimeline = ViewBindings.findChildViewById(rootView, id);
      if (mainTabTimeline == null) {
        break missingId;
      }

      id = R.id.main_tab_timeline_icon;
      ImageView mainTabTimelineIcon = ViewBindings.findChildViewById(rootView, id);
      if (mainTabTimelineIcon == null) {
        break missingId;
      }

      id = R.id.main_tab_timeline_label;
      TextView mainTabTimelineLabel = ViewBindings.findChildViewById(rootView, id);
      if (mainTabTimelineLabel == null) {
        break missingId;
      }

      id = R.id.timeline_chip_apps;
      TextView timelineChipApps = ViewBindings.findChildViewById(rootView, id);
      if (timelineChipApps == null) {
        break missingId;
      }

      id = R.id.timeline_chip_row;
      LinearLayout timelineChipRow = ViewBindings.findChildViewById(rootView, id);
      if (timelineChipRow == null) {
        break missingId;
      }

      id = R.id.timeline_chip_types;
      TextView timelineChipTypes = ViewBindings.findChildViewById(rootView, id);
      if (timelineChipTypes == null) {
        break missingId;
      }

      id = R.id.timeline_clear_filter;
      MaterialButton timelineClearFilter = ViewBindings.findChildViewById(rootView, id);
      if (timelineClearFilter == null) {
        break missingId;
      }

      id = R.id.timeline_content;
      FrameLayout timelineContent = ViewBindings.findChildViewById(rootView, id);
      if (timelineContent == null) {
        break missingId;
      }

      id = R.id.timeline_empty;
      LinearLayout timelineEmpty = ViewBindings.findChildViewById(rootView, id);
      if (timelineEmpty == null) {
        break missingId;
      }

      id = R.id.timeline_error;
      LinearLayout timelineError = ViewBindings.findChildViewById(rootView, id);
      if (timelineError == null) {
        break missingId;
      }

      id = R.id.timeline_error_retry;
      MaterialButton timelineErrorRetry = ViewBindings.findChildViewById(rootView, id);
      if (timelineErrorRetry == null) {
        break missingId;
      }

      id = R.id.timeline_filter_empty;
      LinearLayout timelineFilterEmpty = ViewBindings.findChildViewById(rootView, id);
      if (timelineFilterEmpty == null) {
        break missingId;
      }

      id = R.id.timeline_header;
      LinearLayout timelineHeader = ViewBindings.findChildViewById(rootView, id);
      if (timelineHeader == null) {
        break missingId;
      }

      id = R.id.timeline_header_title;
      TextView timelineHeaderTitle = ViewBindings.findChildViewById(rootView, id);
      if (timelineHeaderTitle == null) {
        break missingId;
      }

      id = R.id.timeline_list;
      RecyclerView timelineList = ViewBindings.findChildViewById(rootView, id);
      if (timelineList == null) {
        break missingId;
      }

      id = R.id.timeline_loading;
      LinearLayout timelineLoading = ViewBindings.findChildViewById(rootView, id);
      if (timelineLoading == null) {
        break missingId;
      }

      id = R.id.timeline_pin_snoozed;
      TextView timelinePinSnoozed = ViewBindings.findChildViewById(rootView, id);
      if (timelinePinSnoozed == null) {
        break missingId;
      }

      id = R.id.timeline_scope_all;
      TextView timelineScopeAll = ViewBindings.findChildViewById(rootView, id);
      if (timelineScopeAll == null) {
        break missingId;
      }

      id = R.id.timeline_scope_filtered;
      TextView timelineScopeFiltered = ViewBindings.findChildViewById(rootView, id);
      if (timelineScopeFiltered == null) {
        break missingId;
      }

      id = R.id.timeline_scope_row;
      LinearLayout timelineScopeRow = ViewBindings.findChildViewById(rootView, id);
      if (timelineScopeRow == null) {
        break missingId;
      }

      id = R.id.timeline_scope_unfiltered;
      TextView timelineScopeUnfiltered = ViewBindings.findChildViewById(rootView, id);
      if (timelineScopeUnfiltered == null) {
        break missingId;
      }

      id = R.id.timeline_search_btn;
      ImageButton timelineSearchBtn = ViewBindings.findChildViewById(rootView, id);
      if (timelineSearchBtn == null) {
        break missingId;
      }

      id = R.id.timeline_settings_btn;
      ImageButton timelineSettingsBtn = ViewBindings.findChildViewById(rootView, id);
      if (timelineSettingsBtn == null) {
        break missingId;
      }

      id = R.id.timeline_stats;
      TextView timelineStats = ViewBindings.findChildViewById(rootView, id);
      if (timelineStats == null) {
        break missingId;
      }

      // Last lookup. Reaching the return below means every required id was found, so every
      // argument passed to the constructor is non-null.
      id = R.id.timeline_view;
      LinearLayout timelineView = ViewBindings.findChildViewById(rootView, id);
      if (timelineView == null) {
        break missingId;
      }

      // Casts rootView again for the rootView field. The earlier cast for mainRoot already
      // succeeded on this same object, so this cast cannot fail here. The first argument and
      // mainRoot are the same reference, so rootView and mainRoot always refer to one view.
      return new ActivityMainBinding((MainSheetDragHost) rootView, mainActionBar, mainChipApps,
          mainChipTypes, mainCollapseBtn, mainFab, mainFabClose, mainFabExclude, mainFabGroup,
          mainFabNewRule, mainFabPaste, mainFabScrim, mainFilterAppList, mainFilterClose,
          mainFilterDone, mainFilterEmpty, mainFilterLoading, mainFilterPanel, mainFilterRuleList,
          mainFilterTabApps, mainFilterTabRules, mainFilterTitle, mainOfflineAction,
          mainOfflineBanner, mainOfflineText, mainPager, mainRoot, mainSearchBtn, mainSheet,
          mainSheetHandle, mainSheetScrim, mainSheetTitle, mainSnackbar, mainSnackbarAction,
          mainSnackbarText, mainTabBar, mainTabRules, mainTabRulesIcon, mainTabRulesLabel,
          mainTabSettings, mainTabSettingsIcon, mainTabSettingsLabel, mainTabTimeline,
          mainTabTimelineIcon, mainTabTimelineLabel, timelineChipApps, timelineChipRow,
          timelineChipTypes, timelineClearFilter, timelineContent, timelineEmpty, timelineError,
          timelineErrorRetry, timelineFilterEmpty, timelineHeader, timelineHeaderTitle,
          timelineList, timelineLoading, timelinePinSnoozed, timelineScopeAll,
          timelineScopeFiltered, timelineScopeRow, timelineScopeUnfiltered, timelineSearchBtn,
          timelineSettingsBtn, timelineStats, timelineView);
    }
    // Reached only through a break. getResourceName turns the stored integer into its full
    // resource name in package:type/entry form, so the message names the layout id, for example
    // one ending in id/main_fab, rather than a raw number. getResourceName throws
    // Resources.NotFoundException if the id has no name in rootView's resources.
    String missingId = rootView.getResources().getResourceName(id);
    // Raised as NullPointerException and not caught anywhere in this class, so it reaches the
    // callers of bind and of both inflate methods. Nothing is undone on the way out, so an
    // attached root stays in its parent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

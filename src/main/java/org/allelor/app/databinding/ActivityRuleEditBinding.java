/*
 * Binds the activity_rule_edit layout to typed, final fields so callers can reach each of its
 * views without doing their own id lookups. A caller gets an instance from inflate, which inflates
 * the layout and hands its root to bind, or calls bind directly on a view tree it already has.
 * bind looks up every required child id in a fixed order, stops at the first one that is absent
 * and throws a NullPointerException naming that id, so an instance exists only when every field
 * could be filled. The root must be a FrameLayout, and it is exposed both through getRoot and
 * through the ruleeditRoot field. Nothing changes after construction; the object only holds
 * references into the view tree.
 */
package org.allelor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.slider.Slider;
import com.google.android.material.switchmaterial.SwitchMaterial;

import org.allelor.app.R;

/**
 * Implements ViewBinding, whose contract is getRoot; every other member is a public final view
 * reference fixed at construction, so if a view in the tree is later replaced, its field still
 * points at the old instance.
 */
public final class ActivityRuleEditBinding implements ViewBinding {
  /**
   * Private and reached only through getRoot; bind passes in the same object it received, cast to
   * FrameLayout, so this field and ruleeditRoot always hold one instance.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * ruleeditActAllow through ruleeditActMute are five RadioButtons looked up by their
   * ruleedit_act_* ids; like every public field here, they are non-null in any constructed
   * instance because bind throws before construction if one is absent.
   */
  @NonNull
  public final RadioButton ruleeditActAllow;

  @NonNull
  public final RadioButton ruleeditActBlock;

  @NonNull
  public final RadioButton ruleeditActDefer;

  @NonNull
  public final RadioButton ruleeditActGroup;

  @NonNull
  public final RadioButton ruleeditActMute;

  @NonNull
  public final TextView ruleeditActionLocked;

  /**
   * RadioGroup found under its own id; bind does not check that the act_* buttons sit inside it,
   * so which buttons it groups depends only on the layout.
   */
  @NonNull
  public final RadioGroup ruleeditActions;

  @NonNull
  public final TextView ruleeditAdvancedHint;

  @NonNull
  public final TextView ruleeditAdvancedLabel;

  @NonNull
  public final TextView ruleeditAdvancedModeLabel;

  /**
   * MaterialButton, a Button subclass, so listeners and text are set through the usual View and
   * TextView methods.
   */
  @NonNull
  public final MaterialButton ruleeditAppAdd;

  @NonNull
  public final RadioButton ruleeditAppAll;

  /**
   * Typed only as LinearLayout, so code that adds or removes children here gets the plain
   * ViewGroup API; nothing in this class keeps those children in step with other fields.
   */
  @NonNull
  public final LinearLayout ruleeditAppChips;

  @NonNull
  public final CheckBox ruleeditAppExclude;

  /**
   * EditText whose content is whatever the user typed, read through getText; this class applies no
   * parsing or validation to it.
   */
  @NonNull
  public final EditText ruleeditAppList;

  @NonNull
  public final RadioGroup ruleeditAppMode;

  @NonNull
  public final RadioButton ruleeditAppPicked;

  /**
   * ImageButton; ruleeditMore has the same type, so a listener attached to the wrong one of the
   * two still compiles.
   */
  @NonNull
  public final ImageButton ruleeditBack;

  /**
   * Spinner whose items come from whatever adapter a caller sets, since this class installs none;
   * the same holds for ruleeditScreen, ruleeditTextAdvMode and ruleeditTextMode.
   */
  @NonNull
  public final Spinner ruleeditCharge;

  /**
   * ruleeditChargeAc, ruleeditChargeBattery, ruleeditChargeUsb, ruleeditChargeWired and
   * ruleeditChargeWireless are five separate CheckBoxes rather than a RadioGroup, so as widgets
   * they allow any combination to be checked at once.
   */
  @NonNull
  public final CheckBox ruleeditChargeAc;

  @NonNull
  public final CheckBox ruleeditChargeBattery;

  /**
   * LinearLayout held as a field apart from its contents, so it can be shown, hidden or cleared as
   * a unit; which other fields sit inside it is fixed by the layout and not checked here.
   */
  @NonNull
  public final LinearLayout ruleeditChargeMasks;

  @NonNull
  public final CheckBox ruleeditChargeUsb;

  @NonNull
  public final CheckBox ruleeditChargeWired;

  @NonNull
  public final CheckBox ruleeditChargeWireless;

  /**
   * TextView like the six ruleeditError fields below; this class sets no text or visibility on any
   * of them, so their starting state is whatever the layout declares.
   */
  @NonNull
  public final TextView ruleeditConflictNote;

  /**
   * EditText for free text input; a caller that wants a number here or in ruleeditGroupWindow must
   * parse the string itself, and an empty field yields an empty Editable rather than null.
   */
  @NonNull
  public final EditText ruleeditDeferMinutes;

  @NonNull
  public final LinearLayout ruleeditDeferParams;

  /**
   * SwitchMaterial, a CompoundButton, so its state is read with isChecked and watched with
   * setOnCheckedChangeListener; ruleeditMuteSummary, ruleeditTextIgnoreCase and ruleeditTimeAllDay
   * share this type.
   */
  @NonNull
  public final SwitchMaterial ruleeditDeferUntilEnd;

  @NonNull
  public final MaterialButton ruleeditDelete;

  @NonNull
  public final MaterialButton ruleeditDiscard;

  /**
   * ruleeditErrorApps, Charge, Name, Regex, Text and Time are six distinct TextViews, one per id,
   * so each can be shown, hidden or filled without touching the others.
   */
  @NonNull
  public final TextView ruleeditErrorApps;

  @NonNull
  public final TextView ruleeditErrorCharge;

  @NonNull
  public final TextView ruleeditErrorName;

  @NonNull
  public final TextView ruleeditErrorRegex;

  @NonNull
  public final TextView ruleeditErrorText;

  @NonNull
  public final TextView ruleeditErrorTime;

  /**
   * ruleeditFieldBig, ruleeditFieldSub, ruleeditFieldText and ruleeditFieldTitle are four
   * independent CheckBoxes; zero, one or all four may be checked, and this class enforces no
   * minimum.
   */
  @NonNull
  public final CheckBox ruleeditFieldBig;

  @NonNull
  public final CheckBox ruleeditFieldSub;

  @NonNull
  public final CheckBox ruleeditFieldText;

  @NonNull
  public final CheckBox ruleeditFieldTitle;

  @NonNull
  public final LinearLayout ruleeditFooter;

  /**
   * ScrollView; views nested inside it are still bound here because bind searches every descendant
   * of rootView, not only its direct children.
   */
  @NonNull
  public final ScrollView ruleeditForm;

  @NonNull
  public final LinearLayout ruleeditGroupParams;

  @NonNull
  public final EditText ruleeditGroupWindow;

  @NonNull
  public final TextView ruleeditIgnoreCaseHint;

  @NonNull
  public final TextView ruleeditKeywordsLabel;

  @NonNull
  public final ImageButton ruleeditMore;

  @NonNull
  public final SwitchMaterial ruleeditMuteSummary;

  @NonNull
  public final EditText ruleeditName;

  /**
   * Material Slider whose getValue and setValue work in float; ruleeditPriorityValue is a separate
   * TextView, so keeping the number shown beside it current needs a listener installed by a
   * caller.
   */
  @NonNull
  public final Slider ruleeditPriority;

  @NonNull
  public final TextView ruleeditPriorityValue;

  @NonNull
  public final TextView ruleeditRegexHint;

  @NonNull
  public final TextView ruleeditRegexLabel;

  /**
   * Not looked up by id: bind fills it with rootView itself, so it duplicates getRoot and shares
   * its instance.
   */
  @NonNull
  public final FrameLayout ruleeditRoot;

  @NonNull
  public final MaterialButton ruleeditSave;

  /**
   * ProgressBar held next to ruleeditSave; any showing or hiding of it is done by callers, as this
   * class never changes visibility.
   */
  @NonNull
  public final ProgressBar ruleeditSaveSpinner;

  @NonNull
  public final Spinner ruleeditScreen;

  @NonNull
  public final MaterialButton ruleeditTestBtn;

  /**
   * ruleeditTestEmpty and ruleeditTestResult are two distinct TextViews, so each can be shown or
   * hidden on its own.
   */
  @NonNull
  public final TextView ruleeditTestEmpty;

  @NonNull
  public final TextView ruleeditTestResult;

  @NonNull
  public final Spinner ruleeditTextAdvMode;

  /**
   * ruleeditTextAdvanced, ruleeditTextAnd, ruleeditTextKeywords, ruleeditTextNot and
   * ruleeditTextRegex hold raw user text; nothing here validates or compiles their content, so
   * problems in it only surface where callers process the string.
   */
  @NonNull
  public final EditText ruleeditTextAdvanced;

  @NonNull
  public final EditText ruleeditTextAnd;

  @NonNull
  public final TextView ruleeditTextAndLabel;

  @NonNull
  public final LinearLayout ruleeditTextFields;

  @NonNull
  public final TextView ruleeditTextHint;

  @NonNull
  public final SwitchMaterial ruleeditTextIgnoreCase;

  @NonNull
  public final EditText ruleeditTextKeywords;

  @NonNull
  public final Spinner ruleeditTextMode;

  @NonNull
  public final EditText ruleeditTextNot;

  @NonNull
  public final TextView ruleeditTextNotLabel;

  @NonNull
  public final EditText ruleeditTextRegex;

  @NonNull
  public final SwitchMaterial ruleeditTimeAllDay;

  /**
   * ruleeditTimeStart and ruleeditTimeEnd are plain EditTexts, so their strings reach callers
   * unparsed, in whatever form the layout's input settings let the user enter.
   */
  @NonNull
  public final EditText ruleeditTimeEnd;

  @NonNull
  public final EditText ruleeditTimeStart;

  @NonNull
  public final TextView ruleeditTitle;

  @NonNull
  public final LinearLayout ruleeditTopbar;

  @NonNull
  public final LinearLayout ruleeditWeek;

  /**
   * Two MaterialButtons under the week ids; they keep no checked state of their own unless the
   * layout makes them checkable.
   */
  @NonNull
  public final MaterialButton ruleeditWeekWeekday;

  @NonNull
  public final MaterialButton ruleeditWeekWeekend;

  /**
   * Private, so bind is the only way in; it receives every view already found and non-null, stores
   * each in its matching field, and does no lookups or checks of its own. The parameter order must
   * match the argument order in bind exactly, because many neighbouring parameters share a type
   * and a swap would still compile.
   */
  private ActivityRuleEditBinding(@NonNull FrameLayout rootView,
      @NonNull RadioButton ruleeditActAllow, @NonNull RadioButton ruleeditActBlock,
      @NonNull RadioButton ruleeditActDefer, @NonNull RadioButton ruleeditActGroup,
      @NonNull RadioButton ruleeditActMute, @NonNull TextView ruleeditActionLocked,
      @NonNull RadioGroup ruleeditActions, @NonNull TextView ruleeditAdvancedHint,
      @NonNull TextView ruleeditAdvancedLabel, @NonNull TextView ruleeditAdvancedModeLabel,
      @NonNull MaterialButton ruleeditAppAdd, @NonNull RadioButton ruleeditAppAll,
      @NonNull LinearLayout ruleeditAppChips, @NonNull CheckBox ruleeditAppExclude,
      @NonNull EditText ruleeditAppList, @NonNull RadioGroup ruleeditAppMode,
      @NonNull RadioButton ruleeditAppPicked, @NonNull ImageButton ruleeditBack,
      @NonNull Spinner ruleeditCharge, @NonNull CheckBox ruleeditChargeAc,
      @NonNull CheckBox ruleeditChargeBattery, @NonNull LinearLayout ruleeditChargeMasks,
      @NonNull CheckBox ruleeditChargeUsb, @NonNull CheckBox ruleeditChargeWired,
      @NonNull CheckBox ruleeditChargeWireless, @NonNull TextView ruleeditConflictNote,
      @NonNull EditText ruleeditDeferMinutes, @NonNull LinearLayout ruleeditDeferParams,
      @NonNull SwitchMaterial ruleeditDeferUntilEnd, @NonNull MaterialButton ruleeditDelete,
      @NonNull MaterialButton ruleeditDiscard, @NonNull TextView ruleeditErrorApps,
      @NonNull TextView ruleeditErrorCharge, @NonNull TextView ruleeditErrorName,
      @NonNull TextView ruleeditErrorRegex, @NonNull TextView ruleeditErrorText,
      @NonNull TextView ruleeditErrorTime, @NonNull CheckBox ruleeditFieldBig,
      @NonNull CheckBox ruleeditFieldSub, @NonNull CheckBox ruleeditFieldText,
      @NonNull CheckBox ruleeditFieldTitle, @NonNull LinearLayout ruleeditFooter,
      @NonNull ScrollView ruleeditForm, @NonNull LinearLayout ruleeditGroupParams,
      @NonNull EditText ruleeditGroupWindow, @NonNull TextView ruleeditIgnoreCaseHint,
      @NonNull TextView ruleeditKeywordsLabel, @NonNull ImageButton ruleeditMore,
      @NonNull SwitchMaterial ruleeditMuteSummary, @NonNull EditText ruleeditName,
      @NonNull Slider ruleeditPriority, @NonNull TextView ruleeditPriorityValue,
      @NonNull TextView ruleeditRegexHint, @NonNull TextView ruleeditRegexLabel,
      @NonNull FrameLayout ruleeditRoot, @NonNull MaterialButton ruleeditSave,
      @NonNull ProgressBar ruleeditSaveSpinner, @NonNull Spinner ruleeditScreen,
      @NonNull MaterialButton ruleeditTestBtn, @NonNull TextView ruleeditTestEmpty,
      @NonNull TextView ruleeditTestResult, @NonNull Spinner ruleeditTextAdvMode,
      @NonNull EditText ruleeditTextAdvanced, @NonNull EditText ruleeditTextAnd,
      @NonNull TextView ruleeditTextAndLabel, @NonNull LinearLayout ruleeditTextFields,
      @NonNull TextView ruleeditTextHint, @NonNull SwitchMaterial ruleeditTextIgnoreCase,
      @NonNull EditText ruleeditTextKeywords, @NonNull Spinner ruleeditTextMode,
      @NonNull EditText ruleeditTextNot, @NonNull TextView ruleeditTextNotLabel,
      @NonNull EditText ruleeditTextRegex, @NonNull SwitchMaterial ruleeditTimeAllDay,
      @NonNull EditText ruleeditTimeEnd, @NonNull EditText ruleeditTimeStart,
      @NonNull TextView ruleeditTitle, @NonNull LinearLayout ruleeditTopbar,
      @NonNull LinearLayout ruleeditWeek, @NonNull MaterialButton ruleeditWeekWeekday,
      @NonNull MaterialButton ruleeditWeekWeekend) {
    this.rootView = rootView;
    this.ruleeditActAllow = ruleeditActAllow;
    this.ruleeditActBlock = ruleeditActBlock;
    this.ruleeditActDefer = ruleeditActDefer;
    this.ruleeditActGroup = ruleeditActGroup;
    this.ruleeditActMute = ruleeditActMute;
    this.ruleeditActionLocked = ruleeditActionLocked;
    this.ruleeditActions = ruleeditActions;
    this.ruleeditAdvancedHint = ruleeditAdvancedHint;
    this.ruleeditAdvancedLabel = ruleeditAdvancedLabel;
    this.ruleeditAdvancedModeLabel = ruleeditAdvancedModeLabel;
    this.ruleeditAppAdd = ruleeditAppAdd;
    this.ruleeditAppAll = ruleeditAppAll;
    this.ruleeditAppChips = ruleeditAppChips;
    this.ruleeditAppExclude = ruleeditAppExclude;
    this.ruleeditAppList = ruleeditAppList;
    this.ruleeditAppMode = ruleeditAppMode;
    this.ruleeditAppPicked = ruleeditAppPicked;
    this.ruleeditBack = ruleeditBack;
    this.ruleeditCharge = ruleeditCharge;
    this.ruleeditChargeAc = ruleeditChargeAc;
    this.ruleeditChargeBattery = ruleeditChargeBattery;
    this.ruleeditChargeMasks = ruleeditChargeMasks;
    this.ruleeditChargeUsb = ruleeditChargeUsb;
    this.ruleeditChargeWired = ruleeditChargeWired;
    this.ruleeditChargeWireless = ruleeditChargeWireless;
    this.ruleeditConflictNote = ruleeditConflictNote;
    this.ruleeditDeferMinutes = ruleeditDeferMinutes;
    this.ruleeditDeferParams = ruleeditDeferParams;
    this.ruleeditDeferUntilEnd = ruleeditDeferUntilEnd;
    this.ruleeditDelete = ruleeditDelete;
    this.ruleeditDiscard = ruleeditDiscard;
    this.ruleeditErrorApps = ruleeditErrorApps;
    this.ruleeditErrorCharge = ruleeditErrorCharge;
    this.ruleeditErrorName = ruleeditErrorName;
    this.ruleeditErrorRegex = ruleeditErrorRegex;
    this.ruleeditErrorText = ruleeditErrorText;
    this.ruleeditErrorTime = ruleeditErrorTime;
    this.ruleeditFieldBig = ruleeditFieldBig;
    this.ruleeditFieldSub = ruleeditFieldSub;
    this.ruleeditFieldText = ruleeditFieldText;
    this.ruleeditFieldTitle = ruleeditFieldTitle;
    this.ruleeditFooter = ruleeditFooter;
    this.ruleeditForm = ruleeditForm;
    this.ruleeditGroupParams = ruleeditGroupParams;
    this.ruleeditGroupWindow = ruleeditGroupWindow;
    this.ruleeditIgnoreCaseHint = ruleeditIgnoreCaseHint;
    this.ruleeditKeywordsLabel = ruleeditKeywordsLabel;
    this.ruleeditMore = ruleeditMore;
    this.ruleeditMuteSummary = ruleeditMuteSummary;
    this.ruleeditName = ruleeditName;
    this.ruleeditPriority = ruleeditPriority;
    this.ruleeditPriorityValue = ruleeditPriorityValue;
    this.ruleeditRegexHint = ruleeditRegexHint;
    this.ruleeditRegexLabel = ruleeditRegexLabel;
    this.ruleeditRoot = ruleeditRoot;
    this.ruleeditSave = ruleeditSave;
    this.ruleeditSaveSpinner = ruleeditSaveSpinner;
    this.ruleeditScreen = ruleeditScreen;
    this.ruleeditTestBtn = ruleeditTestBtn;
    this.ruleeditTestEmpty = ruleeditTestEmpty;
    this.ruleeditTestResult = ruleeditTestResult;
    this.ruleeditTextAdvMode = ruleeditTextAdvMode;
    this.ruleeditTextAdvanced = ruleeditTextAdvanced;
    this.ruleeditTextAnd = ruleeditTextAnd;
    this.ruleeditTextAndLabel = ruleeditTextAndLabel;
    this.ruleeditTextFields = ruleeditTextFields;
    this.ruleeditTextHint = ruleeditTextHint;
    this.ruleeditTextIgnoreCase = ruleeditTextIgnoreCase;
    this.ruleeditTextKeywords = ruleeditTextKeywords;
    this.ruleeditTextMode = ruleeditTextMode;
    this.ruleeditTextNot = ruleeditTextNot;
    this.ruleeditTextNotLabel = ruleeditTextNotLabel;
    this.ruleeditTextRegex = ruleeditTextRegex;
    this.ruleeditTimeAllDay = ruleeditTimeAllDay;
    this.ruleeditTimeEnd = ruleeditTimeEnd;
    this.ruleeditTimeStart = ruleeditTimeStart;
    this.ruleeditTitle = ruleeditTitle;
    this.ruleeditTopbar = ruleeditTopbar;
    this.ruleeditWeek = ruleeditWeek;
    this.ruleeditWeekWeekday = ruleeditWeekWeekday;
    this.ruleeditWeekWeekend = ruleeditWeekWeekend;
  }

  /**
   * Fulfils ViewBinding by returning the FrameLayout stored at construction; this is the view to
   * pass to setContentView or add to a parent to put the form on screen.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for a standalone tree: with no parent, the inflated root gets no parent-derived
   * layout params and is not attached, so the caller must place getRoot itself.
   */
  @NonNull
  public static ActivityRuleEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates activity_rule_edit and binds it. A non-null parent lets the inflater build layout
   * params suited to that parent's type; attachToParent set to true requires a non-null parent,
   * since parent.addView is then called on it.
   */
  @NonNull
  public static ActivityRuleEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false so inflate returns the layout's own root rather than parent, which is
    // the view bind needs; attaching, when asked for, happens just below.
    View root = inflater.inflate(R.layout.activity_rule_edit, parent, false);
    if (attachToParent) {
      // The root is added before bind runs, so if bind then throws for a missing view, the root
      // remains attached to parent.
      parent.addView(root);
    }
    // All lookups are left to bind; a missing id or a root that is not a FrameLayout fails here
    // with the same exceptions bind throws.
    return bind(root);
  }

  /**
   * Accepts any view whose descendants carry every ruleedit id listed below; it need not come from
   * inflate. It looks up each id beneath rootView, casts rootView to FrameLayout, then passes
   * everything to the private constructor. Lookups skip rootView itself, so an id placed on the
   * root instead of a descendant counts as missing.
   */
  @NonNull
  public static ActivityRuleEditBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one aborts with its ID.
    int id;
    // Labeled block: every failed check breaks out to the code after it, and its only normal exit
    // is the return inside, so reaching the lines after the block always means a view was missing.
    missingId: {
      // id is assigned before each lookup, so when a break happens it still holds the id that
      // failed, which the code after the block turns into a name.
      id = R.id.ruleedit_act_allow;
      RadioButton ruleeditActAllow = ViewBindings.findChildViewById(rootView, id);
      // Null means no descendant of rootView has this id. The view's class is not checked by the
      // lookup, so a view of another class under this id fails with ClassCastException at the
      // assignment instead.
      if (ruleeditActAllow == null) {
        break missingId;
      }

      // Example: if ruleedit_act_allow is found but ruleedit_act_block is not, id now holds the
      // block id, the break fires, and the exception message ends with the resource name of
      // ruleedit_act_block; later ids such as ruleedit_app_add are never looked up.
      id = R.id.ruleedit_act_block;
      RadioButton ruleeditActBlock = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditActBlock == null) {
        break missingId;
      }

      id = R.id.ruleedit_act_defer;
      RadioButton ruleeditActDefer = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditActDefer == null) {
        break missingId;
      }

      id = R.id.ruleedit_act_group;
      RadioButton ruleeditActGroup = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditActGroup == null) {
        break missingId;
      }

      id = R.id.ruleedit_act_mute;
      RadioButton ruleeditActMute = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditActMute == null) {
        break missingId;
      }

      id = R.id.ruleedit_action_locked;
      TextView ruleeditActionLocked = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditActionLocked == null) {
        break missingId;
      }

      id = R.id.ruleedit_actions;
      RadioGroup ruleeditActions = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditActions == null) {
        break missingId;
      }

      id = R.id.ruleedit_advanced_hint;
      TextView ruleeditAdvancedHint = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditAdvancedHint == null) {
        break missingId;
      }

      id = R.id.ruleedit_advanced_label;
      TextView ruleeditAdvancedLabel = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditAdvancedLabel == null) {
        break missingId;
      }

      id = R.id.ruleedit_advanced_mode_label;
      TextView ruleeditAdvancedModeLabel = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditAdvancedModeLabel == null) {
        break missingId;
      }

      id = R.id.ruleedit_app_add;
      MaterialButton ruleeditAppAdd = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditAppAdd == null) {
        break missingId;
      }

      id = R.id.ruleedit_app_all;
      RadioButton ruleeditAppAll = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditAppAll == null) {
        break missingId;
      }

      id = R.id.ruleedit_app_chips;
      LinearLayout ruleeditAppChips = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditAppChips == null) {
        break missingId;
      }

      id = R.id.ruleedit_app_exclude;
      CheckBox ruleeditAppExclude = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditAppExclude == null) {
        break missingId;
      }

      id = R.id.ruleedit_app_list;
      EditText ruleeditAppList = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditAppList == null) {
        break missingId;
      }

      id = R.id.ruleedit_app_mode;
      RadioGroup ruleeditAppMode = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditAppMode == null) {
        break missingId;
      }

      id = R.id.ruleedit_app_picked;
      RadioButton ruleeditAppPicked = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditAppPicked == null) {
        break missingId;
      }

      id = R.id.ruleedit_back;
      ImageButton ruleeditBack = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditBack == null) {
        break missingId;
      }

      id = R.id.ruleedit_charge;
      Spinner ruleeditCharge = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditCharge == null) {
        break missingId;
      }

      id = R.id.ruleedit_charge_ac;
      CheckBox ruleeditChargeAc = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditChargeAc == null) {
        break missingId;
      }

      id = R.id.ruleedit_charge_battery;
      CheckBox ruleeditChargeBattery = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditChargeBattery == null) {
        break missingId;
      }

      id = R.id.ruleedit_charge_masks;
      LinearLayout ruleeditChargeMasks = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditChargeMasks == null) {
        break missingId;
      }

      id = R.id.ruleedit_charge_usb;
      CheckBox ruleeditChargeUsb = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditChargeUsb == null) {
        break missingId;
      }

      id = R.id.ruleedit_charge_wired;
      CheckBox ruleeditChargeWired = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditChargeWired == null) {
        break missingId;
      }

      id = R.id.ruleedit_charge_wireless;
      CheckBox ruleeditChargeWireless = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditChargeWireless == null) {
        break missingId;
      }

      id = R.id.ruleedit_conflict_note;
      TextView ruleeditConflictNote = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditConflictNote == null) {
        break missingId;
      }

      id = R.id.ruleedit_defer_minutes;
      EditText ruleeditDeferMinutes = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditDeferMinutes == null) {
        break missingId;
      }

      id = R.id.ruleedit_defer_params;
      LinearLayout ruleeditDeferParams = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditDeferParams == null) {
        break missingId;
      }

      id = R.id.ruleedit_defer_until_end;
      SwitchMaterial ruleeditDeferUntilEnd = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditDeferUntilEnd == null) {
        break missingId;
      }

      id = R.id.ruleedit_delete;
      MaterialButton ruleeditDelete = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditDelete == null) {
        break missingId;
      }

      id = R.id.ruleedit_discard;
      MaterialButton ruleeditDiscard = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditDiscard == null) {
        break missingId;
      }

      id = R.id.ruleedit_error_apps;
      TextView ruleeditErrorApps = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditErrorApps == null) {
        break missingId;
      }

      id = R.id.ruleedit_error_charge;
      TextView ruleeditErrorCharge = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditErrorCharge == null) {
        break missingId;
      }

      id = R.id.ruleedit_error_name;
      TextView ruleeditErrorName = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditErrorName == null) {
        break missingId;
      }

      id = R.id.ruleedit_error_regex;
      TextView ruleeditErrorRegex = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditErrorRegex == null) {
        break missingId;
      }

      id = R.id.ruleedit_error_text;
      TextView ruleeditErrorText = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditErrorText == null) {
        break missingId;
      }

      id = R.id.ruleedit_error_time;
      TextView ruleeditErrorTime = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditErrorTime == null) {
        break missingId;
      }

      id = R.id.ruleedit_field_big;
      CheckBox ruleeditFieldBig = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditFieldBig == null) {
        break missingId;
      }

      id = R.id.ruleedit_field_sub;
      CheckBox ruleeditFieldSub = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditFieldSub == null) {
        break missingId;
      }

      id = R.id.ruleedit_field_text;
      CheckBox ruleeditFieldText = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditFieldText == null) {
        break missingId;
      }

      id = R.id.ruleedit_field_title;
      CheckBox ruleeditFieldTitle = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditFieldTitle == null) {
        break missingId;
      }

      id = R.id.ruleedit_footer;
      LinearLayout ruleeditFooter = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditFooter == null) {
        break missingId;
      }

      id = R.id.ruleedit_form;
      ScrollView ruleeditForm = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditForm == null) {
        break missingId;
      }

      id = R.id.ruleedit_group_params;
      LinearLayout ruleeditGroupParams = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditGroupParams == null) {
        break missingId;
      }

      id = R.id.ruleedit_group_window;
      EditText ruleeditGroupWindow = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditGroupWindow == null) {
        break missingId;
      }

      id = R.id.ruleedit_ignore_case_hint;
      TextView ruleeditIgnoreCaseHint = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditIgnoreCaseHint == null) {
        break missingId;
      }

      id = R.id.ruleedit_keywords_label;
      TextView ruleeditKeywordsLabel = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditKeywordsLabel == null) {
        break missingId;
      }

      id = R.id.ruleedit_more;
      ImageButton ruleeditMore = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditMore == null) {
        break missingId;
      }

      id = R.id.ruleedit_mute_summary;
      SwitchMaterial ruleeditMuteSummary = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditMuteSummary == null) {
        break missingId;
      }

      id = R.id.ruleedit_name;
      EditText ruleeditName = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditName == null) {
        break missingId;
      }

      id = R.id.ruleedit_priority;
      Slider ruleeditPriority = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditPriority == null) {
        break missingId;
      }

      id = R.id.ruleedit_priority_value;
      TextView ruleeditPriorityValue = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditPriorityValue == null) {
        break missingId;
      }

      id = R.id.ruleedit_regex_hint;
      TextView ruleeditRegexHint = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditRegexHint == null) {
        break missingId;
      }

      id = R.id.ruleedit_regex_label;
      TextView ruleeditRegexLabel = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditRegexLabel == null) {
        break missingId;
      }

      // The root is cast rather than searched for, because the child lookup never matches
      // rootView. Because the cast sits among the checks, a root that is not a FrameLayout throws
      // ClassCastException only after all earlier ids were found, while an earlier missing id
      // still produces the NullPointerException.
      FrameLayout ruleeditRoot = (FrameLayout) rootView;

      // Lookups resume after the cast in the same order; each remaining id is checked only if
      // every earlier one was present.
      id = R.id.ruleedit_save;
      MaterialButton ruleeditSave = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditSave == null) {
        break missingId;
      }

      id = R.id.ruleedit_save_spinner;
      ProgressBar ruleeditSaveSpinner = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditSaveSpinner == null) {
        break missingId;
      }

      id = R.id.ruleedit_screen;
      Spinner ruleeditScreen = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditScreen == null) {
        break missingId;
      }

      id = R.id.ruleedit_test_btn;
      MaterialButton ruleeditTestBtn = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditTestBtn == null) {
        break missingId;
      }

      id = R.id.ruleedit_test_empty;
      TextView ruleeditTestEmpty = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditTestEmpty == null) {
        break missingId;
      }

      id = R.id.ruleedit_test_result;
      TextView ruleeditTestResult = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditTestResult == null) {
        break missingId;
      }

      id = R.id.ruleedit_text_adv_mode;
      Spinner ruleeditTextAdvMode = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditTextAdvMode == null) {
        break missingId;
      }

      id = R.id.ruleedit_text_advanced;
      EditText ruleeditTextAdvanced = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditTextAdvanced == null) {
        break missingId;
      }

      id = R.id.ruleedit_text_and;
      EditText ruleeditTextAnd = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditTextAnd == null) {
        break missingId;
      }

      id = R.id.ruleedit_text_and_label;
      TextView ruleeditTextAndLabel = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditTextAndLabel == null) {
        break missingId;
      }

      id = R.id.ruleedit_text_fields;
      LinearLayout ruleeditTextFields = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditTextFields == null) {
        break missingId;
      }

      id = R.id.ruleedit_text_hint;
      TextView ruleeditTextHint = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditTextHint == null) {
        break missingId;
      }

      id = R.id.ruleedit_text_ignore_case;
      SwitchMaterial ruleeditTextIgnoreCase = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditTextIgnoreCase == null) {
        break missingId;
      }

      id = R.id.ruleedit_text_keywords;
      EditText ruleeditTextKeywords = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditTextKeywords == null) {
        break missingId;
      }

      id = R.id.ruleedit_text_mode;
      Spinner ruleeditTextMode = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditTextMode == null) {
        break missingId;
      }

      id = R.id.ruleedit_text_not;
      EditText ruleeditTextNot = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditTextNot == null) {
        break missingId;
      }

      id = R.id.ruleedit_text_not_label;
      TextView ruleeditTextNotLabel = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditTextNotLabel == null) {
        break missingId;
      }

      id = R.id.ruleedit_text_regex;
      EditText ruleeditTextRegex = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditTextRegex == null) {
        break missingId;
      }

      // Checks run in alphabetical order of id name, so ruleedit_time_all_day comes before the end
      // and start fields regardless of their order on screen; that order decides which id a
      // failure reports.
      id = R.id.ruleedit_time_all_day;
      SwitchMaterial ruleeditTimeAllDay = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditTimeAllDay == null) {
        break missingId;
      }

      id = R.id.ruleedit_time_end;
      EditText ruleeditTimeEnd = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditTimeEnd == null) {
        break missingId;
      }

      id = R.id.ruleedit_time_start;
      EditText ruleeditTimeStart = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditTimeStart == null) {
        break missingId;
      }

      id = R.id.ruleedit_title;
      TextView ruleeditTitle = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditTitle == null) {
        break missingId;
      }

      id = R.id.ruleedit_topbar;
      LinearLayout ruleeditTopbar = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditTopbar == null) {
        break missingId;
      }

      id = R.id.ruleedit_week;
      LinearLayout ruleeditWeek = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditWeek == null) {
        break missingId;
      }

      id = R.id.ruleedit_week_weekday;
      MaterialButton ruleeditWeekWeekday = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditWeekWeekday == null) {
        break missingId;
      }

      // Last check; once it passes, every local is non-null and the block can only exit through
      // the return.
      id = R.id.ruleedit_week_weekend;
      MaterialButton ruleeditWeekWeekend = ViewBindings.findChildViewById(rootView, id);
      if (ruleeditWeekWeekend == null) {
        break missingId;
      }

      // Casts rootView again for the rootView argument, so it and ruleeditRoot are the same
      // object; the argument list mirrors the constructor's parameters one for one.
      return new ActivityRuleEditBinding((FrameLayout) rootView, ruleeditActAllow, ruleeditActBlock,
          ruleeditActDefer, ruleeditActGroup, ruleeditActMute, ruleeditActionLocked,
          ruleeditActions, ruleeditAdvancedHint, ruleeditAdvancedLabel, ruleeditAdvancedModeLabel,
          ruleeditAppAdd, ruleeditAppAll, ruleeditAppChips, ruleeditAppExclude, ruleeditAppList,
          ruleeditAppMode, ruleeditAppPicked, ruleeditBack, ruleeditCharge, ruleeditChargeAc,
          ruleeditChargeBattery, ruleeditChargeMasks, ruleeditChargeUsb, ruleeditChargeWired,
          ruleeditChargeWireless, ruleeditConflictNote, ruleeditDeferMinutes, ruleeditDeferParams,
          ruleeditDeferUntilEnd, ruleeditDelete, ruleeditDiscard, ruleeditErrorApps,
          ruleeditErrorCharge, ruleeditErrorName, ruleeditErrorRegex, ruleeditErrorText,
          ruleeditErrorTime, ruleeditFieldBig, ruleeditFieldSub, ruleeditFieldText,
          ruleeditFieldTitle, ruleeditFooter, ruleeditForm, ruleeditGroupParams,
          ruleeditGroupWindow, ruleeditIgnoreCaseHint, ruleeditKeywordsLabel, ruleeditMore,
          ruleeditMuteSummary, ruleeditName, ruleeditPriority, ruleeditPriorityValue,
          ruleeditRegexHint, ruleeditRegexLabel, ruleeditRoot, ruleeditSave, ruleeditSaveSpinner,
          ruleeditScreen, ruleeditTestBtn, ruleeditTestEmpty, ruleeditTestResult,
          ruleeditTextAdvMode, ruleeditTextAdvanced, ruleeditTextAnd, ruleeditTextAndLabel,
          ruleeditTextFields, ruleeditTextHint, ruleeditTextIgnoreCase, ruleeditTextKeywords,
          ruleeditTextMode, ruleeditTextNot, ruleeditTextNotLabel, ruleeditTextRegex,
          ruleeditTimeAllDay, ruleeditTimeEnd, ruleeditTimeStart, ruleeditTitle, ruleeditTopbar,
          ruleeditWeek, ruleeditWeekWeekday, ruleeditWeekWeekend);
    }
    // Reached only by a break; getResourceName turns the stored int into its full name, in the
    // form package:id/entry, and itself throws Resources.NotFoundException if rootView's resources
    // do not know the id.
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first absent id in lookup order is reported, so adding it to the layout may uncover
    // the next missing one on the following run.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

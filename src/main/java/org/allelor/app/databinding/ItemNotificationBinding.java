/*
 * Binds the views of the item_notification layout, whose root is a MaterialCardView, to typed
 * final fields so callers reach each child without their own lookups. Both inflate methods build
 * the view tree from R.layout.item_notification and hand it to bind. bind is also the entry point
 * for a tree inflated elsewhere. It finds fifteen children by id under the root and, once all are
 * present, passes them with the root to the private constructor. The first absent id ends in a
 * NullPointerException instead of a partly filled binding.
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import org.allelor.app.R;

/**
 * Instances come only from bind, since the constructor is private, so every field of a returned
 * binding is set.
 */
public final class ItemNotificationBinding implements ViewBinding {
  /**
   * Typed as MaterialCardView because bind casts the root to that type; a root of any other class
   * fails there with ClassCastException.
   */
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Not looked up as a child: bind stores the cast root here too, so this is the same object
   * getRoot returns.
   */
  @NonNull
  public final MaterialCardView timelineCard;

  @NonNull
  public final LinearLayout timelineCardActions;

  @NonNull
  public final TextView timelineCardAppIcon;

  @NonNull
  public final TextView timelineCardAppName;

  @NonNull
  public final TextView timelineCardCount;

  @NonNull
  public final TextView timelineCardDecision;

  @NonNull
  public final MaterialButton timelineCardDismiss;

  @NonNull
  public final ImageButton timelineCardExpand;

  @NonNull
  public final TextView timelineCardFeedback;

  @NonNull
  public final MaterialButton timelineCardMore;

  @NonNull
  public final MaterialButton timelineCardRestore;

  @NonNull
  public final MaterialButton timelineCardRule;

  @NonNull
  public final LinearLayout timelineCardTags;

  @NonNull
  public final TextView timelineCardText;

  @NonNull
  public final TextView timelineCardTime;

  @NonNull
  public final TextView timelineCardTitle;

  /**
   * Arguments are assigned by position, and many share the type TextView or MaterialButton, so
   * reordering the call in bind would still compile yet wire views to the wrong fields.
   */
  private ItemNotificationBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialCardView timelineCard, @NonNull LinearLayout timelineCardActions,
      @NonNull TextView timelineCardAppIcon, @NonNull TextView timelineCardAppName,
      @NonNull TextView timelineCardCount, @NonNull TextView timelineCardDecision,
      @NonNull MaterialButton timelineCardDismiss, @NonNull ImageButton timelineCardExpand,
      @NonNull TextView timelineCardFeedback, @NonNull MaterialButton timelineCardMore,
      @NonNull MaterialButton timelineCardRestore, @NonNull MaterialButton timelineCardRule,
      @NonNull LinearLayout timelineCardTags, @NonNull TextView timelineCardText,
      @NonNull TextView timelineCardTime, @NonNull TextView timelineCardTitle) {
    this.rootView = rootView;
    this.timelineCard = timelineCard;
    this.timelineCardActions = timelineCardActions;
    this.timelineCardAppIcon = timelineCardAppIcon;
    this.timelineCardAppName = timelineCardAppName;
    this.timelineCardCount = timelineCardCount;
    this.timelineCardDecision = timelineCardDecision;
    this.timelineCardDismiss = timelineCardDismiss;
    this.timelineCardExpand = timelineCardExpand;
    this.timelineCardFeedback = timelineCardFeedback;
    this.timelineCardMore = timelineCardMore;
    this.timelineCardRestore = timelineCardRestore;
    this.timelineCardRule = timelineCardRule;
    this.timelineCardTags = timelineCardTags;
    this.timelineCardText = timelineCardText;
    this.timelineCardTime = timelineCardTime;
    this.timelineCardTitle = timelineCardTitle;
  }

  /**
   * Returns the card that bind received, which for inflate is the freshly inflated root.
   */
  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  /**
   * Passes no parent and false, so the root gets no layout parameters from a parent and is left
   * detached for the caller to add.
   */
  @NonNull
  public static ItemNotificationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent must be non-null when attachToParent is true, because it is then used for addView.
   */
  @NonNull
  public static ItemNotificationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching, so it returns the card itself rather than
    // parent and only uses parent to build the root's layout parameters.
    View root = inflater.inflate(R.layout.item_notification, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs even on a freshly inflated tree, so a layout lacking any required id fails here
    // rather than later.
    return bind(root);
  }

  @NonNull
  public static ItemNotificationBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view; its id is reported in the exception below.
    int id;
    missingId: {
      // A ClassCastException here means the view given to bind is not a card, and it happens
      // before any child lookup.
      MaterialCardView timelineCard = (MaterialCardView) rootView;

      id = R.id.timeline_card_actions;
      // findChildViewById searches below the root, so a view nested inside another child is still
      // found; null means no view with this id exists there.
      LinearLayout timelineCardActions = ViewBindings.findChildViewById(rootView, id);
      if (timelineCardActions == null) {
        break missingId;
      }

      id = R.id.timeline_card_app_icon;
      TextView timelineCardAppIcon = ViewBindings.findChildViewById(rootView, id);
      if (timelineCardAppIcon == null) {
        break missingId;
      }

      id = R.id.timeline_card_app_name;
      TextView timelineCardAppName = ViewBindings.findChildViewById(rootView, id);
      if (timelineCardAppName == null) {
        break missingId;
      }

      id = R.id.timeline_card_count;
      TextView timelineCardCount = ViewBindings.findChildViewById(rootView, id);
      if (timelineCardCount == null) {
        break missingId;
      }

      id = R.id.timeline_card_decision;
      TextView timelineCardDecision = ViewBindings.findChildViewById(rootView, id);
      if (timelineCardDecision == null) {
        break missingId;
      }

      id = R.id.timeline_card_dismiss;
      // The generic result is cast to the declared local type, so a view of another class under
      // this id throws ClassCastException instead of taking the missing-id path.
      MaterialButton timelineCardDismiss = ViewBindings.findChildViewById(rootView, id);
      if (timelineCardDismiss == null) {
        break missingId;
      }

      id = R.id.timeline_card_expand;
      ImageButton timelineCardExpand = ViewBindings.findChildViewById(rootView, id);
      if (timelineCardExpand == null) {
        break missingId;
      }

      id = R.id.timeline_card_feedback;
      TextView timelineCardFeedback = ViewBindings.findChildViewById(rootView, id);
      if (timelineCardFeedback == null) {
        break missingId;
      }

      id = R.id.timeline_card_more;
      MaterialButton timelineCardMore = ViewBindings.findChildViewById(rootView, id);
      if (timelineCardMore == null) {
        break missingId;
      }

      id = R.id.timeline_card_restore;
      MaterialButton timelineCardRestore = ViewBindings.findChildViewById(rootView, id);
      if (timelineCardRestore == null) {
        break missingId;
      }

      id = R.id.timeline_card_rule;
      MaterialButton timelineCardRule = ViewBindings.findChildViewById(rootView, id);
      if (timelineCardRule == null) {
        break missingId;
      }

      id = R.id.timeline_card_tags;
      LinearLayout timelineCardTags = ViewBindings.findChildViewById(rootView, id);
      if (timelineCardTags == null) {
        break missingId;
      }

      id = R.id.timeline_card_text;
      TextView timelineCardText = ViewBindings.findChildViewById(rootView, id);
      if (timelineCardText == null) {
        break missingId;
      }

      id = R.id.timeline_card_time;
      TextView timelineCardTime = ViewBindings.findChildViewById(rootView, id);
      if (timelineCardTime == null) {
        break missingId;
      }

      id = R.id.timeline_card_title;
      TextView timelineCardTitle = ViewBindings.findChildViewById(rootView, id);
      if (timelineCardTitle == null) {
        break missingId;
      }

      // The root is passed twice, once as the private root and once as timelineCard.
      return new ItemNotificationBinding((MaterialCardView) rootView, timelineCard,
          timelineCardActions, timelineCardAppIcon, timelineCardAppName, timelineCardCount,
          timelineCardDecision, timelineCardDismiss, timelineCardExpand, timelineCardFeedback,
          timelineCardMore, timelineCardRestore, timelineCardRule, timelineCardTags,
          timelineCardText, timelineCardTime, timelineCardTitle);
    }
    // The id always comes from R, so getResourceName turns it into a readable name such as
    // org.allelor.app:id/timeline_card_title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the item_timeline_group layout, a MaterialCardView root with thirteen child views, to
 * typed final fields. inflate builds the tree from R.layout.item_timeline_group and passes it to
 * bind. bind looks up the children by id in a fixed order and casts the root itself into
 * timelineGroupItem partway through. It calls the private constructor only if every lookup
 * succeeds; the first absent id ends the block and is reported in a NullPointerException.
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

import com.google.android.material.card.MaterialCardView;

import org.allelor.app.R;

/**
 * Constructed only by bind, so a returned binding has every field set.
 */
public final class ItemTimelineGroupBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Found by its own id anywhere below the root; bind does not check which parent view holds it.
   */
  @NonNull
  public final TextView timelineGroupActionBlock;

  @NonNull
  public final TextView timelineGroupActionDeliver;

  @NonNull
  public final TextView timelineGroupActionLater;

  @NonNull
  public final TextView timelineGroupActionMute;

  @NonNull
  public final LinearLayout timelineGroupActions;

  @NonNull
  public final TextView timelineGroupAppname;

  @NonNull
  public final TextView timelineGroupCount;

  @NonNull
  public final ImageButton timelineGroupExpand;

  @NonNull
  public final LinearLayout timelineGroupHeader;

  @NonNull
  public final TextView timelineGroupIcon;

  /**
   * Unlike the other fields this is not looked up: it is the root card cast, so it is the same
   * object as getRoot().
   */
  @NonNull
  public final MaterialCardView timelineGroupItem;

  @NonNull
  public final TextView timelineGroupText;

  @NonNull
  public final TextView timelineGroupTime;

  @NonNull
  public final TextView timelineGroupTitle;

  /**
   * Parameters follow the alphabetical order of the fields, with timelineGroupItem between icon
   * and text, and the root comes first on its own. Most are TextView, so a shifted argument
   * compiles silently.
   */
  private ItemTimelineGroupBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView timelineGroupActionBlock, @NonNull TextView timelineGroupActionDeliver,
      @NonNull TextView timelineGroupActionLater, @NonNull TextView timelineGroupActionMute,
      @NonNull LinearLayout timelineGroupActions, @NonNull TextView timelineGroupAppname,
      @NonNull TextView timelineGroupCount, @NonNull ImageButton timelineGroupExpand,
      @NonNull LinearLayout timelineGroupHeader, @NonNull TextView timelineGroupIcon,
      @NonNull MaterialCardView timelineGroupItem, @NonNull TextView timelineGroupText,
      @NonNull TextView timelineGroupTime, @NonNull TextView timelineGroupTitle) {
    this.rootView = rootView;
    this.timelineGroupActionBlock = timelineGroupActionBlock;
    this.timelineGroupActionDeliver = timelineGroupActionDeliver;
    this.timelineGroupActionLater = timelineGroupActionLater;
    this.timelineGroupActionMute = timelineGroupActionMute;
    this.timelineGroupActions = timelineGroupActions;
    this.timelineGroupAppname = timelineGroupAppname;
    this.timelineGroupCount = timelineGroupCount;
    this.timelineGroupExpand = timelineGroupExpand;
    this.timelineGroupHeader = timelineGroupHeader;
    this.timelineGroupIcon = timelineGroupIcon;
    this.timelineGroupItem = timelineGroupItem;
    this.timelineGroupText = timelineGroupText;
    this.timelineGroupTime = timelineGroupTime;
    this.timelineGroupTitle = timelineGroupTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTimelineGroupBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so the root gets no parent layout parameters and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTimelineGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, so it returns the card rather than parent. Attaching
    // then happens through addView, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.item_timeline_group, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTimelineGroupBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view; its id is reported in the exception below.
    int id;
    missingId: {
      // Lookups run in the same alphabetical order as the fields. For a layout lacking both
      // timeline_group_count and timeline_group_title, the exception names count, the earlier of
      // the two.
      id = R.id.timeline_group_action_block;
      TextView timelineGroupActionBlock = ViewBindings.findChildViewById(rootView, id);
      if (timelineGroupActionBlock == null) {
        break missingId;
      }

      id = R.id.timeline_group_action_deliver;
      TextView timelineGroupActionDeliver = ViewBindings.findChildViewById(rootView, id);
      if (timelineGroupActionDeliver == null) {
        break missingId;
      }

      id = R.id.timeline_group_action_later;
      TextView timelineGroupActionLater = ViewBindings.findChildViewById(rootView, id);
      if (timelineGroupActionLater == null) {
        break missingId;
      }

      id = R.id.timeline_group_action_mute;
      TextView timelineGroupActionMute = ViewBindings.findChildViewById(rootView, id);
      if (timelineGroupActionMute == null) {
        break missingId;
      }

      id = R.id.timeline_group_actions;
      LinearLayout timelineGroupActions = ViewBindings.findChildViewById(rootView, id);
      if (timelineGroupActions == null) {
        break missingId;
      }

      id = R.id.timeline_group_appname;
      TextView timelineGroupAppname = ViewBindings.findChildViewById(rootView, id);
      if (timelineGroupAppname == null) {
        break missingId;
      }

      id = R.id.timeline_group_count;
      TextView timelineGroupCount = ViewBindings.findChildViewById(rootView, id);
      if (timelineGroupCount == null) {
        break missingId;
      }

      id = R.id.timeline_group_expand;
      ImageButton timelineGroupExpand = ViewBindings.findChildViewById(rootView, id);
      if (timelineGroupExpand == null) {
        break missingId;
      }

      id = R.id.timeline_group_header;
      LinearLayout timelineGroupHeader = ViewBindings.findChildViewById(rootView, id);
      if (timelineGroupHeader == null) {
        break missingId;
      }

      id = R.id.timeline_group_icon;
      TextView timelineGroupIcon = ViewBindings.findChildViewById(rootView, id);
      if (timelineGroupIcon == null) {
        break missingId;
      }

      // The cast sits at the root's own alphabetical slot. A root that is not a MaterialCardView
      // therefore fails here only after the ten lookups above succeed, and an earlier missing id
      // is reported first.
      MaterialCardView timelineGroupItem = (MaterialCardView) rootView;

      id = R.id.timeline_group_text;
      TextView timelineGroupText = ViewBindings.findChildViewById(rootView, id);
      if (timelineGroupText == null) {
        break missingId;
      }

      id = R.id.timeline_group_time;
      TextView timelineGroupTime = ViewBindings.findChildViewById(rootView, id);
      if (timelineGroupTime == null) {
        break missingId;
      }

      id = R.id.timeline_group_title;
      TextView timelineGroupTitle = ViewBindings.findChildViewById(rootView, id);
      if (timelineGroupTitle == null) {
        break missingId;
      }

      // The root is passed twice, as rootView and again through timelineGroupItem, which already
      // holds the same cast card.
      return new ItemTimelineGroupBinding((MaterialCardView) rootView, timelineGroupActionBlock,
          timelineGroupActionDeliver, timelineGroupActionLater, timelineGroupActionMute,
          timelineGroupActions, timelineGroupAppname, timelineGroupCount, timelineGroupExpand,
          timelineGroupHeader, timelineGroupIcon, timelineGroupItem, timelineGroupText,
          timelineGroupTime, timelineGroupTitle);
    }
    // id holds the last id assigned before the break, which is the failing one; the cast at the
    // item slot never changes it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

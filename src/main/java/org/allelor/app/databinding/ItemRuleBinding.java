/*
 * Binds the item_rule layout, a MaterialCardView root holding four TextViews and a SwitchMaterial,
 * to typed public fields. inflate builds the tree from R.layout.item_rule and calls bind. bind
 * looks up each child by id and builds the binding only when all five are found; otherwise it
 * throws a NullPointerException naming the first missing id.
 */
package org.allelor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.switchmaterial.SwitchMaterial;

import org.allelor.app.R;

public final class ItemRuleBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Not a child: bind casts the root into this field, so it is the same card getRoot returns.
   */
  @NonNull
  public final MaterialCardView rulesCard;

  @NonNull
  public final TextView rulesCardComment;

  @NonNull
  public final TextView rulesCardDesc;

  @NonNull
  public final TextView rulesCardName;

  @NonNull
  public final TextView rulesCardPriority;

  @NonNull
  public final SwitchMaterial rulesCardSwitch;

  /**
   * Four TextView parameters in a row are assigned by position, so a swapped argument in bind
   * compiles but wires the wrong text view to a field.
   */
  private ItemRuleBinding(@NonNull MaterialCardView rootView, @NonNull MaterialCardView rulesCard,
      @NonNull TextView rulesCardComment, @NonNull TextView rulesCardDesc,
      @NonNull TextView rulesCardName, @NonNull TextView rulesCardPriority,
      @NonNull SwitchMaterial rulesCardSwitch) {
    this.rootView = rootView;
    this.rulesCard = rulesCard;
    this.rulesCardComment = rulesCardComment;
    this.rulesCardDesc = rulesCardDesc;
    this.rulesCardName = rulesCardName;
    this.rulesCardPriority = rulesCardPriority;
    this.rulesCardSwitch = rulesCardSwitch;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRuleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRuleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false the returned view is the card itself, not parent; parent only shapes
    // its layout parameters and must be non-null if attachToParent is true.
    View root = inflater.inflate(R.layout.item_rule, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRuleBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view; its id is reported in the exception below.
    int id;
    missingId: {
      MaterialCardView rulesCard = (MaterialCardView) rootView;

      id = R.id.rules_card_comment;
      TextView rulesCardComment = ViewBindings.findChildViewById(rootView, id);
      if (rulesCardComment == null) {
        break missingId;
      }

      id = R.id.rules_card_desc;
      TextView rulesCardDesc = ViewBindings.findChildViewById(rootView, id);
      if (rulesCardDesc == null) {
        break missingId;
      }

      id = R.id.rules_card_name;
      TextView rulesCardName = ViewBindings.findChildViewById(rootView, id);
      if (rulesCardName == null) {
        break missingId;
      }

      id = R.id.rules_card_priority;
      TextView rulesCardPriority = ViewBindings.findChildViewById(rootView, id);
      if (rulesCardPriority == null) {
        break missingId;
      }

      id = R.id.rules_card_switch;
      // The lookup result is cast to SwitchMaterial, so a view of another class under this id
      // throws ClassCastException instead of breaking out.
      SwitchMaterial rulesCardSwitch = ViewBindings.findChildViewById(rootView, id);
      if (rulesCardSwitch == null) {
        break missingId;
      }

      return new ItemRuleBinding((MaterialCardView) rootView, rulesCard, rulesCardComment,
          rulesCardDesc, rulesCardName, rulesCardPriority, rulesCardSwitch);
    }
    // For example, if only rules_card_priority is absent, id still holds that id here: the three
    // earlier lookups succeeded and the switch lookup was never reached.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

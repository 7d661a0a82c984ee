/*
 * Gives typed access to the views of the sheet_ai_feedback layout, whose root is a LinearLayout.
 * inflate builds the tree and passes its root to bind, which finds each required view or throws an
 * error naming the first id it could not find.
 */
package org.allelor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import org.allelor.app.R;

public final class SheetAiFeedbackBinding implements ViewBinding {
  /**
   * This is the same object as aiFeedbackSheet, and getRoot returns it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton aiFeedbackCancel;

  @NonNull
  public final TextView aiFeedbackHint;

  @NonNull
  public final MaterialButton aiFeedbackNormal;

  @NonNull
  public final LinearLayout aiFeedbackSheet;

  @NonNull
  public final MaterialButton aiFeedbackSpam;

  @NonNull
  public final TextView aiFeedbackTitle;

  /**
   * The constructor is private, so bind is the only source of instances. The three MaterialButton
   * parameters share a type, so their order must match the argument order in bind.
   */
  private SheetAiFeedbackBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton aiFeedbackCancel, @NonNull TextView aiFeedbackHint,
      @NonNull MaterialButton aiFeedbackNormal, @NonNull LinearLayout aiFeedbackSheet,
      @NonNull MaterialButton aiFeedbackSpam, @NonNull TextView aiFeedbackTitle) {
    this.rootView = rootView;
    this.aiFeedbackCancel = aiFeedbackCancel;
    this.aiFeedbackHint = aiFeedbackHint;
    this.aiFeedbackNormal = aiFeedbackNormal;
    this.aiFeedbackSheet = aiFeedbackSheet;
    this.aiFeedbackSpam = aiFeedbackSpam;
    this.aiFeedbackTitle = aiFeedbackTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetAiFeedbackBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetAiFeedbackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false keeps the returned view as the layout root while
    // parent supplies its layout params. A true attachToParent needs a non-null parent, since
    // addView is called on it.
    View root = inflater.inflate(R.layout.sheet_ai_feedback, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetAiFeedbackBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block, leaving its id for the error below.
    int id;
    // The first miss stops the search, so only the earliest absent id in this order is reported.
    missingId: {
      id = R.id.ai_feedback_cancel;
      MaterialButton aiFeedbackCancel = ViewBindings.findChildViewById(rootView, id);
      if (aiFeedbackCancel == null) {
        break missingId;
      }

      id = R.id.ai_feedback_hint;
      TextView aiFeedbackHint = ViewBindings.findChildViewById(rootView, id);
      if (aiFeedbackHint == null) {
        break missingId;
      }

      id = R.id.ai_feedback_normal;
      MaterialButton aiFeedbackNormal = ViewBindings.findChildViewById(rootView, id);
      if (aiFeedbackNormal == null) {
        break missingId;
      }

      // The root is cast between lookups instead of being searched for. A root that is not a
      // LinearLayout throws ClassCastException here, after the earlier lookups have already
      // passed.
      LinearLayout aiFeedbackSheet = (LinearLayout) rootView;

      id = R.id.ai_feedback_spam;
      MaterialButton aiFeedbackSpam = ViewBindings.findChildViewById(rootView, id);
      if (aiFeedbackSpam == null) {
        break missingId;
      }

      id = R.id.ai_feedback_title;
      TextView aiFeedbackTitle = ViewBindings.findChildViewById(rootView, id);
      if (aiFeedbackTitle == null) {
        break missingId;
      }

      return new SheetAiFeedbackBinding((LinearLayout) rootView, aiFeedbackCancel, aiFeedbackHint,
          aiFeedbackNormal, aiFeedbackSheet, aiFeedbackSpam, aiFeedbackTitle);
    }
    // For example, if ai_feedback_spam were absent, id would hold R.id.ai_feedback_spam, and that
    // id's resource name would end the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

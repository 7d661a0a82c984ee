/*
 * Holds typed references to the views of the priority notification layout, whose root is a
 * LinearLayout. inflate builds the layout and passes its root to bind. bind looks up each required
 * child id in turn and throws at the first missing one; otherwise it calls the private
 * constructor, so no child field of a returned binding is null. The two countdown fields use the
 * app's CountDownTextSwitcher type, so the layout must declare that class at those ids.
 */
package org.allelor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.allelor.app.R;
import org.allelor.app.ui.CountDownTextSwitcher;

public final class ActivityPriorityNotifyBinding implements ViewBinding {

    @NonNull

    private final LinearLayout rootView;

    @NonNull

    public final ImageView priorityAppIcon;

    @NonNull

    public final TextView priorityAppName;

    @NonNull

    public final TextView priorityBtnClose;

    @NonNull

    public final TextView priorityBtnOpen;

    @NonNull

    public final LinearLayout priorityCard;

    @NonNull

    public final ImageView priorityCardIcon;

    @NonNull

    public final TextView priorityCountdownLabel;

    /**
     * bind assigns whatever view has priority_minutes to this type, so a different class in the
     * layout throws ClassCastException.
     */
    @NonNull

    public final CountDownTextSwitcher priorityMinutes;

    /**
     * Same object as rootView, taken by casting the root rather than by id.
     */
    @NonNull

    public final LinearLayout priorityRoot;

    @NonNull

    public final CountDownTextSwitcher prioritySeconds;

    @NonNull

    public final TextView priorityText;

    @NonNull

    public final TextView priorityTime;

    @NonNull

    public final TextView priorityTitle;

    /**
     * Positional arguments. Several share TextView, ImageView or CountDownTextSwitcher, so a
     * swapped pair compiles yet binds the wrong views.
     */
    private ActivityPriorityNotifyBinding(@NonNull LinearLayout rootView,
           @NonNull ImageView priorityAppIcon,
           @NonNull TextView priorityAppName,
           @NonNull TextView priorityBtnClose,
           @NonNull TextView priorityBtnOpen,
           @NonNull LinearLayout priorityCard,
           @NonNull ImageView priorityCardIcon,
           @NonNull TextView priorityCountdownLabel,
           @NonNull CountDownTextSwitcher priorityMinutes,
           @NonNull LinearLayout priorityRoot,
           @NonNull CountDownTextSwitcher prioritySeconds,
           @NonNull TextView priorityText,
           @NonNull TextView priorityTime,
           @NonNull TextView priorityTitle) {
        this.rootView = rootView;
        this.priorityAppIcon = priorityAppIcon;
        this.priorityAppName = priorityAppName;
        this.priorityBtnClose = priorityBtnClose;
        this.priorityBtnOpen = priorityBtnOpen;
        this.priorityCard = priorityCard;
        this.priorityCardIcon = priorityCardIcon;
        this.priorityCountdownLabel = priorityCountdownLabel;
        this.priorityMinutes = priorityMinutes;
        this.priorityRoot = priorityRoot;
        this.prioritySeconds = prioritySeconds;
        this.priorityText = priorityText;
        this.priorityTime = priorityTime;
        this.priorityTitle = priorityTitle;
    }

    @Override

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityPriorityNotifyBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityPriorityNotifyBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated unattached so the root itself is returned. A non-null parent only lends layout
        // params until addView below.
        View root = inflater.inflate(R.layout.activity_priority_notify, parent, false);
        // Needs a non-null parent when true, because addView is called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityPriorityNotifyBinding bind(@NonNull View rootView) {

        // Keeps the id of the current lookup so the throw after the block can name the view that
        // was missing.
        int id;
        // Every failed lookup breaks to the single throw below; only a complete run reaches the
        // return.
        missingId: {
            id = R.id.priority_app_icon;
            ImageView priorityAppIcon = ViewBindings.findChildViewById(rootView, id);
            if (priorityAppIcon == null) {
                break missingId;
            }

            id = R.id.priority_app_name;
            TextView priorityAppName = ViewBindings.findChildViewById(rootView, id);
            if (priorityAppName == null) {
                break missingId;
            }

            id = R.id.priority_btn_close;
            TextView priorityBtnClose = ViewBindings.findChildViewById(rootView, id);
            if (priorityBtnClose == null) {
                break missingId;
            }

            id = R.id.priority_btn_open;
            TextView priorityBtnOpen = ViewBindings.findChildViewById(rootView, id);
            if (priorityBtnOpen == null) {
                break missingId;
            }

            id = R.id.priority_card;
            LinearLayout priorityCard = ViewBindings.findChildViewById(rootView, id);
            if (priorityCard == null) {
                break missingId;
            }

            id = R.id.priority_card_icon;
            ImageView priorityCardIcon = ViewBindings.findChildViewById(rootView, id);
            if (priorityCardIcon == null) {
                break missingId;
            }

            id = R.id.priority_countdown_label;
            TextView priorityCountdownLabel = ViewBindings.findChildViewById(rootView, id);
            if (priorityCountdownLabel == null) {
                break missingId;
            }

            id = R.id.priority_minutes;
            CountDownTextSwitcher priorityMinutes = ViewBindings.findChildViewById(rootView, id);
            if (priorityMinutes == null) {
                break missingId;
            }

            // The root is cast with no lookup, placed in field-name order. A root that is not a
            // LinearLayout throws ClassCastException here rather than the missing-view error.
            LinearLayout priorityRoot = (LinearLayout) rootView;

            id = R.id.priority_seconds;
            CountDownTextSwitcher prioritySeconds = ViewBindings.findChildViewById(rootView, id);
            if (prioritySeconds == null) {
                break missingId;
            }

            id = R.id.priority_text;
            TextView priorityText = ViewBindings.findChildViewById(rootView, id);
            if (priorityText == null) {
                break missingId;
            }

            id = R.id.priority_time;
            TextView priorityTime = ViewBindings.findChildViewById(rootView, id);
            if (priorityTime == null) {
                break missingId;
            }

            id = R.id.priority_title;
            TextView priorityTitle = ViewBindings.findChildViewById(rootView, id);
            if (priorityTitle == null) {
                break missingId;
            }

            // rootView is cast again, so rootView and priorityRoot hold the same LinearLayout.
            return new ActivityPriorityNotifyBinding((LinearLayout) rootView, priorityAppIcon,
                    priorityAppName, priorityBtnClose, priorityBtnOpen, priorityCard, priorityCardIcon,
                    priorityCountdownLabel, priorityMinutes, priorityRoot, prioritySeconds, priorityText,
                    priorityTime, priorityTitle);
        }
        // For example, if priority_seconds is absent, id still holds R.id.priority_seconds, and
        // its full resource name goes into the NullPointerException message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

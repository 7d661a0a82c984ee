/*
 * Holds typed references to the views of the notification detail layout so an activity can reach
 * them without repeated lookups. A caller gets an instance from inflate, which builds the layout
 * and hands its root to bind, or by calling bind directly on a view already inflated from this
 * layout. bind resolves each required child id in turn and stops at the first one it cannot find.
 * Only when every lookup succeeds does it call the private constructor, so no child field of a
 * returned binding is null. Every field is final and set once.
 */
package org.allelor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import org.allelor.app.R;

/**
 * Instances come only from bind, which either fills every field or throws, so code holding a
 * binding can use its fields without null checks.
 */
public final class ActivityNotificationDetailBinding implements ViewBinding {

    /**
     * The inflated layout root returned by getRoot. bind stores the same object here and in
     * detailRoot.
     */
    @NonNull

    private final FrameLayout rootView;

    @NonNull

    public final MaterialButton detailActionMore;

    @NonNull

    public final MaterialButton detailActionRestore;

    @NonNull

    public final MaterialButton detailActionRule;

    @NonNull

    public final LinearLayout detailActions;

    @NonNull

    public final MaterialCardView detailAi;

    @NonNull

    public final MaterialButton detailAiFeedbackNormal;

    @NonNull

    public final MaterialButton detailAiFeedbackSpam;

    @NonNull

    public final TextView detailAiFeedbackState;

    @NonNull

    public final TextView detailAiReason;

    @NonNull

    public final TextView detailAiScore;

    @NonNull

    public final TextView detailAiUnavailable;

    /**
     * Declared as TextView, so the view with this id in the layout must be a TextView or a
     * subclass. Otherwise the assignment in bind throws ClassCastException.
     */
    @NonNull

    public final TextView detailAppIcon;

    @NonNull

    public final TextView detailAppName;

    @NonNull

    public final ImageButton detailBack;

    @NonNull

    public final MaterialCardView detailCard;

    @NonNull

    public final MaterialButton detailCollapse;

    @NonNull

    public final TextView detailDecision;

    @NonNull

    public final TextView detailDismissNote;

    @NonNull

    public final LinearLayout detailError;

    @NonNull

    public final MaterialButton detailErrorRetry;

    @NonNull

    public final ScrollView detailList;

    @NonNull

    public final LinearLayout detailMissing;

    @NonNull

    public final MaterialButton detailMissingBack;

    @NonNull

    public final TextView detailPackage;

    @NonNull

    public final TextView detailReason;

    @NonNull

    public final LinearLayout detailRestoreNote;

    @NonNull

    public final TextView detailRestoreNoteText;

    /**
     * Same object as rootView. bind takes it by casting the root rather than by an id lookup.
     */
    @NonNull

    public final FrameLayout detailRoot;

    @NonNull

    public final MaterialCardView detailRuleInfo;

    @NonNull

    public final LinearLayout detailRuleInfoList;

    @NonNull

    public final LinearLayout detailTags;

    @NonNull

    public final TextView detailText;

    @NonNull

    public final TextView detailTime;

    @NonNull

    public final TextView detailTitle;

    /**
     * Private, so a binding exists only after bind's lookups have all succeeded. Arguments are
     * positional, and many share a type (TextView, MaterialButton, LinearLayout), so swapping two
     * of them still compiles but wires the wrong views to the fields.
     */
    private ActivityNotificationDetailBinding(@NonNull FrameLayout rootView,
           @NonNull MaterialButton detailActionMore,
           @NonNull MaterialButton detailActionRestore,
           @NonNull MaterialButton detailActionRule,
           @NonNull LinearLayout detailActions,
           @NonNull MaterialCardView detailAi,
           @NonNull MaterialButton detailAiFeedbackNormal,
           @NonNull MaterialButton detailAiFeedbackSpam,
           @NonNull TextView detailAiFeedbackState,
           @NonNull TextView detailAiReason,
           @NonNull TextView detailAiScore,
           @NonNull TextView detailAiUnavailable,
           @NonNull TextView detailAppIcon,
           @NonNull TextView detailAppName,
           @NonNull ImageButton detailBack,
           @NonNull MaterialCardView detailCard,
           @NonNull MaterialButton detailCollapse,
           @NonNull TextView detailDecision,
           @NonNull TextView detailDismissNote,
           @NonNull LinearLayout detailError,
           @NonNull MaterialButton detailErrorRetry,
           @NonNull ScrollView detailList,
           @NonNull LinearLayout detailMissing,
           @NonNull MaterialButton detailMissingBack,
           @NonNull TextView detailPackage,
           @NonNull TextView detailReason,
           @NonNull LinearLayout detailRestoreNote,
           @NonNull TextView detailRestoreNoteText,
           @NonNull FrameLayout detailRoot,
           @NonNull MaterialCardView detailRuleInfo,
           @NonNull LinearLayout detailRuleInfoList,
           @NonNull LinearLayout detailTags,
           @NonNull TextView detailText,
           @NonNull TextView detailTime,
           @NonNull TextView detailTitle) {
        this.rootView = rootView;
        this.detailActionMore = detailActionMore;
        this.detailActionRestore = detailActionRestore;
        this.detailActionRule = detailActionRule;
        this.detailActions = detailActions;
        this.detailAi = detailAi;
        this.detailAiFeedbackNormal = detailAiFeedbackNormal;
        this.detailAiFeedbackSpam = detailAiFeedbackSpam;
        this.detailAiFeedbackState = detailAiFeedbackState;
        this.detailAiReason = detailAiReason;
        this.detailAiScore = detailAiScore;
        this.detailAiUnavailable = detailAiUnavailable;
        this.detailAppIcon = detailAppIcon;
        this.detailAppName = detailAppName;
        this.detailBack = detailBack;
        this.detailCard = detailCard;
        this.detailCollapse = detailCollapse;
        this.detailDecision = detailDecision;
        this.detailDismissNote = detailDismissNote;
        this.detailError = detailError;
        this.detailErrorRetry = detailErrorRetry;
        this.detailList = detailList;
        this.detailMissing = detailMissing;
        this.detailMissingBack = detailMissingBack;
        this.detailPackage = detailPackage;
        this.detailReason = detailReason;
        this.detailRestoreNote = detailRestoreNote;
        this.detailRestoreNoteText = detailRestoreNoteText;
        this.detailRoot = detailRoot;
        this.detailRuleInfo = detailRuleInfo;
        this.detailRuleInfoList = detailRuleInfoList;
        this.detailTags = detailTags;
        this.detailText = detailText;
        this.detailTime = detailTime;
        this.detailTitle = detailTitle;
    }

    /**
     * Narrows the ViewBinding return type to FrameLayout, the class bind casts the root to.
     */
    @Override

    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityNotificationDetailBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the root gets no layout params from a container and is not
        // attached to anything.
        return inflate(inflater, null, false);
    }

    /**
     * Inflates activity_notification_detail and returns its binding. parent may be null only when
     * attachToParent is false.
     */
    @NonNull
    public static ActivityNotificationDetailBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false here, so the inflater returns the layout root itself rather
        // than the parent. A non-null parent still supplies the root's layout params, and
        // attaching is done separately below.
        View root = inflater.inflate(R.layout.activity_notification_detail, parent, false);
        if (attachToParent) {
            // attachToParent true needs a non-null parent, because addView is called on it
            // directly.
            parent.addView(root);
        }
        // Both inflate paths end in bind, so a layout lacking any required id fails here with the
        // same exception.
        return bind(root);
    }

    /**
     * Accepts any view inflated from this layout, including one built elsewhere. It returns a
     * fully populated binding or throws at the first missing id.
     */
    @NonNull
    public static ActivityNotificationDetailBinding bind(@NonNull View rootView) {

        // Holds the id of the lookup in progress. When the block is left by break, it still names
        // the view that was not found, and the code after the block reports it.
        int id;
        // Labeled block used as a single failure exit: each null lookup breaks out to the throw
        // below instead of repeating it, and only a complete run reaches the return.
        missingId: {
            // Lookups run in field-name order, which only decides which id is reported when
            // several are missing. For example, if both detail_back and detail_title are absent,
            // detail_back is checked first, so the error names detail_back.
            id = R.id.detail_action_more;
            // findChildViewById returns null when no view under rootView has this id. Its generic
            // result is cast to the declared type, so a view of another class throws
            // ClassCastException instead of breaking out.
            MaterialButton detailActionMore = ViewBindings.findChildViewById(rootView, id);
            if (detailActionMore == null) {
                break missingId;
            }

            id = R.id.detail_action_restore;
            MaterialButton detailActionRestore = ViewBindings.findChildViewById(rootView, id);
            if (detailActionRestore == null) {
                break missingId;
            }

            id = R.id.detail_action_rule;
            MaterialButton detailActionRule = ViewBindings.findChildViewById(rootView, id);
            if (detailActionRule == null) {
                break missingId;
            }

            id = R.id.detail_actions;
            LinearLayout detailActions = ViewBindings.findChildViewById(rootView, id);
            if (detailActions == null) {
                break missingId;
            }

            id = R.id.detail_ai;
            MaterialCardView detailAi = ViewBindings.findChildViewById(rootView, id);
            if (detailAi == null) {
                break missingId;
            }

            id = R.id.detail_ai_feedback_normal;
            MaterialButton detailAiFeedbackNormal = ViewBindings.findChildViewById(rootView, id);
            if (detailAiFeedbackNormal == null) {
                break missingId;
            }

            id = R.id.detail_ai_feedback_spam;
            MaterialButton detailAiFeedbackSpam = ViewBindings.findChildViewById(rootView, id);
            if (detailAiFeedbackSpam == null) {
                break missingId;
            }

            id = R.id.detail_ai_feedback_state;
            TextView detailAiFeedbackState = ViewBindings.findChildViewById(rootView, id);
            if (detailAiFeedbackState == null) {
                break missingId;
            }

            id = R.id.detail_ai_reason;
            TextView detailAiReason = ViewBindings.findChildViewById(rootView, id);
            if (detailAiReason == null) {
                break missingId;
            }

            id = R.id.detail_ai_score;
            TextView detailAiScore = ViewBindings.findChildViewById(rootView, id);
            if (detailAiScore == null) {
                break missingId;
            }

            id = R.id.detail_ai_unavailable;
            TextView detailAiUnavailable = ViewBindings.findChildViewById(rootView, id);
            if (detailAiUnavailable == null) {
                break missingId;
            }

            id = R.id.detail_app_icon;
            TextView detailAppIcon = ViewBindings.findChildViewById(rootView, id);
            if (detailAppIcon == null) {
                break missingId;
            }

            id = R.id.detail_app_name;
            TextView detailAppName = ViewBindings.findChildViewById(rootView, id);
            if (detailAppName == null) {
                break missingId;
            }

            id = R.id.detail_back;
            ImageButton detailBack = ViewBindings.findChildViewById(rootView, id);
            if (detailBack == null) {
                break missingId;
            }

            id = R.id.detail_card;
            MaterialCardView detailCard = ViewBindings.findChildViewById(rootView, id);
            if (detailCard == null) {
                break missingId;
            }

            id = R.id.detail_collapse;
            MaterialButton detailCollapse = ViewBindings.findChildViewById(rootView, id);
            if (detailCollapse == null) {
                break missingId;
            }

            id = R.id.detail_decision;
            TextView detailDecision = ViewBindings.findChildViewById(rootView, id);
            if (detailDecision == null) {
                break missingId;
            }

            id = R.id.detail_dismiss_note;
            TextView detailDismissNote = ViewBindings.findChildViewById(rootView, id);
            if (detailDismissNote == null) {
                break missingId;
            }

            id = R.id.detail_error;
            LinearLayout detailError = ViewBindings.findChildViewById(rootView, id);
            if (detailError == null) {
                break missingId;
            }

            id = R.id.detail_error_retry;
            MaterialButton detailErrorRetry = ViewBindings.findChildViewById(rootView, id);
            if (detailErrorRetry == null) {
                break missingId;
            }

            id = R.id.detail_list;
            ScrollView detailList = ViewBindings.findChildViewById(rootView, id);
            if (detailList == null) {
                break missingId;
            }

            id = R.id.detail_missing;
            LinearLayout detailMissing = ViewBindings.findChildViewById(rootView, id);
            if (detailMissing == null) {
                break missingId;
            }

            id = R.id.detail_missing_back;
            MaterialButton detailMissingBack = ViewBindings.findChildViewById(rootView, id);
            if (detailMissingBack == null) {
                break missingId;
            }

            id = R.id.detail_package;
            TextView detailPackage = ViewBindings.findChildViewById(rootView, id);
            if (detailPackage == null) {
                break missingId;
            }

            id = R.id.detail_reason;
            TextView detailReason = ViewBindings.findChildViewById(rootView, id);
            if (detailReason == null) {
                break missingId;
            }

            id = R.id.detail_restore_note;
            LinearLayout detailRestoreNote = ViewBindings.findChildViewById(rootView, id);
            if (detailRestoreNote == null) {
                break missingId;
            }

            id = R.id.detail_restore_note_text;
            TextView detailRestoreNoteText = ViewBindings.findChildViewById(rootView, id);
            if (detailRestoreNoteText == null) {
                break missingId;
            }

            // The root becomes detailRoot by a direct cast with no id lookup, so this step cannot
            // break out. A root that is not a FrameLayout throws ClassCastException here, not the
            // missing-view error. id still holds the previous id but is reassigned before the next
            // check.
            FrameLayout detailRoot = (FrameLayout) rootView;

            id = R.id.detail_rule_info;
            MaterialCardView detailRuleInfo = ViewBindings.findChildViewById(rootView, id);
            if (detailRuleInfo == null) {
                break missingId;
            }

            id = R.id.detail_rule_info_list;
            LinearLayout detailRuleInfoList = ViewBindings.findChildViewById(rootView, id);
            if (detailRuleInfoList == null) {
                break missingId;
            }

            id = R.id.detail_tags;
            LinearLayout detailTags = ViewBindings.findChildViewById(rootView, id);
            if (detailTags == null) {
                break missingId;
            }

            id = R.id.detail_text;
            TextView detailText = ViewBindings.findChildViewById(rootView, id);
            if (detailText == null) {
                break missingId;
            }

            id = R.id.detail_time;
            TextView detailTime = ViewBindings.findChildViewById(rootView, id);
            if (detailTime == null) {
                break missingId;
            }

            id = R.id.detail_title;
            TextView detailTitle = ViewBindings.findChildViewById(rootView, id);
            if (detailTitle == null) {
                break missingId;
            }

            // Reached only when every lookup returned a view. The root is cast again for rootView,
            // so rootView and detailRoot refer to the same FrameLayout.
            return new ActivityNotificationDetailBinding((FrameLayout) rootView, detailActionMore,
                    detailActionRestore, detailActionRule, detailActions, detailAi,
                    detailAiFeedbackNormal, detailAiFeedbackSpam, detailAiFeedbackState,
                    detailAiReason, detailAiScore, detailAiUnavailable, detailAppIcon, detailAppName,
                    detailBack, detailCard, detailCollapse, detailDecision, detailDismissNote,
                    detailError, detailErrorRetry, detailList, detailMissing, detailMissingBack,
                    detailPackage, detailReason, detailRestoreNote, detailRestoreNoteText, detailRoot,
                    detailRuleInfo, detailRuleInfoList, detailTags, detailText, detailTime,
                    detailTitle);
        }
        // getResourceName turns the leftover id from the failed step into its full name in
        // package:type/entry form, so the message points at the missing view in the layout.
        String missingId = rootView.getResources().getResourceName(id);
        // Throwing here means no partly filled binding ever escapes. Callers get an exception
        // instead of null fields.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

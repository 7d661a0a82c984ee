/*
 * Holds typed references to the views of the page_ai layout, so callers can reach its switches,
 * slider, toggle group, buttons and text views without doing their own id lookups. Both inflate
 * methods end in bind, and a caller can also pass an already inflated view straight to bind. bind
 * resolves seventeen children by id in a fixed order and throws on the first one it cannot find,
 * so an instance exists only when every lookup succeeded and the root is a LinearLayout. Its
 * fields are final and are set once in the private constructor.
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
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.slider.Slider;
import com.google.android.material.switchmaterial.SwitchMaterial;

import org.allelor.app.R;

/**
 * The constructor is private, so the static inflate and bind methods are the only way to get an
 * instance.
 */
public final class PageAiBinding implements ViewBinding {
    /**
     * bind casts the given view to LinearLayout, so a root of any other type fails with a
     * ClassCastException instead of producing a binding.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageButton aiBack;

    @NonNull
    public final MaterialButton aiClearFeedback;

    @NonNull
    public final SwitchMaterial aiExcludeChat;

    @NonNull
    public final SwitchMaterial aiExcludeMedia;

    @NonNull
    public final TextView aiFeedbackCount;

    @NonNull
    public final TextView aiLongPressHint;

    @NonNull
    public final TextView aiModelVersion;

    /**
     * This is the same object as rootView, because bind gets it by casting the root rather than by
     * looking up an id.
     */
    @NonNull
    public final LinearLayout aiPage;

    @NonNull
    public final TextView aiStatus;

    @NonNull
    public final MaterialButtonToggleGroup aiStrengthGroup;

    @NonNull
    public final MaterialButton aiStrengthLenient;

    @NonNull
    public final MaterialButton aiStrengthStandard;

    @NonNull
    public final MaterialButton aiStrengthStrict;

    @NonNull
    public final TextView aiStrengthTable;

    @NonNull
    public final TextView aiStrengthValue;

    @NonNull
    public final SwitchMaterial aiSwitch;

    @NonNull
    public final Slider aiThreshold;

    @NonNull
    public final TextView aiThresholdValue;

    /**
     * Only bind calls this, and only after every lookup has returned non-null, which is what makes
     * the NonNull marks on the fields hold. It copies references and checks nothing itself.
     */
    private PageAiBinding(
            @NonNull LinearLayout rootView,
            @NonNull ImageButton aiBack,
            @NonNull MaterialButton aiClearFeedback,
            @NonNull SwitchMaterial aiExcludeChat,
            @NonNull SwitchMaterial aiExcludeMedia,
            @NonNull TextView aiFeedbackCount,
            @NonNull TextView aiLongPressHint,
            @NonNull TextView aiModelVersion,
            @NonNull LinearLayout aiPage,
            @NonNull TextView aiStatus,
            @NonNull MaterialButtonToggleGroup aiStrengthGroup,
            @NonNull MaterialButton aiStrengthLenient,
            @NonNull MaterialButton aiStrengthStandard,
            @NonNull MaterialButton aiStrengthStrict,
            @NonNull TextView aiStrengthTable,
            @NonNull TextView aiStrengthValue,
            @NonNull SwitchMaterial aiSwitch,
            @NonNull Slider aiThreshold,
            @NonNull TextView aiThresholdValue) {
        this.rootView = rootView;
        this.aiBack = aiBack;
        this.aiClearFeedback = aiClearFeedback;
        this.aiExcludeChat = aiExcludeChat;
        this.aiExcludeMedia = aiExcludeMedia;
        this.aiFeedbackCount = aiFeedbackCount;
        this.aiLongPressHint = aiLongPressHint;
        this.aiModelVersion = aiModelVersion;
        this.aiPage = aiPage;
        this.aiStatus = aiStatus;
        this.aiStrengthGroup = aiStrengthGroup;
        this.aiStrengthLenient = aiStrengthLenient;
        this.aiStrengthStandard = aiStrengthStandard;
        this.aiStrengthStrict = aiStrengthStrict;
        this.aiStrengthTable = aiStrengthTable;
        this.aiStrengthValue = aiStrengthValue;
        this.aiSwitch = aiSwitch;
        this.aiThreshold = aiThreshold;
        this.aiThresholdValue = aiThresholdValue;
    }

    /**
     * Returns the LinearLayout that was passed to bind, a narrower type than the View the
     * interface declares.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * With no parent, the root gets no layout parameters from a container, and the caller must add
     * it to a view tree itself.
     */
    @NonNull
    public static PageAiBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * A caller that passes attachToParent as true must also pass a non-null parent, because parent
     * is dereferenced at the addView call.
     */
    @NonNull
    public static PageAiBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater is always told not to attach. The parent is still passed so the root's
        // layout parameters suit that container, and attaching is done separately below.
        View root = inflater.inflate(R.layout.page_ai, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Each id is stored before its lookup, so when a lookup returns null the break leaves id
     * holding exactly the id that failed. For example, if ai_status is absent, the seven earlier
     * lookups succeed, id equals R.id.ai_status at the break, and the exception names that
     * resource.
     */
    @NonNull
    public static PageAiBinding bind(@NonNull View rootView) {
        int id;
        // The labeled block works as a forward jump: any break skips the return and lands on the
        // error path below it.
        missingId:
        {
            id = R.id.ai_back;
            ImageButton aiBack = ViewBindings.findChildViewById(rootView, id);
            if (aiBack == null) {
                break missingId;
            }

            id = R.id.ai_clear_feedback;
            MaterialButton aiClearFeedback = ViewBindings.findChildViewById(rootView, id);
            if (aiClearFeedback == null) {
                break missingId;
            }

            id = R.id.ai_exclude_chat;
            SwitchMaterial aiExcludeChat = ViewBindings.findChildViewById(rootView, id);
            if (aiExcludeChat == null) {
                break missingId;
            }

            id = R.id.ai_exclude_media;
            SwitchMaterial aiExcludeMedia = ViewBindings.findChildViewById(rootView, id);
            if (aiExcludeMedia == null) {
                break missingId;
            }

            id = R.id.ai_feedback_count;
            TextView aiFeedbackCount = ViewBindings.findChildViewById(rootView, id);
            if (aiFeedbackCount == null) {
                break missingId;
            }

            id = R.id.ai_long_press_hint;
            TextView aiLongPressHint = ViewBindings.findChildViewById(rootView, id);
            if (aiLongPressHint == null) {
                break missingId;
            }

            id = R.id.ai_model_version;
            TextView aiModelVersion = ViewBindings.findChildViewById(rootView, id);
            if (aiModelVersion == null) {
                break missingId;
            }

            // The page view is the root itself, so it is taken by cast, not by lookup, and id is
            // left unchanged. A root that is not a LinearLayout throws here, after the seven
            // lookups above have passed.
            LinearLayout aiPage = (LinearLayout) rootView;

            id = R.id.ai_status;
            TextView aiStatus = ViewBindings.findChildViewById(rootView, id);
            if (aiStatus == null) {
                break missingId;
            }

            id = R.id.ai_strength_group;
            MaterialButtonToggleGroup aiStrengthGroup = ViewBindings.findChildViewById(rootView, id);
            if (aiStrengthGroup == null) {
                break missingId;
            }

            id = R.id.ai_strength_lenient;
            MaterialButton aiStrengthLenient = ViewBindings.findChildViewById(rootView, id);
            if (aiStrengthLenient == null) {
                break missingId;
            }

            id = R.id.ai_strength_standard;
            MaterialButton aiStrengthStandard = ViewBindings.findChildViewById(rootView, id);
            if (aiStrengthStandard == null) {
                break missingId;
            }

            id = R.id.ai_strength_strict;
            MaterialButton aiStrengthStrict = ViewBindings.findChildViewById(rootView, id);
            if (aiStrengthStrict == null) {
                break missingId;
            }

            id = R.id.ai_strength_table;
            TextView aiStrengthTable = ViewBindings.findChildViewById(rootView, id);
            if (aiStrengthTable == null) {
                break missingId;
            }

            id = R.id.ai_strength_value;
            TextView aiStrengthValue = ViewBindings.findChildViewById(rootView, id);
            if (aiStrengthValue == null) {
                break missingId;
            }

            id = R.id.ai_switch;
            SwitchMaterial aiSwitch = ViewBindings.findChildViewById(rootView, id);
            if (aiSwitch == null) {
                break missingId;
            }

            id = R.id.ai_threshold;
            Slider aiThreshold = ViewBindings.findChildViewById(rootView, id);
            if (aiThreshold == null) {
                break missingId;
            }

            id = R.id.ai_threshold_value;
            TextView aiThresholdValue = ViewBindings.findChildViewById(rootView, id);
            if (aiThresholdValue == null) {
                break missingId;
            }

            return new PageAiBinding((LinearLayout) rootView, aiBack, aiClearFeedback, aiExcludeChat,
                    aiExcludeMedia, aiFeedbackCount, aiLongPressHint, aiModelVersion, aiPage, aiStatus,
                    aiStrengthGroup, aiStrengthLenient, aiStrengthStandard, aiStrengthStrict,
                    aiStrengthTable, aiStrengthValue, aiSwitch, aiThreshold, aiThresholdValue);
        }
        // Only a break reaches this line. getResourceName turns the int id into its
        // package:type/name form, so the message names the absent view instead of giving a bare
        // number.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

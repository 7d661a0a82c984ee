/*
 * Gives typed access to the eleven views of the page_conversation_whitelist layout, including an
 * edit field, two switches, two buttons and several text views. inflate builds the view tree and
 * hands it to bind. bind can also be called alone on a tree that was inflated elsewhere. bind
 * looks up ten children by id, takes the page view from the root itself, and either returns a
 * fully populated binding or throws naming the first id it did not find.
 */
package org.allelor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

import org.allelor.app.R;

/**
 * The private constructor leaves the static factories below as the only way to create an instance.
 */
public final class PageConversationWhitelistBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageButton conversationBack;

    @NonNull
    public final TextView conversationFallbackHint;

    @NonNull
    public final SwitchMaterial conversationFallbackSwitch;

    @NonNull
    public final TextView conversationFallbackTradeoff;

    /**
     * This holds the same reference as rootView, since bind assigns the cast root to both.
     */
    @NonNull
    public final LinearLayout conversationPage;

    @NonNull
    public final TextView conversationWhitelistError;

    @NonNull
    public final EditText conversationWhitelistInput;

    @NonNull
    public final MaterialButton conversationWhitelistReset;

    @NonNull
    public final MaterialButton conversationWhitelistSave;

    @NonNull
    public final TextView conversationWhitelistStatus;

    @NonNull
    public final SwitchMaterial conversationWhitelistSwitch;

    /**
     * Reached only from bind once all ten lookups are non-null. It stores references without
     * checking them.
     */
    private PageConversationWhitelistBinding(
            @NonNull LinearLayout rootView,
            @NonNull ImageButton conversationBack,
            @NonNull TextView conversationFallbackHint,
            @NonNull SwitchMaterial conversationFallbackSwitch,
            @NonNull TextView conversationFallbackTradeoff,
            @NonNull LinearLayout conversationPage,
            @NonNull TextView conversationWhitelistError,
            @NonNull EditText conversationWhitelistInput,
            @NonNull MaterialButton conversationWhitelistReset,
            @NonNull MaterialButton conversationWhitelistSave,
            @NonNull TextView conversationWhitelistStatus,
            @NonNull SwitchMaterial conversationWhitelistSwitch) {
        this.rootView = rootView;
        this.conversationBack = conversationBack;
        this.conversationFallbackHint = conversationFallbackHint;
        this.conversationFallbackSwitch = conversationFallbackSwitch;
        this.conversationFallbackTradeoff = conversationFallbackTradeoff;
        this.conversationPage = conversationPage;
        this.conversationWhitelistError = conversationWhitelistError;
        this.conversationWhitelistInput = conversationWhitelistInput;
        this.conversationWhitelistReset = conversationWhitelistReset;
        this.conversationWhitelistSave = conversationWhitelistSave;
        this.conversationWhitelistStatus = conversationWhitelistStatus;
        this.conversationWhitelistSwitch = conversationWhitelistSwitch;
    }

    /**
     * Returns the root as a LinearLayout, which narrows the View return type that ViewBinding
     * declares.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static PageConversationWhitelistBinding inflate(@NonNull LayoutInflater inflater) {
        // Uses no parent and no attaching, so the caller is responsible for placing the returned
        // root in a view tree.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static PageConversationWhitelistBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false keeps the inflater from attaching, while the parent still shapes the
        // root's layout parameters. Attaching happens only through the explicit addView that
        // follows.
        View root = inflater.inflate(R.layout.page_conversation_whitelist, parent, false);
        if (attachToParent) {
            // If attachToParent is true, parent must not be null, or this call throws.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Lookups run in a fixed order and stop at the first null. For example, if
     * conversation_whitelist_input is missing, the five lookups before it succeed, id equals
     * R.id.conversation_whitelist_input when the break runs, and the message names that resource.
     */
    @NonNull
    public static PageConversationWhitelistBinding bind(@NonNull View rootView) {
        int id;
        // A break leaves this block early and skips the return, so falling through to the return
        // only happens when every lookup succeeded.
        missingId: {
            id = R.id.conversation_back;
            ImageButton conversationBack = ViewBindings.findChildViewById(rootView, id);
            if (conversationBack == null) {
                break missingId;
            }

            id = R.id.conversation_fallback_hint;
            TextView conversationFallbackHint = ViewBindings.findChildViewById(rootView, id);
            if (conversationFallbackHint == null) {
                break missingId;
            }

            id = R.id.conversation_fallback_switch;
            SwitchMaterial conversationFallbackSwitch = ViewBindings.findChildViewById(rootView, id);
            if (conversationFallbackSwitch == null) {
                break missingId;
            }

            id = R.id.conversation_fallback_tradeoff;
            TextView conversationFallbackTradeoff = ViewBindings.findChildViewById(rootView, id);
            if (conversationFallbackTradeoff == null) {
                break missingId;
            }

            // The root itself is the page, so it is cast instead of looked up and id keeps its
            // last value. A root that is not a LinearLayout throws ClassCastException here, after
            // four lookups have already passed.
            LinearLayout conversationPage = (LinearLayout) rootView;

            id = R.id.conversation_whitelist_error;
            TextView conversationWhitelistError = ViewBindings.findChildViewById(rootView, id);
            if (conversationWhitelistError == null) {
                break missingId;
            }

            id = R.id.conversation_whitelist_input;
            EditText conversationWhitelistInput = ViewBindings.findChildViewById(rootView, id);
            if (conversationWhitelistInput == null) {
                break missingId;
            }

            id = R.id.conversation_whitelist_reset;
            MaterialButton conversationWhitelistReset = ViewBindings.findChildViewById(rootView, id);
            if (conversationWhitelistReset == null) {
                break missingId;
            }

            id = R.id.conversation_whitelist_save;
            MaterialButton conversationWhitelistSave = ViewBindings.findChildViewById(rootView, id);
            if (conversationWhitelistSave == null) {
                break missingId;
            }

            id = R.id.conversation_whitelist_status;
            TextView conversationWhitelistStatus = ViewBindings.findChildViewById(rootView, id);
            if (conversationWhitelistStatus == null) {
                break missingId;
            }

            id = R.id.conversation_whitelist_switch;
            SwitchMaterial conversationWhitelistSwitch = ViewBindings.findChildViewById(rootView, id);
            if (conversationWhitelistSwitch == null) {
                break missingId;
            }

            return new PageConversationWhitelistBinding((LinearLayout) rootView, conversationBack,
                    conversationFallbackHint, conversationFallbackSwitch, conversationFallbackTradeoff,
                    conversationPage, conversationWhitelistError, conversationWhitelistInput,
                    conversationWhitelistReset, conversationWhitelistSave, conversationWhitelistStatus,
                    conversationWhitelistSwitch);
        }
        // Only reached by a break. It resolves the failed id to its full resource name for the
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

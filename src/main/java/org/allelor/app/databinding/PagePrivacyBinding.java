/*
 * Binds the page_privacy layout: a back button and a text view found by id, plus the root
 * LinearLayout exposed as the page. Instances come only from the inflate methods or bind, and bind
 * throws naming the first missing id.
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

import org.allelor.app.R;

/** {@code page_privacy.xml} */
public final class PagePrivacyBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageButton privacyBack;

    /**
     * The same reference as rootView, since bind casts the root for both.
     */
    @NonNull
    public final LinearLayout privacyPage;

    @NonNull
    public final TextView privacyText;

    private PagePrivacyBinding(
            @NonNull LinearLayout rootView,
            @NonNull ImageButton privacyBack,
            @NonNull LinearLayout privacyPage,
            @NonNull TextView privacyText) {
        this.rootView = rootView;
        this.privacyBack = privacyBack;
        this.privacyPage = privacyPage;
        this.privacyText = privacyText;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static PagePrivacyBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static PagePrivacyBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is used only for layout parameters here. Attaching is a separate step, and it
        // needs a non-null parent.
        View root = inflater.inflate(R.layout.page_privacy, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * If privacy_text is missing, id holds R.id.privacy_text when the break runs, so the exception
     * names that view and not the earlier back button.
     */
    @NonNull
    public static PagePrivacyBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.privacy_back;
            ImageButton privacyBack = ViewBindings.findChildViewById(rootView, id);
            if (privacyBack == null) {
                break missingId;
            }

            // This cast sits between the two lookups, so a non-LinearLayout root fails here only
            // after privacy_back was found.
            LinearLayout privacyPage = (LinearLayout) rootView;

            id = R.id.privacy_text;
            TextView privacyText = ViewBindings.findChildViewById(rootView, id);
            if (privacyText == null) {
                break missingId;
            }

            return new PagePrivacyBinding((LinearLayout) rootView, privacyBack, privacyPage,
                    privacyText);
        }
        // Reached only by a break, with id naming the view that was not found.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

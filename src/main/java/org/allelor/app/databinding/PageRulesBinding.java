/*
 * Binds the fifteen views of the page_rules layout: a header, a filter row of four text views, a
 * RecyclerView, and separate empty, error and loading containers with their buttons. inflate
 * produces the view tree and passes it to bind. bind can also take a tree inflated elsewhere. bind
 * looks up fourteen children by id in a fixed order, takes the page from the root itself, and
 * throws a NullPointerException naming the first id that is not found.
 */
package org.allelor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import org.allelor.app.R;

/**
 * With only a private constructor, instances come from the static inflate and bind methods alone.
 */
public final class PageRulesBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final LinearLayout rulesEmpty;

    @NonNull
    public final MaterialButton rulesEmptyNew;

    @NonNull
    public final LinearLayout rulesError;

    @NonNull
    public final MaterialButton rulesErrorRetry;

    @NonNull
    public final TextView rulesFilterAll;

    @NonNull
    public final TextView rulesFilterCustom;

    @NonNull
    public final TextView rulesFilterDisabled;

    @NonNull
    public final TextView rulesFilterEmpty;

    @NonNull
    public final LinearLayout rulesFilterRow;

    @NonNull
    public final LinearLayout rulesHeader;

    @NonNull
    public final TextView rulesHeaderTitle;

    @NonNull
    public final RecyclerView rulesList;

    @NonNull
    public final LinearLayout rulesLoading;

    @NonNull
    public final MaterialButton rulesNewBtn;

    /**
     * Holds the same object as rootView, because bind casts the root to fill both.
     */
    @NonNull
    public final LinearLayout rulesPage;

    /**
     * Called only from bind, after all fourteen lookups have returned non-null. Nothing is checked
     * here.
     */
    private PageRulesBinding(
            @NonNull LinearLayout rootView,
            @NonNull LinearLayout rulesEmpty,
            @NonNull MaterialButton rulesEmptyNew,
            @NonNull LinearLayout rulesError,
            @NonNull MaterialButton rulesErrorRetry,
            @NonNull TextView rulesFilterAll,
            @NonNull TextView rulesFilterCustom,
            @NonNull TextView rulesFilterDisabled,
            @NonNull TextView rulesFilterEmpty,
            @NonNull LinearLayout rulesFilterRow,
            @NonNull LinearLayout rulesHeader,
            @NonNull TextView rulesHeaderTitle,
            @NonNull RecyclerView rulesList,
            @NonNull LinearLayout rulesLoading,
            @NonNull MaterialButton rulesNewBtn,
            @NonNull LinearLayout rulesPage) {
        this.rootView = rootView;
        this.rulesEmpty = rulesEmpty;
        this.rulesEmptyNew = rulesEmptyNew;
        this.rulesError = rulesError;
        this.rulesErrorRetry = rulesErrorRetry;
        this.rulesFilterAll = rulesFilterAll;
        this.rulesFilterCustom = rulesFilterCustom;
        this.rulesFilterDisabled = rulesFilterDisabled;
        this.rulesFilterEmpty = rulesFilterEmpty;
        this.rulesFilterRow = rulesFilterRow;
        this.rulesHeader = rulesHeader;
        this.rulesHeaderTitle = rulesHeaderTitle;
        this.rulesList = rulesList;
        this.rulesLoading = rulesLoading;
        this.rulesNewBtn = rulesNewBtn;
        this.rulesPage = rulesPage;
    }

    /**
     * Narrows the View return type of the interface to the LinearLayout that bind received.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static PageRulesBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the root gets no layout parameters from a container and is
        // left for the caller to attach.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static PageRulesBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater is never asked to attach. A given parent only informs the root's layout
        // parameters, and attaching is the explicit step below.
        View root = inflater.inflate(R.layout.page_rules, parent, false);
        if (attachToParent) {
            // A true attachToParent with a null parent throws at this call.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Each lookup first records its id, so the error path always knows which one failed. For
     * example, if rules_loading is absent, the twelve lookups before it succeed, id equals
     * R.id.rules_loading at the break, and the message names that resource.
     */
    @NonNull
    public static PageRulesBinding bind(@NonNull View rootView) {
        int id;
        // Any break jumps past the return to the error lines after the block, so returning a
        // binding requires every lookup to succeed.
        missingId: {
            id = R.id.rules_empty;
            LinearLayout rulesEmpty = ViewBindings.findChildViewById(rootView, id);
            if (rulesEmpty == null) {
                break missingId;
            }

            id = R.id.rules_empty_new;
            MaterialButton rulesEmptyNew = ViewBindings.findChildViewById(rootView, id);
            if (rulesEmptyNew == null) {
                break missingId;
            }

            id = R.id.rules_error;
            LinearLayout rulesError = ViewBindings.findChildViewById(rootView, id);
            if (rulesError == null) {
                break missingId;
            }

            id = R.id.rules_error_retry;
            MaterialButton rulesErrorRetry = ViewBindings.findChildViewById(rootView, id);
            if (rulesErrorRetry == null) {
                break missingId;
            }

            id = R.id.rules_filter_all;
            TextView rulesFilterAll = ViewBindings.findChildViewById(rootView, id);
            if (rulesFilterAll == null) {
                break missingId;
            }

            id = R.id.rules_filter_custom;
            TextView rulesFilterCustom = ViewBindings.findChildViewById(rootView, id);
            if (rulesFilterCustom == null) {
                break missingId;
            }

            id = R.id.rules_filter_disabled;
            TextView rulesFilterDisabled = ViewBindings.findChildViewById(rootView, id);
            if (rulesFilterDisabled == null) {
                break missingId;
            }

            id = R.id.rules_filter_empty;
            TextView rulesFilterEmpty = ViewBindings.findChildViewById(rootView, id);
            if (rulesFilterEmpty == null) {
                break missingId;
            }

            id = R.id.rules_filter_row;
            LinearLayout rulesFilterRow = ViewBindings.findChildViewById(rootView, id);
            if (rulesFilterRow == null) {
                break missingId;
            }

            id = R.id.rules_header;
            LinearLayout rulesHeader = ViewBindings.findChildViewById(rootView, id);
            if (rulesHeader == null) {
                break missingId;
            }

            id = R.id.rules_header_title;
            TextView rulesHeaderTitle = ViewBindings.findChildViewById(rootView, id);
            if (rulesHeaderTitle == null) {
                break missingId;
            }

            id = R.id.rules_list;
            RecyclerView rulesList = ViewBindings.findChildViewById(rootView, id);
            if (rulesList == null) {
                break missingId;
            }

            id = R.id.rules_loading;
            LinearLayout rulesLoading = ViewBindings.findChildViewById(rootView, id);
            if (rulesLoading == null) {
                break missingId;
            }

            id = R.id.rules_new_btn;
            MaterialButton rulesNewBtn = ViewBindings.findChildViewById(rootView, id);
            if (rulesNewBtn == null) {
                break missingId;
            }

            // The cast comes after all fourteen lookups, so a root that is not a LinearLayout is
            // only detected once every child has been found.
            LinearLayout rulesPage = (LinearLayout) rootView;

            return new PageRulesBinding((LinearLayout) rootView, rulesEmpty, rulesEmptyNew,
                    rulesError, rulesErrorRetry, rulesFilterAll, rulesFilterCustom,
                    rulesFilterDisabled, rulesFilterEmpty, rulesFilterRow, rulesHeader,
                    rulesHeaderTitle, rulesList, rulesLoading, rulesNewBtn, rulesPage);
        }
        // Only a break reaches this line. getResourceName gives the readable name of the id that
        // failed, for the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

/*
 * Binds the five views of the page_exclude_apps layout: an add button, a back button, an
 * empty-state text and a RecyclerView, with the root itself as the page. inflate creates the tree
 * and passes it to bind, which looks up four children by id and throws on the first one that is
 * absent.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import org.allelor.app.R;

/** {@code page_exclude_apps.xml} */
public final class PageExcludeAppsBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final MaterialButton excludeAddBtn;

    @NonNull
    public final ImageButton excludeBack;

    @NonNull
    public final TextView excludeEmpty;

    @NonNull
    public final RecyclerView excludeList;

    /**
     * Refers to the same object as rootView, because bind takes it by casting the root.
     */
    @NonNull
    public final LinearLayout excludePage;

    private PageExcludeAppsBinding(
            @NonNull LinearLayout rootView,
            @NonNull MaterialButton excludeAddBtn,
            @NonNull ImageButton excludeBack,
            @NonNull TextView excludeEmpty,
            @NonNull RecyclerView excludeList,
            @NonNull LinearLayout excludePage) {
        this.rootView = rootView;
        this.excludeAddBtn = excludeAddBtn;
        this.excludeBack = excludeBack;
        this.excludeEmpty = excludeEmpty;
        this.excludeList = excludeList;
        this.excludePage = excludePage;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static PageExcludeAppsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static PageExcludeAppsBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater never attaches. The parent, when given, only supplies layout parameters,
        // and a true attachToParent with a null parent fails at addView.
        View root = inflater.inflate(R.layout.page_exclude_apps, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * For example, if exclude_list is missing, the first three lookups succeed and id still holds
     * R.id.exclude_list at the break, so the message names that view.
     */
    @NonNull
    public static PageExcludeAppsBinding bind(@NonNull View rootView) {
        int id;
        missingId:
        {
            id = R.id.exclude_add_btn;
            MaterialButton excludeAddBtn = ViewBindings.findChildViewById(rootView, id);
            if (excludeAddBtn == null) {
                break missingId;
            }

            id = R.id.exclude_back;
            ImageButton excludeBack = ViewBindings.findChildViewById(rootView, id);
            if (excludeBack == null) {
                break missingId;
            }

            id = R.id.exclude_empty;
            TextView excludeEmpty = ViewBindings.findChildViewById(rootView, id);
            if (excludeEmpty == null) {
                break missingId;
            }

            id = R.id.exclude_list;
            RecyclerView excludeList = ViewBindings.findChildViewById(rootView, id);
            if (excludeList == null) {
                break missingId;
            }

            // The cast comes after all four lookups, so a root of the wrong type is only caught
            // here once every child has been found.
            LinearLayout excludePage = (LinearLayout) rootView;

            return new PageExcludeAppsBinding((LinearLayout) rootView, excludeAddBtn, excludeBack,
                    excludeEmpty, excludeList, excludePage);
        }
        // Only a break reaches this point, with id set to the lookup that returned null.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

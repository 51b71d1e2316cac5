/*
 * Wraps the activity_student_payments layout in an object holding its LinearLayout root plus the
 * backButton and title text views, the content container and the progress bar. Callers either
 * inflate, which builds the tree from the layout resource and binds it, or bind an existing tree.
 * The fields are assigned once, in the private constructor, which is reached only after every
 * lookup succeeds.
 */
package com.caltanix.aula.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caltanix.aula.R;

/**
 * ViewBinding del layout activity_student_payments.
 */
public final class ActivityStudentPaymentsBinding implements ViewBinding {

    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView backButton;

    @NonNull
    public final LinearLayout content;

    @NonNull
    public final ProgressBar progress;

    @NonNull
    public final TextView title;

    private ActivityStudentPaymentsBinding(@NonNull LinearLayout rootView,
            @NonNull TextView backButton,
            @NonNull LinearLayout content,
            @NonNull ProgressBar progress,
            @NonNull TextView title) {
        this.rootView = rootView;
        this.backButton = backButton;
        this.content = content;
        this.progress = progress;
        this.title = title;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityStudentPaymentsBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with no parent and no attaching, so the root carries no container layout
        // params and the caller must add it somewhere itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityStudentPaymentsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Passing false makes inflate return the layout's root rather than parent; parent is used
        // only for layout params, and attaching follows by hand.
        View root = inflater.inflate(R.layout.activity_student_payments, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityStudentPaymentsBinding bind(@NonNull View rootView) {
        // Tracks the ID of the lookup in progress; the labeled block lets one exit path report
        // whichever lookup failed.
        int id;
        missingId:
        {
            id = R.id.backButton;
            TextView backButton = ViewBindings.findChildViewById(rootView, id);
            if (backButton == null) {
                break missingId;
            }

            id = R.id.content;
            LinearLayout content = ViewBindings.findChildViewById(rootView, id);
            if (content == null) {
                break missingId;
            }

            id = R.id.progress;
            ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
            if (progress == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            // Cast to LinearLayout: a root of another type throws ClassCastException here.
            return new ActivityStudentPaymentsBinding((LinearLayout) rootView, backButton, content, progress, title);
        }
        // Resolved only on failure, so the successful path never touches Resources.
        String missingId = rootView.getResources().getResourceName(id);
        // Example message: "Missing required view with ID: com.caltanix.aula:id/title".
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

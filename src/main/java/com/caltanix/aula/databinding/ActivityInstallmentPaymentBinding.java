/*
 * Wraps the installment payment layout, exposing its back button, content container, progress bar
 * and title as final fields. Inflation and binding are split: inflate builds the view tree from
 * the layout and optionally attaches it, then always calls bind, which resolves the four children
 * and builds the object. A layout lacking any of these IDs makes bind throw, so code holding a
 * binding can use every field without null checks.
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
 * ViewBinding del layout activity_installment_payment.
 */
public final class ActivityInstallmentPaymentBinding implements ViewBinding {

    /**
     * Stored after casting the root to LinearLayout; getRoot returns this reference.
     */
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

    /**
     * Only bind constructs instances, and only with non-null views for every parameter.
     */
    private ActivityInstallmentPaymentBinding(@NonNull LinearLayout rootView,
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
    public static ActivityInstallmentPaymentBinding inflate(@NonNull LayoutInflater inflater) {
        // Same as inflate with a null parent and no attaching, so no container layout params are
        // applied.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityInstallmentPaymentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The false flag keeps the inflater from attaching; attaching happens only through addView
        // when attachToParent is true, which then requires a non-null parent.
        View root = inflater.inflate(R.layout.activity_installment_payment, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityInstallmentPaymentBinding bind(@NonNull View rootView) {
        int id;
        // Lookups stop at the first missing view: with backButton present and content absent, id
        // ends as the content ID and progress and title are never searched.
        missingId:
        {
            id = R.id.backButton;
            TextView backButton = ViewBindings.findChildViewById(rootView, id);
            if (backButton == null) {
                break missingId;
            }

            id = R.id.content;
            // The generic lookup result is cast to LinearLayout here; a view of another type with
            // this ID throws ClassCastException.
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

            // Constructor arguments follow field order; the root cast fails with
            // ClassCastException if the given view is not a LinearLayout.
            return new ActivityInstallmentPaymentBinding((LinearLayout) rootView, backButton, content, progress, title);
        }
        // getResourceName gives the full name, for example "com.caltanix.aula:id/progress".
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

/*
 * Holds typed references to the four required child views of the assessment layout, so screen code
 * reads fields instead of repeating ID lookups. Both inflate overloads end in bind, and bind can
 * also be called on a root view that is already inflated. bind resolves every child once and
 * either returns a fully filled object or throws, so an instance never exists with a null field.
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
 * ViewBinding del layout activity_assessment.
 */
public final class ActivityAssessmentBinding implements ViewBinding {

    /**
     * The same view object that bind received, cast to LinearLayout; getRoot returns this exact
     * instance, so it is what an activity would pass to setContentView.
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
     * Private because only bind calls it, and only after every lookup succeeded, which is what
     * keeps the NonNull annotations on the fields true.
     */
    private ActivityAssessmentBinding(@NonNull LinearLayout rootView,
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
    public static ActivityAssessmentBinding inflate(@NonNull LayoutInflater inflater) {
        // Shortcut with no parent, so the inflated root gets no layout params from a container and
        // is not attached anywhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityAssessmentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Passing parent lets the inflater build layout params for it, while false holds back
        // attaching until the check below; attachToParent true with a null parent throws a
        // NullPointerException in addView.
        View root = inflater.inflate(R.layout.activity_assessment, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityAssessmentBinding bind(@NonNull View rootView) {
        int id;
        // Each step stores its ID in id before searching, so a break leaves id holding exactly the
        // first missing view's ID and skips the remaining lookups.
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

            // Throws ClassCastException if the given root is not a LinearLayout, even when all
            // four children were found.
            return new ActivityAssessmentBinding((LinearLayout) rootView, backButton, content, progress, title);
        }
        // Reached only through a break; turns the numeric ID into its full resource name so the
        // exception names the missing view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

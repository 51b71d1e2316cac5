/*
 * Collects the five required views of the exam-taking layout, including a timer text, into one
 * immutable object. Creation always goes through bind, whether the layout is inflated here or the
 * root view comes from elsewhere. bind looks up the children in alphabetical order of field name
 * and throws on the first one missing; if both timer and title were absent, the message would name
 * timer. A returned binding therefore never holds a null reference.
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
 * ViewBinding del layout activity_exam_take.
 */
public final class ActivityExamTakeBinding implements ViewBinding {

    /**
     * Root of the inflated layout; bind casts the supplied view to LinearLayout before storing it
     * here.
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
    public final TextView timer;

    @NonNull
    public final TextView title;

    /**
     * Only reachable from bind, after backButton, content, progress, timer and title were all
     * found.
     */
    private ActivityExamTakeBinding(@NonNull LinearLayout rootView,
            @NonNull TextView backButton,
            @NonNull LinearLayout content,
            @NonNull ProgressBar progress,
            @NonNull TextView timer,
            @NonNull TextView title) {
        this.rootView = rootView;
        this.backButton = backButton;
        this.content = content;
        this.progress = progress;
        this.timer = timer;
        this.title = title;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityExamTakeBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the caller is responsible for attaching the returned root.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityExamTakeBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Attaching is deferred so addView can run only when requested; with attachToParent true
        // the parent must be non-null or addView throws a NullPointerException.
        View root = inflater.inflate(R.layout.activity_exam_take, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // Delegating to bind means a layout missing any required ID fails here with the same
        // exception as a direct bind call.
        return bind(root);
    }

    @NonNull
    public static ActivityExamTakeBinding bind(@NonNull View rootView) {
        int id;
        // Any break out of this block skips the return and lands on the exception below, with id
        // pointing at the view that was null.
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

            // Looked up between progress and title; if the timer is missing, later lookups are
            // never attempted.
            id = R.id.timer;
            TextView timer = ViewBindings.findChildViewById(rootView, id);
            if (timer == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            // The root cast throws ClassCastException when the supplied view is not a
            // LinearLayout.
            return new ActivityExamTakeBinding((LinearLayout) rootView, backButton, content, progress, timer, title);
        }
        // Converts the stored numeric ID to its resource name, so the message is readable instead
        // of a raw integer.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

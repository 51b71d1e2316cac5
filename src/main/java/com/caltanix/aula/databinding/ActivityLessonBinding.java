/*
 * Binds the lesson layout so a lesson screen can reach its back button, title, content area and
 * progress bar by field. inflate and bind form one path: inflate produces the view tree and passes
 * its root to bind, which resolves each required child by ID. bind either returns a binding with
 * all four views or throws naming the first missing one, so null handling for these views stays
 * inside this class.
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
 * ViewBinding del layout activity_lesson.
 */
public final class ActivityLessonBinding implements ViewBinding {

    /**
     * The view passed to bind, kept as a LinearLayout; getRoot hands out this same object.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView backButton;

    @NonNull
    public final LinearLayout lessonContent;

    @NonNull
    public final TextView lessonTitle;

    @NonNull
    public final ProgressBar progress;

    /**
     * Private, so bind's checks are the only way an instance is created.
     */
    private ActivityLessonBinding(@NonNull LinearLayout rootView,
            @NonNull TextView backButton,
            @NonNull LinearLayout lessonContent,
            @NonNull TextView lessonTitle,
            @NonNull ProgressBar progress) {
        this.rootView = rootView;
        this.backButton = backButton;
        this.lessonContent = lessonContent;
        this.lessonTitle = lessonTitle;
        this.progress = progress;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityLessonBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root is neither attached nor given container layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityLessonBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Parent is given for layout params only; attaching waits for the explicit check, and
        // attachToParent true with a null parent throws a NullPointerException in addView.
        View root = inflater.inflate(R.layout.activity_lesson, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityLessonBinding bind(@NonNull View rootView) {
        int id;
        // Each lookup records its ID first, so breaking out leaves id naming exactly the view that
        // was null.
        missingId:
        {
            id = R.id.backButton;
            TextView backButton = ViewBindings.findChildViewById(rootView, id);
            if (backButton == null) {
                break missingId;
            }

            // Cast to LinearLayout through the generic lookup; a different view type under this ID
            // throws ClassCastException.
            id = R.id.lessonContent;
            LinearLayout lessonContent = ViewBindings.findChildViewById(rootView, id);
            if (lessonContent == null) {
                break missingId;
            }

            id = R.id.lessonTitle;
            TextView lessonTitle = ViewBindings.findChildViewById(rootView, id);
            if (lessonTitle == null) {
                break missingId;
            }

            id = R.id.progress;
            ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
            if (progress == null) {
                break missingId;
            }

            // Reached only when all four views exist; the root cast still throws
            // ClassCastException if the root is not a LinearLayout.
            return new ActivityLessonBinding((LinearLayout) rootView, backButton, lessonContent, lessonTitle, progress);
        }
        // Only the break path gets here; getResourceName turns the stored ID into a readable name
        // for the exception.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

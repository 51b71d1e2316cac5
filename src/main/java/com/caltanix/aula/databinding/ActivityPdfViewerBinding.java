/*
 * Binds the activity_pdf_viewer layout to a holder of its LinearLayout root and eight typed child
 * views. The two inflate overloads create the view tree and delegate to bind, and bind also works
 * on an existing root. Children are found by ID in a set sequence, and the first one that is
 * missing aborts with an exception naming it, so no partial binding is ever returned. Beyond the
 * final fields set once by the private constructor, the class keeps no state.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.caltanix.aula.R;

/**
 * ViewBinding del layout activity_pdf_viewer.
 */
public final class ActivityPdfViewerBinding implements ViewBinding {

    /**
     * The object handed to bind, kept private behind getRoot as the ViewBinding contract asks.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * These public fields are final; each one takes the view that bind found for the R.id of the
     * same name.
     */
    @NonNull
    public final TextView backButton;

    @NonNull
    public final LinearLayout errorPanel;

    @NonNull
    public final TextView errorText;

    @NonNull
    public final TextView pageInfo;

    @NonNull
    public final RecyclerView pages;

    @NonNull
    public final ProgressBar progress;

    @NonNull
    public final MaterialButton retryButton;

    @NonNull
    public final TextView title;

    /**
     * Reached only from bind once all eight views exist, so every field is non-null.
     */
    private ActivityPdfViewerBinding(@NonNull LinearLayout rootView,
            @NonNull TextView backButton,
            @NonNull LinearLayout errorPanel,
            @NonNull TextView errorText,
            @NonNull TextView pageInfo,
            @NonNull RecyclerView pages,
            @NonNull ProgressBar progress,
            @NonNull MaterialButton retryButton,
            @NonNull TextView title) {
        this.rootView = rootView;
        this.backButton = backButton;
        this.errorPanel = errorPanel;
        this.errorText = errorText;
        this.pageInfo = pageInfo;
        this.pages = pages;
        this.progress = progress;
        this.retryButton = retryButton;
        this.title = title;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        // Hands back the stored reference itself, the same view passed to bind.
        return rootView;
    }

    @NonNull
    public static ActivityPdfViewerBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent: the root is not attached and gets no layout params from a parent.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityPdfViewerBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Passing parent with attachToRoot false lets the parent build layout params without
        // inflate attaching; addView attaches only on request. A null parent with attachToParent
        // true throws in addView.
        View root = inflater.inflate(R.layout.activity_pdf_viewer, parent, false);
        // Attachment happens only here, after inflation with attachToRoot false, so the root is
        // added to parent at most once.
        if (attachToParent) {
            parent.addView(root);
        }
        // Validation happens even on an attached root; a failure here leaves the root inside
        // parent.
        return bind(root);
    }

    @NonNull
    public static ActivityPdfViewerBinding bind(@NonNull View rootView) {
        // Declared before the labelled block so that the failure path after the block can still
        // see which ID was being looked up.
        int id;
        // Each step sets id before its lookup; break skips to the throw carrying that ID.
        missingId:
        {
            // The sequence matters: with both pageInfo and retryButton absent, the block exits at
            // pageInfo, and only that name appears in the exception.
            id = R.id.backButton;
            TextView backButton = ViewBindings.findChildViewById(rootView, id);
            if (backButton == null) {
                break missingId;
            }

            id = R.id.errorPanel;
            LinearLayout errorPanel = ViewBindings.findChildViewById(rootView, id);
            if (errorPanel == null) {
                break missingId;
            }

            id = R.id.errorText;
            TextView errorText = ViewBindings.findChildViewById(rootView, id);
            if (errorText == null) {
                break missingId;
            }

            id = R.id.pageInfo;
            TextView pageInfo = ViewBindings.findChildViewById(rootView, id);
            if (pageInfo == null) {
                break missingId;
            }

            id = R.id.pages;
            // The generic lookup casts to the declared type, so a view with ID pages that is not a
            // RecyclerView throws ClassCastException here instead of returning null.
            RecyclerView pages = ViewBindings.findChildViewById(rootView, id);
            if (pages == null) {
                break missingId;
            }

            id = R.id.progress;
            ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
            if (progress == null) {
                break missingId;
            }

            id = R.id.retryButton;
            MaterialButton retryButton = ViewBindings.findChildViewById(rootView, id);
            if (retryButton == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            // ClassCastException if the layout root is not a LinearLayout.
            return new ActivityPdfViewerBinding((LinearLayout) rootView, backButton, errorPanel, errorText, pageInfo, pages, progress, retryButton, title);
        }
        // Only a break leads here; getResourceName turns the numeric ID left in id into its
        // package:type/name text.
        String missingId = rootView.getResources().getResourceName(id);
        // Example message: "Missing required view with ID: com.caltanix.aula:id/title".
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

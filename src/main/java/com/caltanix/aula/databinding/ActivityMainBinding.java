/*
 * Binds the main screen layout, whose fields cover the top bar with menu and account buttons and a
 * title, a connection status text, a section header with its own back control and title, the
 * content container and a progress bar. inflate builds the tree and hands its root to bind, which
 * resolves all nine children before constructing the object. Lookups run in alphabetical order of
 * field name, so if both menuButton and topTitle were missing, the exception would name menuButton
 * and topTitle would never be searched. A returned binding therefore has every field non-null.
 */
package com.caltanix.aula.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caltanix.aula.R;

/**
 * ViewBinding del layout activity_main.
 */
public final class ActivityMainBinding implements ViewBinding {

    /**
     * The root passed to bind, cast to LinearLayout and returned unchanged by getRoot.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * Typed as ImageButton, so bind throws ClassCastException if the view with this ID is a
     * different class.
     */
    @NonNull
    public final ImageButton accountButton;

    @NonNull
    public final TextView connectionState;

    @NonNull
    public final LinearLayout contentContainer;

    @NonNull
    public final ImageButton menuButton;

    @NonNull
    public final ProgressBar progress;

    @NonNull
    public final TextView sectionBackButton;

    /**
     * Typed as a LinearLayout, separate from sectionTitle and sectionBackButton, which bind looks
     * up on their own.
     */
    @NonNull
    public final LinearLayout sectionHeader;

    @NonNull
    public final TextView sectionTitle;

    @NonNull
    public final TextView topTitle;

    /**
     * Private, so the nine checks in bind are the only way to get an instance; parameter order
     * must match the argument list in bind.
     */
    private ActivityMainBinding(@NonNull LinearLayout rootView,
            @NonNull ImageButton accountButton,
            @NonNull TextView connectionState,
            @NonNull LinearLayout contentContainer,
            @NonNull ImageButton menuButton,
            @NonNull ProgressBar progress,
            @NonNull TextView sectionBackButton,
            @NonNull LinearLayout sectionHeader,
            @NonNull TextView sectionTitle,
            @NonNull TextView topTitle) {
        this.rootView = rootView;
        this.accountButton = accountButton;
        this.connectionState = connectionState;
        this.contentContainer = contentContainer;
        this.menuButton = menuButton;
        this.progress = progress;
        this.sectionBackButton = sectionBackButton;
        this.sectionHeader = sectionHeader;
        this.sectionTitle = sectionTitle;
        this.topTitle = topTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent, so the root is returned unattached and without container layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Parent supplies layout params only; attaching happens below when requested, and
        // attachToParent true with a null parent throws a NullPointerException in addView.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // A layout missing any of the nine IDs fails here with the exception from bind.
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        int id;
        // Each of the nine steps sets id before its lookup, so a break leaves id naming the first
        // view not found and the rest are skipped.
        missingId:
        {
            id = R.id.accountButton;
            ImageButton accountButton = ViewBindings.findChildViewById(rootView, id);
            if (accountButton == null) {
                break missingId;
            }

            id = R.id.connectionState;
            TextView connectionState = ViewBindings.findChildViewById(rootView, id);
            if (connectionState == null) {
                break missingId;
            }

            id = R.id.contentContainer;
            // The generic lookup casts the result to LinearLayout; a view of another type under
            // this ID throws ClassCastException rather than breaking.
            LinearLayout contentContainer = ViewBindings.findChildViewById(rootView, id);
            if (contentContainer == null) {
                break missingId;
            }

            id = R.id.menuButton;
            ImageButton menuButton = ViewBindings.findChildViewById(rootView, id);
            if (menuButton == null) {
                break missingId;
            }

            id = R.id.progress;
            ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
            if (progress == null) {
                break missingId;
            }

            id = R.id.sectionBackButton;
            TextView sectionBackButton = ViewBindings.findChildViewById(rootView, id);
            if (sectionBackButton == null) {
                break missingId;
            }

            // sectionHeader is looked up after sectionBackButton and before sectionTitle,
            // following alphabetical field order.
            id = R.id.sectionHeader;
            LinearLayout sectionHeader = ViewBindings.findChildViewById(rootView, id);
            if (sectionHeader == null) {
                break missingId;
            }

            id = R.id.sectionTitle;
            TextView sectionTitle = ViewBindings.findChildViewById(rootView, id);
            if (sectionTitle == null) {
                break missingId;
            }

            id = R.id.topTitle;
            TextView topTitle = ViewBindings.findChildViewById(rootView, id);
            if (topTitle == null) {
                break missingId;
            }

            // Reached only after all nine lookups; the root cast still throws ClassCastException
            // if the given view is not a LinearLayout.
            return new ActivityMainBinding((LinearLayout) rootView, accountButton, connectionState, contentContainer, menuButton, progress, sectionBackButton, sectionHeader, sectionTitle, topTitle);
        }
        // Only the break path gets here, and getResourceName turns the stored numeric ID into the
        // name shown in the exception.
        String missingId = rootView.getResources().getResourceName(id);
        // Example: "Missing required view with ID: com.caltanix.aula:id/topTitle".
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

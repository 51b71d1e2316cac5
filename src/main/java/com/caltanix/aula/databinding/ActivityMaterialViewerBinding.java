/*
 * Wraps the inflated activity_material_viewer layout in an object that holds its LinearLayout root
 * and eight typed child views. Callers either use inflate, which inflates the layout and hands the
 * root to bind, or call bind directly on a root they already have. bind looks up each child by ID
 * in a fixed order and fails on the first absent one, so any instance it returns has every view
 * set. Instances are immutable after construction and hold no other state.
 */
package com.caltanix.aula.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.caltanix.aula.R;

/**
 * ViewBinding del layout activity_material_viewer.
 */
public final class ActivityMaterialViewerBinding implements ViewBinding {

    /**
     * Private and exposed only through getRoot, which the ViewBinding interface requires; it is
     * the same object bind received, cast to LinearLayout.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * Each public view field below is final and set once in the constructor from bind's lookup of
     * the matching R.id.
     */
    @NonNull
    public final TextView backButton;

    @NonNull
    public final LinearLayout fallback;

    @NonNull
    public final ImageView image;

    @NonNull
    public final MaterialButton openExternal;

    @NonNull
    public final TextView text;

    @NonNull
    public final ScrollView textScroll;

    @NonNull
    public final TextView title;

    @NonNull
    public final VideoView video;

    /**
     * Reached only from bind once all eight views exist, so every field is non-null.
     */
    private ActivityMaterialViewerBinding(@NonNull LinearLayout rootView,
            @NonNull TextView backButton,
            @NonNull LinearLayout fallback,
            @NonNull ImageView image,
            @NonNull MaterialButton openExternal,
            @NonNull TextView text,
            @NonNull ScrollView textScroll,
            @NonNull TextView title,
            @NonNull VideoView video) {
        this.rootView = rootView;
        this.backButton = backButton;
        this.fallback = fallback;
        this.image = image;
        this.openExternal = openExternal;
        this.text = text;
        this.textScroll = textScroll;
        this.title = title;
        this.video = video;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        // Returns the field itself, so changes made through it act on the live view tree.
        return rootView;
    }

    @NonNull
    public static ActivityMaterialViewerBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent: the root is not attached and gets no layout params from a parent.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMaterialViewerBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Passing parent with attachToRoot false lets the parent build layout params without
        // inflate attaching; addView attaches only on request. A null parent with attachToParent
        // true throws in addView.
        View root = inflater.inflate(R.layout.activity_material_viewer, parent, false);
        // When attachToParent is false the root stays detached, and the caller must add getRoot()
        // to a hierarchy itself.
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs after any attach, so a missing child still throws even though the root is
        // already inside parent.
        return bind(root);
    }

    @NonNull
    public static ActivityMaterialViewerBinding bind(@NonNull View rootView) {
        // Declared outside the labelled block so the code after the block can read the ID of the
        // lookup that failed.
        int id;
        // Each step sets id before its lookup; break skips to the throw carrying that ID.
        missingId:
        {
            // The lookup order decides which ID is reported: if both image and video are absent,
            // the block stops at image and the message names image, not video.
            id = R.id.backButton;
            TextView backButton = ViewBindings.findChildViewById(rootView, id);
            if (backButton == null) {
                break missingId;
            }

            id = R.id.fallback;
            LinearLayout fallback = ViewBindings.findChildViewById(rootView, id);
            if (fallback == null) {
                break missingId;
            }

            id = R.id.image;
            ImageView image = ViewBindings.findChildViewById(rootView, id);
            if (image == null) {
                break missingId;
            }

            id = R.id.openExternal;
            MaterialButton openExternal = ViewBindings.findChildViewById(rootView, id);
            if (openExternal == null) {
                break missingId;
            }

            id = R.id.text;
            TextView text = ViewBindings.findChildViewById(rootView, id);
            if (text == null) {
                break missingId;
            }

            id = R.id.textScroll;
            ScrollView textScroll = ViewBindings.findChildViewById(rootView, id);
            if (textScroll == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            id = R.id.video;
            VideoView video = ViewBindings.findChildViewById(rootView, id);
            if (video == null) {
                break missingId;
            }

            // ClassCastException if the layout root is not a LinearLayout.
            return new ActivityMaterialViewerBinding((LinearLayout) rootView, backButton, fallback, image, openExternal, text, textScroll, title, video);
        }
        // Reached only through a break, with id holding the first absent view's resource ID, which
        // is turned into its package:type/name form for the message.
        String missingId = rootView.getResources().getResourceName(id);
        // Example message: "Missing required view with ID: com.caltanix.aula:id/video".
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

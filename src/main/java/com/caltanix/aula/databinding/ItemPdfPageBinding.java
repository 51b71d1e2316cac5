/*
 * Inflates or wraps the single PDF page item layout and looks up its image view and progress bar,
 * failing with a NullPointerException that names the first child ID it cannot find.
 */
package com.caltanix.aula.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caltanix.aula.R;

/**
 * Binding for one page item of the PDF viewer.
 *
 * Layout (res/layout/item_pdf_page.xml):
 * - {@code pageImage} — the image view showing the page.
 * - {@code pageProgress} — a progress indicator for the page.
 */
public final class ItemPdfPageBinding implements ViewBinding {
    /**
     * Typed as FrameLayout because bind casts the given root to that type.
     */
    private final FrameLayout rootView;

    /** Image view showing the page. */
    public final ImageView pageImage;

    /** Progress indicator for the page. */
    public final ProgressBar pageProgress;

    private ItemPdfPageBinding(@NonNull FrameLayout rootView, @NonNull ImageView pageImage,
            @NonNull ProgressBar pageProgress) {
        this.rootView = rootView;
        this.pageImage = pageImage;
        this.pageProgress = pageProgress;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemPdfPageBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and without attaching.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemPdfPageBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Always inflates without attaching, then adds the view itself when asked, so parent must
        // be non-null whenever attachToParent is true.
        View root = inflater.inflate(R.layout.item_pdf_page, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemPdfPageBinding bind(@NonNull View rootView) {
        int id;
        // Each lookup stores its ID before searching, so breaking out of this block leaves id
        // holding the first view that was not found.
        missingId: {
            id = R.id.pageImage;
            ImageView pageImage = ViewBindings.findChildViewById(rootView, id);
            if (pageImage == null) {
                break missingId;
            }
            id = R.id.pageProgress;
            ProgressBar pageProgress = ViewBindings.findChildViewById(rootView, id);
            if (pageProgress == null) {
                break missingId;
            }
            // Throws ClassCastException if the root is not a FrameLayout.
            return new ItemPdfPageBinding((FrameLayout) rootView, pageImage, pageProgress);
        }
        // Turns the numeric ID into its resource name so the error message reads as the layout's
        // ID.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

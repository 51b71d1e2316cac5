/*
 * Holds the seven required views of the login layout: a Material button, an error text, a progress
 * bar, and for phone and password both a text input and its input layout. The layout is either
 * inflated here, which always ends in bind, or bound from a root that already exists. bind looks
 * each view up in alphabetical order of field name and returns only when all seven are present,
 * otherwise it throws naming the first one missing. If passwordLayout and phoneInput were both
 * absent, the message would name passwordLayout, since it is searched first.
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.caltanix.aula.R;

/**
 * ViewBinding del layout activity_login.
 */
public final class ActivityLoginBinding implements ViewBinding {

    /**
     * The root handed to bind, cast to LinearLayout; getRoot returns this exact object.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * Typed as MaterialButton, so the view with this ID must be that class or a subclass,
     * otherwise bind fails with ClassCastException.
     */
    @NonNull
    public final MaterialButton loginButton;

    @NonNull
    public final TextView loginError;

    @NonNull
    public final ProgressBar loginProgress;

    /**
     * Input views and their layouts are separate fields, each checked on its own by bind.
     */
    @NonNull
    public final TextInputEditText passwordInput;

    @NonNull
    public final TextInputLayout passwordLayout;

    @NonNull
    public final TextInputEditText phoneInput;

    @NonNull
    public final TextInputLayout phoneLayout;

    /**
     * Only bind calls this, after all seven lookups succeeded; the parameter order must match the
     * argument order in bind.
     */
    private ActivityLoginBinding(@NonNull LinearLayout rootView,
            @NonNull MaterialButton loginButton,
            @NonNull TextView loginError,
            @NonNull ProgressBar loginProgress,
            @NonNull TextInputEditText passwordInput,
            @NonNull TextInputLayout passwordLayout,
            @NonNull TextInputEditText phoneInput,
            @NonNull TextInputLayout phoneLayout) {
        this.rootView = rootView;
        this.loginButton = loginButton;
        this.loginError = loginError;
        this.loginProgress = loginProgress;
        this.passwordInput = passwordInput;
        this.passwordLayout = passwordLayout;
        this.phoneInput = phoneInput;
        this.phoneLayout = phoneLayout;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent, leaving the root unattached and without container layout
        // params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Parent is used only for layout params here; attaching waits for the explicit check, and
        // attachToParent true needs a non-null parent, otherwise addView throws a
        // NullPointerException.
        View root = inflater.inflate(R.layout.activity_login, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // Any missing login view surfaces here as the exception thrown by bind.
        return bind(root);
    }

    @NonNull
    public static ActivityLoginBinding bind(@NonNull View rootView) {
        int id;
        // Every null check breaks out of this block with id already set, so the code after it
        // always knows which view was missing.
        missingId:
        {
            id = R.id.loginButton;
            MaterialButton loginButton = ViewBindings.findChildViewById(rootView, id);
            if (loginButton == null) {
                break missingId;
            }

            id = R.id.loginError;
            TextView loginError = ViewBindings.findChildViewById(rootView, id);
            if (loginError == null) {
                break missingId;
            }

            id = R.id.loginProgress;
            ProgressBar loginProgress = ViewBindings.findChildViewById(rootView, id);
            if (loginProgress == null) {
                break missingId;
            }

            id = R.id.passwordInput;
            // The generic lookup casts to TextInputEditText; a plain EditText under this ID would
            // throw ClassCastException instead of taking the missing-view path.
            TextInputEditText passwordInput = ViewBindings.findChildViewById(rootView, id);
            if (passwordInput == null) {
                break missingId;
            }

            id = R.id.passwordLayout;
            TextInputLayout passwordLayout = ViewBindings.findChildViewById(rootView, id);
            if (passwordLayout == null) {
                break missingId;
            }

            id = R.id.phoneInput;
            TextInputEditText phoneInput = ViewBindings.findChildViewById(rootView, id);
            if (phoneInput == null) {
                break missingId;
            }

            // Last lookup, so reaching the return below means all seven views were found.
            id = R.id.phoneLayout;
            TextInputLayout phoneLayout = ViewBindings.findChildViewById(rootView, id);
            if (phoneLayout == null) {
                break missingId;
            }

            // The cast throws ClassCastException when the root is not a LinearLayout, even if
            // every child exists.
            return new ActivityLoginBinding((LinearLayout) rootView, loginButton, loginError, loginProgress, passwordInput, passwordLayout, phoneInput, phoneLayout);
        }
        // Runs only after a break, turning the ID of the first missing view into its resource
        // name.
        String missingId = rootView.getResources().getResourceName(id);
        // Example message: "Missing required view with ID: com.caltanix.aula:id/phoneLayout".
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

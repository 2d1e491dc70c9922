/*
 * Binds the activity_info layout with only its ConstraintLayout root, so no child lookups are
 * needed. Both inflate paths finish in bind, which checks the root for null before casting it.
 */
package com.valdator.rdservice.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.valdator.rdservice.R;

import java.util.Objects;

/**
 * Full view binding class for the layout: activity_info.xml.
 * Access via ActivityInfoBinding.inflate() or ActivityInfoBinding.bind(View).
 */
public final class ActivityInfoBinding implements ViewBinding {
    /* Holds reference to the root view. */
    private final ConstraintLayout rootView;

    private ActivityInfoBinding(ConstraintLayout rootView) {
        this.rootView = rootView;
    }

    @Override
    public ConstraintLayout getRoot() { return rootView; }

    public static ActivityInfoBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityInfoBinding inflate(LayoutInflater inflater,
                                              ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_info, parent, false);
        // attachToParent true requires a non-null parent; addView on a null parent throws
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityInfoBinding bind(View rootView) {
        Objects.requireNonNull(rootView, "rootView");
        // The cast assumes the layout root is a ConstraintLayout; any other root type throws
        // ClassCastException here.
        return new ActivityInfoBinding((ConstraintLayout) rootView);
    }
}

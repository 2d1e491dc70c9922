/*
 * Binds the activity_devtest layout and holds only its ConstraintLayout root, since no child views
 * are exposed. inflate creates the view tree and hands the root to bind, which rejects null and
 * casts it.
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
 * Full view binding class for the layout: activity_devtest.xml.
 * Access via ActivityDevtestBinding.inflate() or ActivityDevtestBinding.bind(View).
 */
public final class ActivityDevtestBinding implements ViewBinding {
    /* Holds reference to the root view. */
    private final ConstraintLayout rootView;

    private ActivityDevtestBinding(ConstraintLayout rootView) {
        this.rootView = rootView;
    }

    @Override
    public ConstraintLayout getRoot() { return rootView; }

    public static ActivityDevtestBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityDevtestBinding inflate(LayoutInflater inflater,
                                                 ViewGroup parent, boolean attachToParent) {
        // The parent, when given, still supplies LayoutParams for the root, even though attaching
        // is deferred to the next step.
        View root = inflater.inflate(R.layout.activity_devtest, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityDevtestBinding bind(View rootView) {
        Objects.requireNonNull(rootView, "rootView");
        // Throws ClassCastException if the view passed in is not a ConstraintLayout.
        return new ActivityDevtestBinding((ConstraintLayout) rootView);
    }
}

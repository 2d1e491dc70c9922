/*
 * Binds the activity_usbdummy layout, keeping only its ConstraintLayout root because the layout
 * exposes no child views. inflate builds the tree and passes its root to bind, which null-checks
 * and casts it.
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
 * Full view binding class for the layout: activity_usbdummy.xml.
 * Access via ActivityUsbdummyBinding.inflate() or ActivityUsbdummyBinding.bind(View).
 */
public final class ActivityUsbdummyBinding implements ViewBinding {
    /* Holds reference to the root view. */
    private final ConstraintLayout rootView;

    private ActivityUsbdummyBinding(ConstraintLayout rootView) {
        this.rootView = rootView;
    }

    @Override
    public ConstraintLayout getRoot() { return rootView; }

    public static ActivityUsbdummyBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityUsbdummyBinding inflate(LayoutInflater inflater,
                                                  ViewGroup parent, boolean attachToParent) {
        // Attach is deferred so the inflater returns the layout root itself; when given, the
        // parent still provides LayoutParams.
        View root = inflater.inflate(R.layout.activity_usbdummy, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityUsbdummyBinding bind(View rootView) {
        Objects.requireNonNull(rootView, "rootView");
        // Throws NullPointerException for a null root above and ClassCastException here if the
        // root is not a ConstraintLayout.
        return new ActivityUsbdummyBinding((ConstraintLayout) rootView);
    }
}

/*
 * Binds the capture layout, whose RelativeLayout root is the only view held. Every inflate call
 * ends in bind, which checks the root for null and casts it.
 */
package com.valdator.rdservice.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewbinding.ViewBinding;

import com.valdator.rdservice.R;

import java.util.Objects;

/**
 * Full view binding class for the layout: capture.xml.
 * Access via CaptureBinding.inflate() or CaptureBinding.bind(View).
 */
public final class CaptureBinding implements ViewBinding {
    /* Holds reference to the root view. */
    private final RelativeLayout rootView;

    private CaptureBinding(RelativeLayout rootView) {
        this.rootView = rootView;
    }

    @Override
    public RelativeLayout getRoot() { return rootView; }

    public static CaptureBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static CaptureBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                         boolean attachToParent) {
        // A null parent, as from the one-argument inflate, leaves the root without parent-derived
        // LayoutParams.
        View root = inflater.inflate(R.layout.capture, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // When attaching, the root is added before binding, but bind still receives the layout
        // root, not the parent.
        return bind(root);
    }

    public static CaptureBinding bind(View rootView) {
        Objects.requireNonNull(rootView, "rootView");
        // The root must be a RelativeLayout, otherwise the cast throws ClassCastException.
        return new CaptureBinding((RelativeLayout) rootView);
    }
}

/*
 * Binds the activity_log_viewer layout: a NestedScrollView root with one required TextView,
 * textView1. bind looks that view up among the root's descendants and either builds the binding or
 * throws naming the missing ID. inflate only feeds freshly inflated roots into bind.
 */
package com.valdator.rdservice.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valdator.rdservice.R;

/**
 * Full view binding class for the layout: activity_log_viewer.xml.
 * Access via ActivityLogViewerBinding.inflate() or ActivityLogViewerBinding.bind(View).
 */
public final class ActivityLogViewerBinding implements ViewBinding {
    /* Holds reference to the root view. */
    @NonNull
    private final NestedScrollView rootView;

    @NonNull
    public final TextView textView1;

    private ActivityLogViewerBinding(@NonNull NestedScrollView rootView, @NonNull TextView textView1) {
        this.rootView = rootView;
        this.textView1 = textView1;
    }

    @Override
    @NonNull
    public NestedScrollView getRoot() { return rootView; }

    public static ActivityLogViewerBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityLogViewerBinding inflate(@NonNull LayoutInflater inflater,
                                                   ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_log_viewer, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityLogViewerBinding bind(@NonNull View rootView) {
        int id;
        // The labelled block lets the missing-view case jump to the shared throw below, with id
        // still holding the view that was not found.
        missingId: {
            id = R.id.textView1;
            TextView textView1 = ViewBindings.findChildViewById(rootView, id);
            if (textView1 == null) {
                break missingId;
            }

            // The cast assumes the layout root is a NestedScrollView; another root type throws
            // ClassCastException.
            return new ActivityLogViewerBinding((NestedScrollView) rootView, textView1);
        }
        // getResourceName gives the full package:type/entry name, for example
        // com.valdator.rdservice:id/textView1.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

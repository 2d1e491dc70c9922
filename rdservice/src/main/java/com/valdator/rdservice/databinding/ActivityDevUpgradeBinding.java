/*
 * Binds the activity_dev_upgrade layout, whose root is a ConstraintLayout and which exposes no
 * child views, so binding needs no lookups. Both inflate overloads end in bind, which null-checks
 * the root and casts it.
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
 * Full view binding class for the layout: activity_dev_upgrade.xml.
 * Access via ActivityDevUpgradeBinding.inflate() or ActivityDevUpgradeBinding.bind(View).
 */
public final class ActivityDevUpgradeBinding implements ViewBinding {
    /* Holds reference to the root view. */
    private final ConstraintLayout rootView;

    private ActivityDevUpgradeBinding(ConstraintLayout rootView) {
        this.rootView = rootView;
    }

    @Override
    public ConstraintLayout getRoot() { return rootView; }

    public static ActivityDevUpgradeBinding inflate(LayoutInflater inflater) {
        // A null parent means the root's layout_ attributes get no LayoutParams from a parent.
        return inflate(inflater, null, false);
    }

    public static ActivityDevUpgradeBinding inflate(LayoutInflater inflater,
                                                    ViewGroup parent, boolean attachToParent) {
        // Inflating with attach false and adding the view afterwards keeps bind receiving the
        // layout root rather than the parent. A true flag with a null parent throws
        // NullPointerException at addView.
        View root = inflater.inflate(R.layout.activity_dev_upgrade, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityDevUpgradeBinding bind(View rootView) {
        Objects.requireNonNull(rootView, "rootView");
        return new ActivityDevUpgradeBinding((ConstraintLayout) rootView);
    }
}

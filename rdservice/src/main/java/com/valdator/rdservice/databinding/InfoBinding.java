/*
 * Binds the info layout and keeps only its RelativeLayout root. The inflate overloads create the
 * views and delegate to bind, which rejects a null root and casts it.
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
 * Full view binding class for the layout: info.xml. Access via
 * InfoBinding.inflate() or InfoBinding.bind(View).
 */
public final class InfoBinding implements ViewBinding {
	/* Holds reference to the root view. */
	private final RelativeLayout rootView;

	private InfoBinding(RelativeLayout rootView) {
		this.rootView = rootView;
	}

	@Override
	public RelativeLayout getRoot() {
		return rootView;
	}

	public static InfoBinding inflate(LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	public static InfoBinding inflate(LayoutInflater inflater, ViewGroup parent,
			boolean attachToParent) {
		// attach false makes the inflater return the layout root; a parent, if given, still sets
		// its LayoutParams.
		View root = inflater.inflate(R.layout.info, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	public static InfoBinding bind(View rootView) {
		Objects.requireNonNull(rootView, "rootView");
		// Any root that is not a RelativeLayout throws ClassCastException here.
		return new InfoBinding((RelativeLayout) rootView);
	}
}

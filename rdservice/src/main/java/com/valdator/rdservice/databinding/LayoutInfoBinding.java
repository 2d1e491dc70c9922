/*
 * Binds the layout_info layout, a ScrollView root holding a TableLayout, to typed fields so
 * callers reach the table without their own lookups. Both inflate methods inflate the layout
 * unattached and pass the root to bind. bind looks the table up by ID and either builds the
 * binding or throws.
 */
package com.valdator.rdservice.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TableLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valdator.rdservice.R;

public final class LayoutInfoBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TableLayout tbllayout;

  private LayoutInfoBinding(@NonNull ScrollView rootView, @NonNull TableLayout tbllayout) {
    this.rootView = rootView;
    this.tbllayout = tbllayout;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated with attach set to false and added by hand afterwards, so parent only
    // supplies layout parameters here; when attachToParent is true, parent must be non-null.
    View root = inflater.inflate(R.layout.layout_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutInfoBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // A failed lookup breaks out of this labeled block to a single error path that reports the ID
    // which was missing.
    missingId: {
      id = R.id.tbllayout;
      TableLayout tbllayout = ViewBindings.findChildViewById(rootView, id);
      if (tbllayout == null) {
        break missingId;
      }

      // The cast requires the view passed in to be this layout's ScrollView root; any other view
      // type throws ClassCastException.
      return new LayoutInfoBinding((ScrollView) rootView, tbllayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

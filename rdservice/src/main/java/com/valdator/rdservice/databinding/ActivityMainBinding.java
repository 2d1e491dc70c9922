/*
 * Binds the activity_main layout: a RelativeLayout root holding five buttons, a NestedScrollView,
 * two radio buttons and nine text views, all required. bind looks each one up by ID in a fixed
 * order and passes all seventeen to the private constructor. The first absent view aborts binding
 * with a NullPointerException naming its resource. The inflate overloads only create the view tree
 * and delegate to bind.
 */
package com.valdator.rdservice.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valdator.rdservice.R;

/**
 * Full view binding class for the layout: activity_main.xml.
 * Access via ActivityMainBinding.inflate() or ActivityMainBinding.bind(View).
 */
public final class ActivityMainBinding implements ViewBinding {
    /* Holds reference to the root view. */
    private final RelativeLayout rootView;

    /**
     * Every public field is non-null once construction succeeds, because bind throws before
     * reaching the constructor when any view is missing.
     */
    public final Button button1;

    public final Button button2;

    public final Button button3;

    public final Button button4;

    public final Button button5;

    public final NestedScrollView nestview;

    /**
     * Bound from the radio_preprod ID; radioStaging below comes from radio_staging.
     */
    public final RadioButton radioPreprod;

    public final RadioButton radioStaging;

    public final TextView textView;

    public final TextView textView2;

    public final TextView textView3;

    public final TextView textView4;

    public final TextView textView5;

    /**
     * textVieww, textVieww2, textVieww3 and textVieww5 bind IDs distinct from the textView series;
     * there is no textVieww4 field.
     */
    public final TextView textVieww;

    public final TextView textVieww2;

    public final TextView textVieww3;

    public final TextView textVieww5;

    /**
     * Parameter order must match the argument list in bind. Many parameters share a type, so a
     * swap would still compile and bind the wrong views.
     */
    private ActivityMainBinding(RelativeLayout rootView, Button button1, Button button2,
                                Button button3, Button button4, Button button5, NestedScrollView nestview,
                                RadioButton radioPreprod, RadioButton radioStaging, TextView textView,
                                TextView textView2, TextView textView3, TextView textView4,
                                TextView textView5, TextView textVieww, TextView textVieww2,
                                TextView textVieww3, TextView textVieww5) {
        this.rootView = rootView;
        this.button1 = button1;
        this.button2 = button2;
        this.button3 = button3;
        this.button4 = button4;
        this.button5 = button5;
        this.nestview = nestview;
        this.radioPreprod = radioPreprod;
        this.radioStaging = radioStaging;
        this.textView = textView;
        this.textView2 = textView2;
        this.textView3 = textView3;
        this.textView4 = textView4;
        this.textView5 = textView5;
        this.textVieww = textVieww;
        this.textVieww2 = textVieww2;
        this.textVieww3 = textVieww3;
        this.textVieww5 = textVieww5;
    }

    @Override
    public RelativeLayout getRoot() { return rootView; }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                              boolean attachToParent) {
        // Inflating without attaching keeps the returned view the layout root, which bind casts to
        // RelativeLayout.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityMainBinding bind(View rootView) {
        // id is updated before each lookup so that, when the block is left early, it names the
        // view that was missing.
        int id;
        missingId: {
            // Lookups run in field order and only the first missing view is reported. For example,
            // with button1 to button5 present and nestview absent, the message ends in
            // id/nestview.
            id = R.id.button1;
            // findChildViewById searches the root's descendants, so each view may sit at any depth
            // below the root.
            Button button1 = ViewBindings.findChildViewById(rootView, id);
            if (button1 == null) {
                break missingId;
            }

            id = R.id.button2;
            Button button2 = ViewBindings.findChildViewById(rootView, id);
            if (button2 == null) {
                break missingId;
            }

            id = R.id.button3;
            Button button3 = ViewBindings.findChildViewById(rootView, id);
            if (button3 == null) {
                break missingId;
            }

            id = R.id.button4;
            Button button4 = ViewBindings.findChildViewById(rootView, id);
            if (button4 == null) {
                break missingId;
            }

            id = R.id.button5;
            Button button5 = ViewBindings.findChildViewById(rootView, id);
            if (button5 == null) {
                break missingId;
            }

            id = R.id.nestview;
            // The generic return type is inferred from the variable. A view of another class under
            // this ID therefore fails with ClassCastException at this assignment rather than at
            // the null check.
            NestedScrollView nestview = ViewBindings.findChildViewById(rootView, id);
            if (nestview == null) {
                break missingId;
            }

            id = R.id.radio_preprod;
            RadioButton radioPreprod = ViewBindings.findChildViewById(rootView, id);
            if (radioPreprod == null) {
                break missingId;
            }

            id = R.id.radio_staging;
            RadioButton radioStaging = ViewBindings.findChildViewById(rootView, id);
            if (radioStaging == null) {
                break missingId;
            }

            id = R.id.textView;
            TextView textView = ViewBindings.findChildViewById(rootView, id);
            if (textView == null) {
                break missingId;
            }

            id = R.id.textView2;
            TextView textView2 = ViewBindings.findChildViewById(rootView, id);
            if (textView2 == null) {
                break missingId;
            }

            id = R.id.textView3;
            TextView textView3 = ViewBindings.findChildViewById(rootView, id);
            if (textView3 == null) {
                break missingId;
            }

            id = R.id.textView4;
            TextView textView4 = ViewBindings.findChildViewById(rootView, id);
            if (textView4 == null) {
                break missingId;
            }

            id = R.id.textView5;
            TextView textView5 = ViewBindings.findChildViewById(rootView, id);
            if (textView5 == null) {
                break missingId;
            }

            id = R.id.textVieww;
            TextView textVieww = ViewBindings.findChildViewById(rootView, id);
            if (textVieww == null) {
                break missingId;
            }

            id = R.id.textVieww2;
            TextView textVieww2 = ViewBindings.findChildViewById(rootView, id);
            if (textVieww2 == null) {
                break missingId;
            }

            id = R.id.textVieww3;
            TextView textVieww3 = ViewBindings.findChildViewById(rootView, id);
            if (textVieww3 == null) {
                break missingId;
            }

            id = R.id.textVieww5;
            TextView textVieww5 = ViewBindings.findChildViewById(rootView, id);
            if (textVieww5 == null) {
                break missingId;
            }

            // Reached only when all seventeen lookups returned views.
            return new ActivityMainBinding((RelativeLayout) rootView, button1, button2, button3,
                    button4, button5, nestview, radioPreprod, radioStaging, textView, textView2,
                    textView3, textView4, textView5, textVieww, textVieww2, textVieww3, textVieww5);
        }
        // Turns the numeric id into its resource name, for example
        // com.valdator.rdservice:id/button3, so the message names the view.
        String missingId = rootView.getResources().getResourceName(id);
        // The method throws rather than returning null, so callers never receive a partly bound
        // object.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

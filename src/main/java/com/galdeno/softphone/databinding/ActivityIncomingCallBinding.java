/*
 * Wraps the incoming-call screen layout so callers get typed references to its accept and reject
 * buttons and its two caller text views instead of looking them up by id. A caller either inflates
 * the layout through one of the inflate overloads or hands an already inflated root to bind; both
 * paths end in bind, which looks up every required view, throws if any is absent, and only then
 * builds the object. The fields are final and set once, so a binding always refers to one fixed
 * view tree.
 */
package com.galdeno.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.galdeno.softphone.R;

/**
 * View binding for activity_incoming_call.xml.
 */
public final class ActivityIncomingCallBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which returns the exact LinearLayout that bind
   * received.
   */
  private final LinearLayout rootView;
  public final MaterialButton btnAcceptCall;
  public final MaterialButton btnRejectCall;
  public final TextView tvIncomingCaller;
  public final TextView tvIncomingNumber;

  private ActivityIncomingCallBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnAcceptCall,
      @NonNull MaterialButton btnRejectCall,
      @NonNull TextView tvIncomingCaller,
      @NonNull TextView tvIncomingNumber) {
    this.rootView = rootView;
    this.btnAcceptCall = btnAcceptCall;
    this.btnRejectCall = btnRejectCall;
    this.tvIncomingCaller = tvIncomingCaller;
    this.tvIncomingNumber = tvIncomingNumber;
  }

  @NonNull
  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityIncomingCallBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root view gets no layout params from a container until the
    // caller attaches it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityIncomingCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Passing the parent with attachToParent false lets the inflater build layout params from the
    // parent without adding the view yet.
    View root = inflater.inflate(R.layout.activity_incoming_call, parent, false);
    // When attachToParent is true the parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityIncomingCallBinding bind(@NonNull View rootView) {
    int id;
    // The single id variable is reassigned before each lookup, so the error message always names
    // the view that failed.
    id = R.id.btnAcceptCall;
    MaterialButton btnAcceptCall = ViewBindings.findChildViewById(rootView, id);
    if (btnAcceptCall == null) {
      String name = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: " + name);
    }

    id = R.id.btnRejectCall;
    MaterialButton btnRejectCall = ViewBindings.findChildViewById(rootView, id);
    if (btnRejectCall == null) {
      String name = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: " + name);
    }

    id = R.id.tvIncomingCaller;
    TextView tvIncomingCaller = ViewBindings.findChildViewById(rootView, id);
    if (tvIncomingCaller == null) {
      String name = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: " + name);
    }

    id = R.id.tvIncomingNumber;
    TextView tvIncomingNumber = ViewBindings.findChildViewById(rootView, id);
    if (tvIncomingNumber == null) {
      String name = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: " + name);
    }

    // The root must itself be a LinearLayout, or this cast throws ClassCastException after all
    // four lookups have passed.
    return new ActivityIncomingCallBinding((LinearLayout) rootView, btnAcceptCall, btnRejectCall,
        tvIncomingCaller, tvIncomingNumber);
  }
}

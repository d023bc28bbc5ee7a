/*
 * Gives the main screen typed access to its login form, dialer controls, OTA update banner and
 * status text, replacing per-view id lookups. Both inflate overloads funnel into bind, which
 * resolves all twenty-one child views in a fixed order and refuses to build a binding unless every
 * one exists. The private constructor only stores what bind found, so every public field is
 * non-null for the life of the object and always belongs to the single ScrollView returned by
 * getRoot. Code that shows or hides the login group, dialer group or banner works through the
 * LinearLayout fields rather than the individual views inside them.
 */
package com.galdeno.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.galdeno.softphone.R;

/**
 * View binding for activity_main.xml.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * The layout root is a ScrollView, so the whole screen scrolls as one unit; getRoot hands back
   * this view for setContentView or for adding to a container.
   */
  private final ScrollView rootView;
  public final MaterialButton btnBatteryExempt;
  public final MaterialButton btnCall;
  public final MaterialButton btnCheckUpdate;
  public final MaterialButton btnConnect;
  public final MaterialButton btnDisconnect;
  public final MaterialButton btnHangup;
  public final MaterialButton btnHold;
  public final MaterialButton btnInstallOta;
  public final MaterialButton btnMute;
  public final MaterialButton btnSpeaker;
  /**
   * Container for the dialer views, typed as LinearLayout so the whole group can be toggled at
   * once.
   */
  public final LinearLayout dialerCard;
  public final EditText etDialTarget;
  public final EditText etDomain;
  public final EditText etExtension;
  public final EditText etPassword;
  /**
   * Container for the login inputs and connect controls, held as a group like dialerCard.
   */
  public final LinearLayout loginCard;
  /**
   * Holds tvOtaTitle and tvOtaNotes together with the install button area as one toggleable block.
   */
  public final LinearLayout otaBanner;
  public final TextView tvCallStatus;
  public final TextView tvOtaNotes;
  public final TextView tvOtaTitle;
  public final TextView tvStatus;

  /**
   * Private so the only way to obtain an instance is through bind, which guarantees none of these
   * arguments is null.
   */
  private ActivityMainBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnBatteryExempt,
      @NonNull MaterialButton btnCall,
      @NonNull MaterialButton btnCheckUpdate,
      @NonNull MaterialButton btnConnect,
      @NonNull MaterialButton btnDisconnect,
      @NonNull MaterialButton btnHangup,
      @NonNull MaterialButton btnHold,
      @NonNull MaterialButton btnInstallOta,
      @NonNull MaterialButton btnMute,
      @NonNull MaterialButton btnSpeaker,
      @NonNull LinearLayout dialerCard,
      @NonNull EditText etDialTarget,
      @NonNull EditText etDomain,
      @NonNull EditText etExtension,
      @NonNull EditText etPassword,
      @NonNull LinearLayout loginCard,
      @NonNull LinearLayout otaBanner,
      @NonNull TextView tvCallStatus,
      @NonNull TextView tvOtaNotes,
      @NonNull TextView tvOtaTitle,
      @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.btnBatteryExempt = btnBatteryExempt;
    this.btnCall = btnCall;
    this.btnCheckUpdate = btnCheckUpdate;
    this.btnConnect = btnConnect;
    this.btnDisconnect = btnDisconnect;
    this.btnHangup = btnHangup;
    this.btnHold = btnHold;
    this.btnInstallOta = btnInstallOta;
    this.btnMute = btnMute;
    this.btnSpeaker = btnSpeaker;
    this.dialerCard = dialerCard;
    this.etDialTarget = etDialTarget;
    this.etDomain = etDomain;
    this.etExtension = etExtension;
    this.etPassword = etPassword;
    this.loginCard = loginCard;
    this.otaBanner = otaBanner;
    this.tvCallStatus = tvCallStatus;
    this.tvOtaNotes = tvOtaNotes;
    this.tvOtaTitle = tvOtaTitle;
    this.tvStatus = tvStatus;
  }

  @NonNull
  @Override
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Convenience form that leaves the inflated root detached; the caller is responsible for placing
   * it in a window or container.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent is given only so layout params are generated from it; attaching is deferred to
    // the explicit addView below.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // A true flag with a null parent fails on addView, so attaching requires a real container.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Reused for every lookup so the thrown message can resolve the name of whichever id was
    // missing at that point.
    int id;
    // Lookups run in field order and stop at the first missing view; for example, a layout lacking
    // both btnCall and tvStatus reports only btnCall.
    id = R.id.btnBatteryExempt;
    MaterialButton btnBatteryExempt = ViewBindings.findChildViewById(rootView, id);
    if (btnBatteryExempt == null) {
      String name = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: " + name);
    }

    id = R.id.btnCall;
    MaterialButton btnCall = ViewBindings.findChildViewById(rootView, id);
    if (btnCall == null) {
      String name = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: " + name);
    }

    id = R.id.btnCheckUpdate;
    MaterialButton btnCheckUpdate = ViewBindings.findChildViewById(rootView, id);
    if (btnCheckUpdate == null) {
      String name = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: " + name);
    }

    id = R.id.btnConnect;
    MaterialButton btnConnect = ViewBindings.findChildViewById(rootView, id);
    if (btnConnect == null) {
      String name = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: " + name);
    }

    id = R.id.btnDisconnect;
    MaterialButton btnDisconnect = ViewBindings.findChildViewById(rootView, id);
    if (btnDisconnect == null) {
      String name = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: " + name);
    }

    id = R.id.btnHangup;
    MaterialButton btnHangup = ViewBindings.findChildViewById(rootView, id);
    if (btnHangup == null) {
      String name = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: " + name);
    }

    id = R.id.btnHold;
    MaterialButton btnHold = ViewBindings.findChildViewById(rootView, id);
    if (btnHold == null) {
      String name = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: " + name);
    }

    id = R.id.btnInstallOta;
    MaterialButton btnInstallOta = ViewBindings.findChildViewById(rootView, id);
    if (btnInstallOta == null) {
      String name = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: " + name);
    }

    id = R.id.btnMute;
    MaterialButton btnMute = ViewBindings.findChildViewById(rootView, id);
    if (btnMute == null) {
      String name = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: " + name);
    }

    id = R.id.btnSpeaker;
    MaterialButton btnSpeaker = ViewBindings.findChildViewById(rootView, id);
    if (btnSpeaker == null) {
      String name = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: " + name);
    }

    // The lookup result is assigned to a LinearLayout, so a view with this id of a different type
    // fails with ClassCastException here rather than returning null.
    id = R.id.dialerCard;
    LinearLayout dialerCard = ViewBindings.findChildViewById(rootView, id);
    if (dialerCard == null) {
      String name = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: " + name);
    }

    // The four input fields are plain EditText views; reading their text is left to the code that
    // uses the binding.
    id = R.id.etDialTarget;
    EditText etDialTarget = ViewBindings.findChildViewById(rootView, id);
    if (etDialTarget == null) {
      String name = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: " + name);
    }

    id = R.id.etDomain;
    EditText etDomain = ViewBindings.findChildViewById(rootView, id);
    if (etDomain == null) {
      String name = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: " + name);
    }

    id = R.id.etExtension;
    EditText etExtension = ViewBindings.findChildViewById(rootView, id);
    if (etExtension == null) {
      String name = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: " + name);
    }

    id = R.id.etPassword;
    EditText etPassword = ViewBindings.findChildViewById(rootView, id);
    if (etPassword == null) {
      String name = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: " + name);
    }

    id = R.id.loginCard;
    LinearLayout loginCard = ViewBindings.findChildViewById(rootView, id);
    if (loginCard == null) {
      String name = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: " + name);
    }

    id = R.id.otaBanner;
    LinearLayout otaBanner = ViewBindings.findChildViewById(rootView, id);
    if (otaBanner == null) {
      String name = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: " + name);
    }

    id = R.id.tvCallStatus;
    TextView tvCallStatus = ViewBindings.findChildViewById(rootView, id);
    if (tvCallStatus == null) {
      String name = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: " + name);
    }

    id = R.id.tvOtaNotes;
    TextView tvOtaNotes = ViewBindings.findChildViewById(rootView, id);
    if (tvOtaNotes == null) {
      String name = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: " + name);
    }

    id = R.id.tvOtaTitle;
    TextView tvOtaTitle = ViewBindings.findChildViewById(rootView, id);
    if (tvOtaTitle == null) {
      String name = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: " + name);
    }

    // Last required view; once this passes, every field the constructor needs is known to be
    // non-null.
    id = R.id.tvStatus;
    TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
    if (tvStatus == null) {
      String name = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: " + name);
    }

    // The root must be a ScrollView, otherwise this cast throws even though every child lookup has
    // already succeeded.
    return new ActivityMainBinding((ScrollView) rootView, btnBatteryExempt, btnCall,
        btnCheckUpdate, btnConnect, btnDisconnect, btnHangup, btnHold, btnInstallOta, btnMute,
        btnSpeaker, dialerCard, etDialTarget, etDomain, etExtension, etPassword, loginCard,
        otaBanner, tvCallStatus, tvOtaNotes, tvOtaTitle, tvStatus);
  }
}

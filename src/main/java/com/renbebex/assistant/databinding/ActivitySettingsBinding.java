/*
 * Gives typed access to the fourteen required child views of the activity_settings layout:
 * buttons, four EditText fields, two SwitchMaterial views, a SeekBar, a TextView and a toolbar.
 * inflate builds the tree and hands it to bind, which checks each id in a fixed order and calls
 * the private constructor only when all are present. The first id not found ends bind with a
 * NullPointerException carrying its resource name. The root is cast to LinearLayout, which getRoot
 * returns.
 */
package com.renbebex.assistant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.renbebex.assistant.R;

/**
 * Built only through bind; the fields hold the views found in the tree, so reading or changing
 * them acts on the views shown by getRoot.
 */
public final class ActivitySettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnBattery;

  @NonNull
  public final Button btnClearLog;

  @NonNull
  public final Button btnExportAll;

  @NonNull
  public final Button btnImport;

  @NonNull
  public final Button btnViewLog;

  /**
   * These four EditText fields are plain input views; the binding stores them but does not read,
   * parse or validate their text.
   */
  @NonNull
  public final EditText jitterMax;

  @NonNull
  public final EditText replayFlashInterval;

  @NonNull
  public final EditText replayNodeHold;

  @NonNull
  public final EditText runFlashMs;

  @NonNull
  public final SwitchMaterial switchPkgMatch;

  @NonNull
  public final SwitchMaterial switchSmartCapture;

  /**
   * The binding only holds thresholdBar and thresholdValue side by side; it sets no listener, so
   * keeping the TextView in step with the bar is left to the caller.
   */
  @NonNull
  public final SeekBar thresholdBar;

  @NonNull
  public final TextView thresholdValue;

  @NonNull
  public final MaterialToolbar toolbar;

  private ActivitySettingsBinding(@NonNull LinearLayout rootView, @NonNull Button btnBattery,
      @NonNull Button btnClearLog, @NonNull Button btnExportAll, @NonNull Button btnImport,
      @NonNull Button btnViewLog, @NonNull EditText jitterMax, @NonNull EditText replayFlashInterval,
      @NonNull EditText replayNodeHold, @NonNull EditText runFlashMs,
      @NonNull SwitchMaterial switchPkgMatch, @NonNull SwitchMaterial switchSmartCapture,
      @NonNull SeekBar thresholdBar, @NonNull TextView thresholdValue,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.btnBattery = btnBattery;
    this.btnClearLog = btnClearLog;
    this.btnExportAll = btnExportAll;
    this.btnImport = btnImport;
    this.btnViewLog = btnViewLog;
    this.jitterMax = jitterMax;
    this.replayFlashInterval = replayFlashInterval;
    this.replayNodeHold = replayNodeHold;
    this.runFlashMs = runFlashMs;
    this.switchPkgMatch = switchPkgMatch;
    this.switchSmartCapture = switchSmartCapture;
    this.thresholdBar = thresholdBar;
    this.thresholdValue = thresholdValue;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and no attaching, so the root gets no container layout parameters and
   * must be added to a window or parent by the caller.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here so the inflater returns the layout root itself; the parent
    // is used only for layout parameters, and attaching is done below when asked.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true, since addView is called on it
      // directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is not found.
    int id;
    // Order matters only for reporting: with both jitterMax and toolbar missing, the error names
    // jitterMax because it is checked first.
    missingId: {
      id = R.id.btnBattery;
      // findChildViewById returns null when no view inside rootView has the id; a view of another
      // class under that id fails the inferred cast with ClassCastException instead.
      Button btnBattery = ViewBindings.findChildViewById(rootView, id);
      if (btnBattery == null) {
        break missingId;
      }

      id = R.id.btnClearLog;
      Button btnClearLog = ViewBindings.findChildViewById(rootView, id);
      if (btnClearLog == null) {
        break missingId;
      }

      id = R.id.btnExportAll;
      Button btnExportAll = ViewBindings.findChildViewById(rootView, id);
      if (btnExportAll == null) {
        break missingId;
      }

      id = R.id.btnImport;
      Button btnImport = ViewBindings.findChildViewById(rootView, id);
      if (btnImport == null) {
        break missingId;
      }

      id = R.id.btnViewLog;
      Button btnViewLog = ViewBindings.findChildViewById(rootView, id);
      if (btnViewLog == null) {
        break missingId;
      }

      id = R.id.jitterMax;
      EditText jitterMax = ViewBindings.findChildViewById(rootView, id);
      if (jitterMax == null) {
        break missingId;
      }

      id = R.id.replayFlashInterval;
      EditText replayFlashInterval = ViewBindings.findChildViewById(rootView, id);
      if (replayFlashInterval == null) {
        break missingId;
      }

      id = R.id.replayNodeHold;
      EditText replayNodeHold = ViewBindings.findChildViewById(rootView, id);
      if (replayNodeHold == null) {
        break missingId;
      }

      id = R.id.runFlashMs;
      EditText runFlashMs = ViewBindings.findChildViewById(rootView, id);
      if (runFlashMs == null) {
        break missingId;
      }

      id = R.id.switchPkgMatch;
      SwitchMaterial switchPkgMatch = ViewBindings.findChildViewById(rootView, id);
      if (switchPkgMatch == null) {
        break missingId;
      }

      id = R.id.switchSmartCapture;
      SwitchMaterial switchSmartCapture = ViewBindings.findChildViewById(rootView, id);
      if (switchSmartCapture == null) {
        break missingId;
      }

      id = R.id.thresholdBar;
      SeekBar thresholdBar = ViewBindings.findChildViewById(rootView, id);
      if (thresholdBar == null) {
        break missingId;
      }

      id = R.id.thresholdValue;
      TextView thresholdValue = ViewBindings.findChildViewById(rootView, id);
      if (thresholdValue == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only after all fourteen lookups succeeded; the root itself must be a LinearLayout
      // or this cast throws.
      return new ActivitySettingsBinding((LinearLayout) rootView, btnBattery, btnClearLog,
          btnExportAll, btnImport, btnViewLog, jitterMax, replayFlashInterval, replayNodeHold,
          runFlashMs, switchPkgMatch, switchSmartCapture, thresholdBar, thresholdValue, toolbar);
    }
    // getResourceName gives the full package:type/entry name, so a missing thresholdBar produces a
    // message ending in id/thresholdBar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

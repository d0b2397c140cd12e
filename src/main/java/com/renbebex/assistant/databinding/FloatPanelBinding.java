/*
 * Inflates the float_panel layout, or wraps a view built from it, and exposes its LinearLayout
 * root, five ImageButtons, a LinearLayout and a ScrollView as final fields. The inflate overloads
 * lead into bind, which resolves each child by ID in a fixed order. It builds the binding only
 * when all are found, and otherwise throws naming the first one missing. The binding holds nothing
 * beyond these references.
 */
package com.renbebex.assistant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renbebex.assistant.R;

public final class FloatPanelBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnFpHide;

  @NonNull
  public final ImageButton btnFpRecord;

  @NonNull
  public final ImageButton btnFpRun;

  @NonNull
  public final ImageButton btnFpShot;

  @NonNull
  public final ImageButton btnFpStop;

  /**
   * Refers to the same object as rootView, because bind takes it by casting the root rather than
   * by a lookup.
   */
  @NonNull
  public final LinearLayout panelRoot;

  @NonNull
  public final LinearLayout taskList;

  @NonNull
  public final ScrollView taskScroll;

  /**
   * Private, so instances come only from bind, after every lookup has returned a view.
   */
  private FloatPanelBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnFpHide,
      @NonNull ImageButton btnFpRecord, @NonNull ImageButton btnFpRun,
      @NonNull ImageButton btnFpShot, @NonNull ImageButton btnFpStop,
      @NonNull LinearLayout panelRoot, @NonNull LinearLayout taskList,
      @NonNull ScrollView taskScroll) {
    this.rootView = rootView;
    this.btnFpHide = btnFpHide;
    this.btnFpRecord = btnFpRecord;
    this.btnFpRun = btnFpRun;
    this.btnFpShot = btnFpShot;
    this.btnFpStop = btnFpStop;
    this.panelRoot = panelRoot;
    this.taskList = taskList;
    this.taskScroll = taskScroll;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FloatPanelBinding inflate(@NonNull LayoutInflater inflater) {
    // Nothing is attached here, and the inflated root is returned unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FloatPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attach false, inflate returns the layout root itself rather than the parent, which bind
    // relies on. When attachToParent is true, the parent must be non-null, or addView throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.float_panel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FloatPanelBinding bind(@NonNull View rootView) {
    // On the first missing view, leave the block with its ID for the error message.
    int id;
    missingId: {
      id = R.id.btnFpHide;
      // Assigning the generic result casts it to the declared type, so a view of another class
      // under this ID would throw ClassCastException rather than return null.
      ImageButton btnFpHide = ViewBindings.findChildViewById(rootView, id);
      if (btnFpHide == null) {
        break missingId;
      }

      id = R.id.btnFpRecord;
      ImageButton btnFpRecord = ViewBindings.findChildViewById(rootView, id);
      if (btnFpRecord == null) {
        break missingId;
      }

      id = R.id.btnFpRun;
      ImageButton btnFpRun = ViewBindings.findChildViewById(rootView, id);
      if (btnFpRun == null) {
        break missingId;
      }

      id = R.id.btnFpShot;
      ImageButton btnFpShot = ViewBindings.findChildViewById(rootView, id);
      if (btnFpShot == null) {
        break missingId;
      }

      id = R.id.btnFpStop;
      ImageButton btnFpStop = ViewBindings.findChildViewById(rootView, id);
      if (btnFpStop == null) {
        break missingId;
      }

      // This cast runs before the taskList and taskScroll lookups, so a root that is not a
      // LinearLayout fails with ClassCastException even when those two views are missing.
      LinearLayout panelRoot = (LinearLayout) rootView;

      id = R.id.taskList;
      LinearLayout taskList = ViewBindings.findChildViewById(rootView, id);
      if (taskList == null) {
        break missingId;
      }

      id = R.id.taskScroll;
      ScrollView taskScroll = ViewBindings.findChildViewById(rootView, id);
      if (taskScroll == null) {
        break missingId;
      }

      // The first argument and panelRoot are the same view.
      return new FloatPanelBinding((LinearLayout) rootView, btnFpHide, btnFpRecord, btnFpRun,
          btnFpShot, btnFpStop, panelRoot, taskList, taskScroll);
    }
    // For a missing taskScroll, the message reads "Missing required view with ID:
    // com.renbebex.assistant:id/taskScroll".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Inflates the item_schedule layout, or binds an existing view from it, and exposes its
 * LinearLayout root with one Button and five TextViews as final fields. The two inflate overloads
 * feed bind, which looks the six children up by ID one after another. It returns a binding only
 * when all are present, and otherwise throws naming the first missing ID. Fields are assigned once
 * and never changed.
 */
package com.renbebex.assistant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renbebex.assistant.R;

public final class ItemScheduleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnSchedDelete;

  @NonNull
  public final TextView schedLast;

  @NonNull
  public final TextView schedMode;

  @NonNull
  public final TextView schedName;

  @NonNull
  public final TextView schedState;

  @NonNull
  public final TextView schedTime;

  /**
   * Only bind calls this private constructor, after checking each view for null.
   */
  private ItemScheduleBinding(@NonNull LinearLayout rootView, @NonNull Button btnSchedDelete,
      @NonNull TextView schedLast, @NonNull TextView schedMode, @NonNull TextView schedName,
      @NonNull TextView schedState, @NonNull TextView schedTime) {
    this.rootView = rootView;
    this.btnSchedDelete = btnSchedDelete;
    this.schedLast = schedLast;
    this.schedMode = schedMode;
    this.schedName = schedName;
    this.schedState = schedState;
    this.schedTime = schedTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemScheduleBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, so the returned root stands alone.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemScheduleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so inflate returns the item root that bind needs, and the parent only shapes
    // layout params. attachToParent true requires a non-null parent, or addView throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.item_schedule, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemScheduleBinding bind(@NonNull View rootView) {
    // On the first missing view, leave the block with its ID for the error message.
    int id;
    missingId: {
      // Children are checked in this order, so a layout missing schedMode and schedTime fails on
      // schedMode.
      id = R.id.btnSchedDelete;
      Button btnSchedDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnSchedDelete == null) {
        break missingId;
      }

      id = R.id.schedLast;
      // The generic lookup is cast to TextView on assignment, so a view of an unrelated class
      // under this ID throws ClassCastException.
      TextView schedLast = ViewBindings.findChildViewById(rootView, id);
      if (schedLast == null) {
        break missingId;
      }

      id = R.id.schedMode;
      TextView schedMode = ViewBindings.findChildViewById(rootView, id);
      if (schedMode == null) {
        break missingId;
      }

      id = R.id.schedName;
      TextView schedName = ViewBindings.findChildViewById(rootView, id);
      if (schedName == null) {
        break missingId;
      }

      id = R.id.schedState;
      TextView schedState = ViewBindings.findChildViewById(rootView, id);
      if (schedState == null) {
        break missingId;
      }

      id = R.id.schedTime;
      TextView schedTime = ViewBindings.findChildViewById(rootView, id);
      if (schedTime == null) {
        break missingId;
      }

      // Casting the root to LinearLayout happens only once all six children are found.
      return new ItemScheduleBinding((LinearLayout) rootView, btnSchedDelete, schedLast, schedMode,
          schedName, schedState, schedTime);
    }
    // For a missing schedState, the message reads "Missing required view with ID:
    // com.renbebex.assistant:id/schedState".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

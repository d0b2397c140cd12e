/*
 * Inflates the item_task layout, or binds a view inflated from it, and exposes its LinearLayout
 * root and three TextViews as final fields. Both inflate overloads end in bind, which finds the
 * three children by ID in order and builds the binding or throws for the first that is absent. The
 * class holds no state beyond these references.
 */
package com.renbebex.assistant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renbebex.assistant.R;

public final class ItemTaskBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView taskMeta;

  @NonNull
  public final TextView taskName;

  @NonNull
  public final TextView taskStatus;

  /**
   * Private, so instances exist only after bind has found every view.
   */
  private ItemTaskBinding(@NonNull LinearLayout rootView, @NonNull TextView taskMeta,
      @NonNull TextView taskName, @NonNull TextView taskStatus) {
    this.rootView = rootView;
    this.taskMeta = taskMeta;
    this.taskName = taskName;
    this.taskStatus = taskStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTaskBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching; the root is returned unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTaskBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach false keeps the return value the item root, not the parent. A true attachToParent
    // with a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.item_task, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTaskBinding bind(@NonNull View rootView) {
    // On the first missing view, leave the block with its ID for the error message.
    int id;
    missingId: {
      // If taskMeta and taskName are both missing, only taskMeta is reported, since it is checked
      // first.
      id = R.id.taskMeta;
      TextView taskMeta = ViewBindings.findChildViewById(rootView, id);
      if (taskMeta == null) {
        break missingId;
      }

      id = R.id.taskName;
      TextView taskName = ViewBindings.findChildViewById(rootView, id);
      if (taskName == null) {
        break missingId;
      }

      id = R.id.taskStatus;
      TextView taskStatus = ViewBindings.findChildViewById(rootView, id);
      if (taskStatus == null) {
        break missingId;
      }

      // This needs a LinearLayout root; the cast runs after the three lookups succeed.
      return new ItemTaskBinding((LinearLayout) rootView, taskMeta, taskName, taskStatus);
    }
    // The message names the resource, for example "com.renbebex.assistant:id/taskStatus".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

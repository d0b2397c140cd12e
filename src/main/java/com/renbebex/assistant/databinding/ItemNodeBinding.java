/*
 * Inflates the item_node layout, or binds a view already built from it, and exposes its
 * LinearLayout root with one Button and three TextViews as final fields. Each inflate overload
 * passes the new root to bind, which checks the four children in a fixed order. It either
 * constructs the binding or throws for the first one that is absent. Nothing is cached or shared
 * between instances.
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

public final class ItemNodeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnDeleteNode;

  @NonNull
  public final TextView nodeIndex;

  @NonNull
  public final TextView nodeSummary;

  @NonNull
  public final TextView nodeType;

  /**
   * Private, so bind is the only caller and every view passed in is non-null.
   */
  private ItemNodeBinding(@NonNull LinearLayout rootView, @NonNull Button btnDeleteNode,
      @NonNull TextView nodeIndex, @NonNull TextView nodeSummary, @NonNull TextView nodeType) {
    this.rootView = rootView;
    this.btnDeleteNode = btnDeleteNode;
    this.nodeIndex = nodeIndex;
    this.nodeSummary = nodeSummary;
    this.nodeType = nodeType;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemNodeBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent and no attaching, so the caller gets the unattached root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemNodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so the returned view is the item's root, not the parent. If
    // attachToParent is true, parent must be non-null, or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.item_node, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemNodeBinding bind(@NonNull View rootView) {
    // On the first missing view, leave the block with its ID for the error message.
    int id;
    missingId: {
      // Order matters for the error: with btnDeleteNode and nodeType both absent, the exception
      // names btnDeleteNode.
      id = R.id.btnDeleteNode;
      Button btnDeleteNode = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteNode == null) {
        break missingId;
      }

      id = R.id.nodeIndex;
      TextView nodeIndex = ViewBindings.findChildViewById(rootView, id);
      if (nodeIndex == null) {
        break missingId;
      }

      id = R.id.nodeSummary;
      TextView nodeSummary = ViewBindings.findChildViewById(rootView, id);
      if (nodeSummary == null) {
        break missingId;
      }

      id = R.id.nodeType;
      TextView nodeType = ViewBindings.findChildViewById(rootView, id);
      if (nodeType == null) {
        break missingId;
      }

      // The root must be a LinearLayout; the cast happens last, after all four children are found.
      return new ItemNodeBinding((LinearLayout) rootView, btnDeleteNode, nodeIndex, nodeSummary,
          nodeType);
    }
    // The name has the form "package:id/entry", for example
    // "com.renbebex.assistant:id/nodeType".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Inflates the item_template_spinner layout, or binds a view from it, and exposes its LinearLayout
 * root, one TextView and one ImageView as final fields. Both inflate overloads lead to bind, which
 * finds the two children by ID and either returns a binding or throws naming the missing one.
 * There is no other state.
 */
package com.renbebex.assistant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renbebex.assistant.R;

public final class ItemTemplateSpinnerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView spinnerText;

  @NonNull
  public final ImageView spinnerThumb;

  /**
   * Private, so only bind creates instances, after both views are found.
   */
  private ItemTemplateSpinnerBinding(@NonNull LinearLayout rootView,
      @NonNull TextView spinnerText, @NonNull ImageView spinnerThumb) {
    this.rootView = rootView;
    this.spinnerText = spinnerText;
    this.spinnerThumb = spinnerThumb;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTemplateSpinnerBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and does not attach, returning the root on its own.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTemplateSpinnerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach false makes inflate return this layout's root, not the parent. With attachToParent
    // true, a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.item_template_spinner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTemplateSpinnerBinding bind(@NonNull View rootView) {
    // On the first missing view, leave the block with its ID for the error message.
    int id;
    missingId: {
      // spinnerText is checked first, so if both children are missing, the error names
      // spinnerText.
      id = R.id.spinnerText;
      TextView spinnerText = ViewBindings.findChildViewById(rootView, id);
      if (spinnerText == null) {
        break missingId;
      }

      id = R.id.spinnerThumb;
      ImageView spinnerThumb = ViewBindings.findChildViewById(rootView, id);
      if (spinnerThumb == null) {
        break missingId;
      }

      // The cast needs a LinearLayout root and runs only after both children are found.
      return new ItemTemplateSpinnerBinding((LinearLayout) rootView, spinnerText, spinnerThumb);
    }
    // For example, the message reads "Missing required view with ID:
    // com.renbebex.assistant:id/spinnerThumb".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

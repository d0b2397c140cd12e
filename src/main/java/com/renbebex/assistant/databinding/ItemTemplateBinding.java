/*
 * Inflates the item_template layout, or binds an already inflated view of it, and exposes its
 * LinearLayout root, a Button, two TextViews and an ImageView as final fields. Both inflate
 * overloads hand the root to bind. bind resolves each child by ID in a fixed order and either
 * constructs the binding or throws for the first absent one. No state is kept beyond the five
 * references.
 */
package com.renbebex.assistant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renbebex.assistant.R;

public final class ItemTemplateBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnDeleteTemplate;

  @NonNull
  public final TextView templateMeta;

  @NonNull
  public final TextView templateName;

  @NonNull
  public final ImageView templateThumb;

  /**
   * Private, so bind is the only source of instances, with all views already checked.
   */
  private ItemTemplateBinding(@NonNull LinearLayout rootView, @NonNull Button btnDeleteTemplate,
      @NonNull TextView templateMeta, @NonNull TextView templateName,
      @NonNull ImageView templateThumb) {
    this.rootView = rootView;
    this.btnDeleteTemplate = btnDeleteTemplate;
    this.templateMeta = templateMeta;
    this.templateName = templateName;
    this.templateThumb = templateThumb;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTemplateBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent and no attaching, so the root is returned unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTemplateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so the returned view is the item root that bind expects. attachToParent true
    // needs a non-null parent, or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.item_template, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTemplateBinding bind(@NonNull View rootView) {
    // On the first missing view, leave the block with its ID for the error message.
    int id;
    missingId: {
      // The lookup order decides the error: with templateName and templateThumb both absent,
      // templateName is named.
      id = R.id.btnDeleteTemplate;
      Button btnDeleteTemplate = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteTemplate == null) {
        break missingId;
      }

      id = R.id.templateMeta;
      TextView templateMeta = ViewBindings.findChildViewById(rootView, id);
      if (templateMeta == null) {
        break missingId;
      }

      id = R.id.templateName;
      TextView templateName = ViewBindings.findChildViewById(rootView, id);
      if (templateName == null) {
        break missingId;
      }

      id = R.id.templateThumb;
      // Assigning the generic result casts it to ImageView, so a view of another class under this
      // ID throws ClassCastException.
      ImageView templateThumb = ViewBindings.findChildViewById(rootView, id);
      if (templateThumb == null) {
        break missingId;
      }

      // The root must be a LinearLayout; the cast comes after all four lookups.
      return new ItemTemplateBinding((LinearLayout) rootView, btnDeleteTemplate, templateMeta,
          templateName, templateThumb);
    }
    // For a missing templateMeta, the message reads "Missing required view with ID:
    // com.renbebex.assistant:id/templateMeta".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

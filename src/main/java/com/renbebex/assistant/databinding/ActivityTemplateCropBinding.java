/*
 * Gives typed access to the views of the activity_template_crop layout: two buttons, a coordinate
 * text, an image, a CropView and a name field. inflate loads the layout and passes its root to
 * bind. bind resolves all six children by id in alphabetical order and constructs the binding only
 * when each is found, so every public field is non-null on any instance. A missing child ends bind
 * with a NullPointerException naming that id's resource.
 */
package com.renbebex.assistant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renbebex.assistant.R;
import com.renbebex.assistant.ui.CropView;

public final class ActivityTemplateCropBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnRecapture;

  @NonNull
  public final Button btnSaveTemplate;

  @NonNull
  public final TextView cropCoords;

  @NonNull
  public final ImageView cropImage;

  @NonNull
  public final CropView cropView;

  @NonNull
  public final EditText templateName;

  /**
   * Private, so bind is the only way in, and it calls this only after each of the six lookups
   * returned a view.
   */
  private ActivityTemplateCropBinding(@NonNull FrameLayout rootView,
      @NonNull Button btnRecapture, @NonNull Button btnSaveTemplate, @NonNull TextView cropCoords,
      @NonNull ImageView cropImage, @NonNull CropView cropView, @NonNull EditText templateName) {
    this.rootView = rootView;
    this.btnRecapture = btnRecapture;
    this.btnSaveTemplate = btnSaveTemplate;
    this.cropCoords = cropCoords;
    this.cropImage = cropImage;
    this.cropView = cropView;
    this.templateName = templateName;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTemplateCropBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTemplateCropBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With the one-argument overload, parent is null, so the root is inflated without layout
    // params from any container.
    View root = inflater.inflate(R.layout.activity_template_crop, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTemplateCropBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.btnRecapture;
      Button btnRecapture = ViewBindings.findChildViewById(rootView, id);
      if (btnRecapture == null) {
        break missingId;
      }

      id = R.id.btnSaveTemplate;
      Button btnSaveTemplate = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveTemplate == null) {
        break missingId;
      }

      id = R.id.cropCoords;
      TextView cropCoords = ViewBindings.findChildViewById(rootView, id);
      if (cropCoords == null) {
        break missingId;
      }

      id = R.id.cropImage;
      ImageView cropImage = ViewBindings.findChildViewById(rootView, id);
      if (cropImage == null) {
        break missingId;
      }

      id = R.id.cropView;
      // findChildViewById is generic, so the found view is cast to the variable's type on
      // assignment. An id that names another view type throws ClassCastException here rather than
      // returning null.
      CropView cropView = ViewBindings.findChildViewById(rootView, id);
      if (cropView == null) {
        break missingId;
      }

      id = R.id.templateName;
      EditText templateName = ViewBindings.findChildViewById(rootView, id);
      if (templateName == null) {
        break missingId;
      }

      // Argument order must match the constructor's parameter order. Several arguments share the
      // Button type, so swapping btnRecapture and btnSaveTemplate would still compile.
      return new ActivityTemplateCropBinding((FrameLayout) rootView, btnRecapture, btnSaveTemplate,
          cropCoords, cropImage, cropView, templateName);
    }
    // getResourceName turns the numeric id into its package:type/name form, for example ending in
    // id/cropView when that lookup failed, so the message names the view to restore in the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

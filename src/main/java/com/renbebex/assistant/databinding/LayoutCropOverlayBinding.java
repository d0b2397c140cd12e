/*
 * Inflates the layout_crop_overlay layout, or binds a view built from it, and exposes its
 * FrameLayout root and eight child views as final fields. The children are three Buttons, a
 * TextView, an ImageView, an EditText, a LinearLayout and a CropView. The inflate overloads pass
 * the root to bind, which checks the children by ID in a fixed order. It builds the binding only
 * when all eight are present, and otherwise throws naming the first missing one. Unlike the other
 * bindings here, the root is a FrameLayout, and getRoot returns that type.
 */
package com.renbebex.assistant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renbebex.assistant.R;
import com.renbebex.assistant.ui.CropView;

public final class LayoutCropOverlayBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnCropClose;

  @NonNull
  public final Button btnCropReselect;

  @NonNull
  public final Button btnCropSave;

  @NonNull
  public final TextView cropCoords;

  @NonNull
  public final ImageView cropImage;

  @NonNull
  public final EditText cropName;

  @NonNull
  public final LinearLayout cropToolbar;

  /**
   * Holds the project's CropView found under R.id.cropView; its behaviour lives in that class, not
   * here.
   */
  @NonNull
  public final CropView cropView;

  /**
   * Private, so instances come only from bind, after each of the eight views has been checked.
   */
  private LayoutCropOverlayBinding(@NonNull FrameLayout rootView, @NonNull Button btnCropClose,
      @NonNull Button btnCropReselect, @NonNull Button btnCropSave, @NonNull TextView cropCoords,
      @NonNull ImageView cropImage, @NonNull EditText cropName, @NonNull LinearLayout cropToolbar,
      @NonNull CropView cropView) {
    this.rootView = rootView;
    this.btnCropClose = btnCropClose;
    this.btnCropReselect = btnCropReselect;
    this.btnCropSave = btnCropSave;
    this.cropCoords = cropCoords;
    this.cropImage = cropImage;
    this.cropName = cropName;
    this.cropToolbar = cropToolbar;
    this.cropView = cropView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutCropOverlayBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching, so the root is returned unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutCropOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach false keeps the return value the overlay root that bind expects, while the parent can
    // supply layout params. attachToParent true with a null parent throws NullPointerException at
    // addView.
    View root = inflater.inflate(R.layout.layout_crop_overlay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutCropOverlayBinding bind(@NonNull View rootView) {
    // On the first missing view, leave the block with its ID for the error message.
    int id;
    missingId: {
      // Order decides the report: if btnCropSave and cropView are both missing, the exception
      // names btnCropSave.
      id = R.id.btnCropClose;
      Button btnCropClose = ViewBindings.findChildViewById(rootView, id);
      if (btnCropClose == null) {
        break missingId;
      }

      id = R.id.btnCropReselect;
      Button btnCropReselect = ViewBindings.findChildViewById(rootView, id);
      if (btnCropReselect == null) {
        break missingId;
      }

      id = R.id.btnCropSave;
      Button btnCropSave = ViewBindings.findChildViewById(rootView, id);
      if (btnCropSave == null) {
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

      id = R.id.cropName;
      EditText cropName = ViewBindings.findChildViewById(rootView, id);
      if (cropName == null) {
        break missingId;
      }

      id = R.id.cropToolbar;
      LinearLayout cropToolbar = ViewBindings.findChildViewById(rootView, id);
      if (cropToolbar == null) {
        break missingId;
      }

      id = R.id.cropView;
      // Assigning the generic result casts it to CropView, so another view class under this ID
      // throws ClassCastException rather than failing the null check.
      CropView cropView = ViewBindings.findChildViewById(rootView, id);
      if (cropView == null) {
        break missingId;
      }

      // The root must be a FrameLayout. The cast runs only after all eight lookups succeed, so a
      // missing child is reported before a wrong root type would be.
      return new LayoutCropOverlayBinding((FrameLayout) rootView, btnCropClose, btnCropReselect,
          btnCropSave, cropCoords, cropImage, cropName, cropToolbar, cropView);
    }
    // The name has the form "package:id/entry", for example
    // "com.renbebex.assistant:id/cropView".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

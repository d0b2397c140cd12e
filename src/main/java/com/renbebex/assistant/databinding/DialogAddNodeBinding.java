/*
 * Binds the dialog_add_node layout, a ScrollView holding thirteen buttons, to one final typed
 * field per button so dialog code can attach click handlers without id lookups. inflate loads the
 * layout and passes its root to bind, which finds each button by id in a fixed order. bind
 * constructs the binding only if all buttons are present. Any missing button stops bind with a
 * NullPointerException naming its id, and the remaining ids are not looked up.
 */
package com.renbebex.assistant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renbebex.assistant.R;

public final class DialogAddNodeBinding implements ViewBinding {
  /**
   * Held privately and exposed through getRoot. The buttons sit beneath it, so this root is the
   * one view to hand to whatever displays the layout.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Each of the thirteen Button fields is assigned once in the constructor and is non-null on
   * every instance, because bind refuses to build one while any lookup returned null.
   */
  @NonNull
  public final Button optBack;

  @NonNull
  public final Button optClickCoord;

  @NonNull
  public final Button optClickImage;

  @NonNull
  public final Button optDelay;

  @NonNull
  public final Button optGoto;

  @NonNull
  public final Button optIf;

  @NonNull
  public final Button optInput;

  @NonNull
  public final Button optLoop;

  @NonNull
  public final Button optLoopEnd;

  @NonNull
  public final Button optRenbeBex;

  @NonNull
  public final Button optStop;

  @NonNull
  public final Button optSwipe;

  @NonNull
  public final Button optVar;

  /**
   * Takes the root plus the buttons in alphabetical order of their ids. bind must pass them in
   * exactly this order, since all thirteen share one type and a swap would compile silently.
   */
  private DialogAddNodeBinding(@NonNull ScrollView rootView, @NonNull Button optBack,
      @NonNull Button optClickCoord, @NonNull Button optClickImage, @NonNull Button optDelay,
      @NonNull Button optGoto, @NonNull Button optIf, @NonNull Button optInput,
      @NonNull Button optLoop, @NonNull Button optLoopEnd, @NonNull Button optRenbeBex,
      @NonNull Button optStop, @NonNull Button optSwipe, @NonNull Button optVar) {
    this.rootView = rootView;
    this.optBack = optBack;
    this.optClickCoord = optClickCoord;
    this.optClickImage = optClickImage;
    this.optDelay = optDelay;
    this.optGoto = optGoto;
    this.optIf = optIf;
    this.optInput = optInput;
    this.optLoop = optLoop;
    this.optLoopEnd = optLoopEnd;
    this.optRenbeBex = optRenbeBex;
    this.optStop = optStop;
    this.optSwipe = optSwipe;
    this.optVar = optVar;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAddNodeBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attachment, so the returned root is not yet part of any
    // view hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAddNodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is always passed to the inflater as false, and the root is added to parent by
    // hand below. A true attachToParent therefore requires a non-null parent.
    View root = inflater.inflate(R.layout.dialog_add_node, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAddNodeBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      // Each id is stored before its lookup, so when a check breaks out, id still holds the
      // failing id. For example, if optGoto is absent, the first four buttons were found, id
      // equals R.id.optGoto, and optIf through optVar are never searched.
      id = R.id.optBack;
      Button optBack = ViewBindings.findChildViewById(rootView, id);
      if (optBack == null) {
        break missingId;
      }

      id = R.id.optClickCoord;
      Button optClickCoord = ViewBindings.findChildViewById(rootView, id);
      if (optClickCoord == null) {
        break missingId;
      }

      id = R.id.optClickImage;
      Button optClickImage = ViewBindings.findChildViewById(rootView, id);
      if (optClickImage == null) {
        break missingId;
      }

      id = R.id.optDelay;
      Button optDelay = ViewBindings.findChildViewById(rootView, id);
      if (optDelay == null) {
        break missingId;
      }

      id = R.id.optGoto;
      Button optGoto = ViewBindings.findChildViewById(rootView, id);
      if (optGoto == null) {
        break missingId;
      }

      id = R.id.optIf;
      Button optIf = ViewBindings.findChildViewById(rootView, id);
      if (optIf == null) {
        break missingId;
      }

      id = R.id.optInput;
      Button optInput = ViewBindings.findChildViewById(rootView, id);
      if (optInput == null) {
        break missingId;
      }

      id = R.id.optLoop;
      Button optLoop = ViewBindings.findChildViewById(rootView, id);
      if (optLoop == null) {
        break missingId;
      }

      id = R.id.optLoopEnd;
      Button optLoopEnd = ViewBindings.findChildViewById(rootView, id);
      if (optLoopEnd == null) {
        break missingId;
      }

      id = R.id.optRenbeBex;
      Button optRenbeBex = ViewBindings.findChildViewById(rootView, id);
      if (optRenbeBex == null) {
        break missingId;
      }

      id = R.id.optStop;
      Button optStop = ViewBindings.findChildViewById(rootView, id);
      if (optStop == null) {
        break missingId;
      }

      id = R.id.optSwipe;
      Button optSwipe = ViewBindings.findChildViewById(rootView, id);
      if (optSwipe == null) {
        break missingId;
      }

      id = R.id.optVar;
      Button optVar = ViewBindings.findChildViewById(rootView, id);
      if (optVar == null) {
        break missingId;
      }

      // The ScrollView cast throws ClassCastException if the layout's root element is some other
      // type.
      return new DialogAddNodeBinding((ScrollView) rootView, optBack, optClickCoord, optClickImage,
          optDelay, optGoto, optIf, optInput, optLoop, optLoopEnd, optRenbeBex, optStop, optSwipe,
          optVar);
    }
    // getResourceName maps the id back to its package:id/name string, so the exception names the
    // absent button rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

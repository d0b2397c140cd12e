/*
 * Inflates the dialog_schedule_edit layout, or wraps a view already inflated from it, and exposes
 * its LinearLayout root and five child views as typed final fields. Both inflate overloads end in
 * bind, which looks each child up by ID and either builds the binding or throws, so an instance
 * never holds a null view. The fields are set once in the constructor and the class keeps no other
 * state.
 */
package com.renbebex.assistant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renbebex.assistant.R;

public final class DialogScheduleEditBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RadioButton schedDaily;

  @NonNull
  public final RadioGroup schedModeGroup;

  @NonNull
  public final RadioButton schedOnce;

  @NonNull
  public final Spinner schedTask;

  @NonNull
  public final EditText schedTime;

  /**
   * Private, so bind is the only way to get an instance, and every view reaching it has already
   * passed a null check.
   */
  private DialogScheduleEditBinding(@NonNull LinearLayout rootView,
      @NonNull RadioButton schedDaily, @NonNull RadioGroup schedModeGroup,
      @NonNull RadioButton schedOnce, @NonNull Spinner schedTask, @NonNull EditText schedTime) {
    this.rootView = rootView;
    this.schedDaily = schedDaily;
    this.schedModeGroup = schedModeGroup;
    this.schedOnce = schedOnce;
    this.schedTask = schedTask;
    this.schedTime = schedTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogScheduleEditBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means nothing is attached and the root comes back on its own.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogScheduleEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false always returns the layout's own root, which is what bind
    // expects, while the parent can still supply layout params. The attaching happens below
    // instead, so attachToParent true with a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.dialog_schedule_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogScheduleEditBinding bind(@NonNull View rootView) {
    // On the first missing view, leave the block with its ID for the error message.
    int id;
    missingId: {
      // Lookups run in this fixed order, so if both schedTask and schedTime are absent, the error
      // names schedTask, the first one reached.
      id = R.id.schedDaily;
      RadioButton schedDaily = ViewBindings.findChildViewById(rootView, id);
      if (schedDaily == null) {
        break missingId;
      }

      id = R.id.schedModeGroup;
      RadioGroup schedModeGroup = ViewBindings.findChildViewById(rootView, id);
      if (schedModeGroup == null) {
        break missingId;
      }

      id = R.id.schedOnce;
      RadioButton schedOnce = ViewBindings.findChildViewById(rootView, id);
      if (schedOnce == null) {
        break missingId;
      }

      id = R.id.schedTask;
      Spinner schedTask = ViewBindings.findChildViewById(rootView, id);
      if (schedTask == null) {
        break missingId;
      }

      id = R.id.schedTime;
      EditText schedTime = ViewBindings.findChildViewById(rootView, id);
      if (schedTime == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout. It runs only after all five
      // lookups succeed, so a missing child is reported before a wrong root type would be.
      return new DialogScheduleEditBinding((LinearLayout) rootView, schedDaily, schedModeGroup,
          schedOnce, schedTask, schedTime);
    }
    // The message carries the full resource name, for example
    // "com.renbebex.assistant:id/schedTask".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Gives typed access to the four required child views of the activity_schedules layout: inflate
 * builds the tree and passes it to bind. bind looks each view up by id and constructs the binding
 * only when all are found, otherwise it throws a NullPointerException naming the first missing id.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renbebex.assistant.R;

public final class ActivitySchedulesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnAddSchedule;

  @NonNull
  public final Button btnScheduleHelp;

  @NonNull
  public final TextView scheduleHint;

  @NonNull
  public final RecyclerView scheduleList;

  private ActivitySchedulesBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnAddSchedule, @NonNull Button btnScheduleHelp,
      @NonNull TextView scheduleHint, @NonNull RecyclerView scheduleList) {
    this.rootView = rootView;
    this.btnAddSchedule = btnAddSchedule;
    this.btnScheduleHelp = btnScheduleHelp;
    this.scheduleHint = scheduleHint;
    this.scheduleList = scheduleList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySchedulesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySchedulesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against parent only for layout parameters and never lets the inflater attach; when
    // attachToParent is true, addView on the given parent does that, so parent must then be
    // non-null.
    View root = inflater.inflate(R.layout.activity_schedules, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySchedulesBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is not found.
    int id;
    // Lookups run in the order btnAddSchedule, btnScheduleHelp, scheduleHint, scheduleList, so if
    // several are absent the error names the earliest of them.
    missingId: {
      id = R.id.btnAddSchedule;
      Button btnAddSchedule = ViewBindings.findChildViewById(rootView, id);
      if (btnAddSchedule == null) {
        break missingId;
      }

      id = R.id.btnScheduleHelp;
      Button btnScheduleHelp = ViewBindings.findChildViewById(rootView, id);
      if (btnScheduleHelp == null) {
        break missingId;
      }

      id = R.id.scheduleHint;
      TextView scheduleHint = ViewBindings.findChildViewById(rootView, id);
      if (scheduleHint == null) {
        break missingId;
      }

      id = R.id.scheduleList;
      RecyclerView scheduleList = ViewBindings.findChildViewById(rootView, id);
      if (scheduleList == null) {
        break missingId;
      }

      // The root must be a LinearLayout; otherwise this cast throws ClassCastException after every
      // lookup has passed.
      return new ActivitySchedulesBinding((LinearLayout) rootView, btnAddSchedule,
          btnScheduleHelp, scheduleHint, scheduleList);
    }
    // The numeric id is turned back into its resource name, so the error shows, for example, a
    // name ending in id/scheduleList rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Gives typed access to the eleven required child views of the activity_task_edit layout: four
 * buttons, a RecyclerView, a TextView, four EditText fields and a toolbar. inflate builds the tree
 * and passes it to bind. bind checks each id in the listed order and builds the binding only once
 * all are found; otherwise it throws a NullPointerException that names the first missing id.
 */
package com.renbebex.assistant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.renbebex.assistant.R;

/**
 * Instances exist only through bind; the EditText fields are plain handles, so reading or checking
 * their text is left to the caller.
 */
public final class ActivityTaskEditBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnAddNode;

  @NonNull
  public final Button btnRunTask;

  @NonNull
  public final Button btnSaveTask;

  @NonNull
  public final Button btnStartRecord;

  @NonNull
  public final RecyclerView nodeList;

  @NonNull
  public final TextView nodeListTitle;

  @NonNull
  public final EditText taskLoopCount;

  @NonNull
  public final EditText taskLoopInterval;

  @NonNull
  public final EditText taskName;

  @NonNull
  public final EditText taskSpeed;

  @NonNull
  public final MaterialToolbar toolbar;

  private ActivityTaskEditBinding(@NonNull LinearLayout rootView, @NonNull Button btnAddNode,
      @NonNull Button btnRunTask, @NonNull Button btnSaveTask, @NonNull Button btnStartRecord,
      @NonNull RecyclerView nodeList, @NonNull TextView nodeListTitle,
      @NonNull EditText taskLoopCount, @NonNull EditText taskLoopInterval,
      @NonNull EditText taskName, @NonNull EditText taskSpeed, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.btnAddNode = btnAddNode;
    this.btnRunTask = btnRunTask;
    this.btnSaveTask = btnSaveTask;
    this.btnStartRecord = btnStartRecord;
    this.nodeList = nodeList;
    this.nodeListTitle = nodeListTitle;
    this.taskLoopCount = taskLoopCount;
    this.taskLoopInterval = taskLoopInterval;
    this.taskName = taskName;
    this.taskSpeed = taskSpeed;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Uses no parent, so no container layout parameters are applied and the root stays unattached
   * until the caller places it.
   */
  @NonNull
  public static ActivityTaskEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTaskEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here, which keeps the returned view the layout root; parent
    // serves only for layout parameters.
    View root = inflater.inflate(R.layout.activity_task_edit, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null because addView is called on it; the
      // add happens before bind, so a failing lookup still leaves the root in the parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTaskEditBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is not found.
    int id;
    // For example, with nodeList and taskSpeed both absent, id holds the id of nodeList at the
    // break, since nodeList is checked first.
    missingId: {
      id = R.id.btnAddNode;
      // A null result means no view inside rootView carries the id; a view of another class with
      // that id fails the inferred cast instead.
      Button btnAddNode = ViewBindings.findChildViewById(rootView, id);
      if (btnAddNode == null) {
        break missingId;
      }

      id = R.id.btnRunTask;
      Button btnRunTask = ViewBindings.findChildViewById(rootView, id);
      if (btnRunTask == null) {
        break missingId;
      }

      id = R.id.btnSaveTask;
      Button btnSaveTask = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveTask == null) {
        break missingId;
      }

      id = R.id.btnStartRecord;
      Button btnStartRecord = ViewBindings.findChildViewById(rootView, id);
      if (btnStartRecord == null) {
        break missingId;
      }

      id = R.id.nodeList;
      RecyclerView nodeList = ViewBindings.findChildViewById(rootView, id);
      if (nodeList == null) {
        break missingId;
      }

      id = R.id.nodeListTitle;
      TextView nodeListTitle = ViewBindings.findChildViewById(rootView, id);
      if (nodeListTitle == null) {
        break missingId;
      }

      id = R.id.taskLoopCount;
      EditText taskLoopCount = ViewBindings.findChildViewById(rootView, id);
      if (taskLoopCount == null) {
        break missingId;
      }

      id = R.id.taskLoopInterval;
      EditText taskLoopInterval = ViewBindings.findChildViewById(rootView, id);
      if (taskLoopInterval == null) {
        break missingId;
      }

      id = R.id.taskName;
      EditText taskName = ViewBindings.findChildViewById(rootView, id);
      if (taskName == null) {
        break missingId;
      }

      id = R.id.taskSpeed;
      EditText taskSpeed = ViewBindings.findChildViewById(rootView, id);
      if (taskSpeed == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only here, after all eleven lookups, so a different root
      // class throws ClassCastException at this point.
      return new ActivityTaskEditBinding((LinearLayout) rootView, btnAddNode, btnRunTask,
          btnSaveTask, btnStartRecord, nodeList, nodeListTitle, taskLoopCount, taskLoopInterval,
          taskName, taskSpeed, toolbar);
    }
    // getResourceName gives the full package:type/entry name, so the message ends with, for
    // example, id/taskName when that field is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

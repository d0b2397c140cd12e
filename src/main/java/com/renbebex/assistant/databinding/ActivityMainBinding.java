/*
 * Gives typed access to the views of the activity_main layout. Either inflate builds the tree and
 * hands it to bind, or a caller passes an already inflated tree to bind directly. bind looks up
 * twenty-one child views by id in a fixed order, and only then calls the private constructor that
 * stores them in final fields. If a lookup comes back empty, bind throws a NullPointerException
 * naming that id, so no instance ever holds a null view. The layout root must be a LinearLayout,
 * because bind casts to it and getRoot returns it with that type.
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
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.renbebex.assistant.R;

/**
 * Instances come only from bind, since the constructor is private; each public field refers to a
 * view inside the tree that getRoot returns, not to a copy.
 */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Like every public view field below, this is filled by bind from the id of the same name and is
   * never null on a built instance.
   */
  @NonNull
  public final Button btnAccessibility;

  @NonNull
  public final Button btnCapture;

  @NonNull
  public final Button btnFloatToggle;

  @NonNull
  public final Button btnOverlay;

  @NonNull
  public final Button btnRecord;

  @NonNull
  public final Button btnSchedules;

  @NonNull
  public final Button btnSettings;

  @NonNull
  public final Button btnTemplates;

  @NonNull
  public final TextView emptyHint;

  @NonNull
  public final FloatingActionButton fabNewTask;

  @NonNull
  public final TextView permAccessibilityText;

  @NonNull
  public final TextView permCaptureError;

  @NonNull
  public final TextView permCaptureText;

  @NonNull
  public final LinearLayout permCard;

  @NonNull
  public final TextView permFloatText;

  @NonNull
  public final TextView permOverlayText;

  @NonNull
  public final LinearLayout permRowAccessibility;

  @NonNull
  public final LinearLayout permRowOverlay;

  @NonNull
  public final RecyclerView taskList;

  @NonNull
  public final EditText taskSearch;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Stores the views without any lookup or check, so the NonNull promise on the fields rests on
   * bind calling it only after every lookup succeeded.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull Button btnAccessibility,
      @NonNull Button btnCapture, @NonNull Button btnFloatToggle, @NonNull Button btnOverlay,
      @NonNull Button btnRecord, @NonNull Button btnSchedules, @NonNull Button btnSettings,
      @NonNull Button btnTemplates, @NonNull TextView emptyHint,
      @NonNull FloatingActionButton fabNewTask, @NonNull TextView permAccessibilityText,
      @NonNull TextView permCaptureError, @NonNull TextView permCaptureText,
      @NonNull LinearLayout permCard, @NonNull TextView permFloatText,
      @NonNull TextView permOverlayText, @NonNull LinearLayout permRowAccessibility,
      @NonNull LinearLayout permRowOverlay, @NonNull RecyclerView taskList,
      @NonNull EditText taskSearch, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.btnAccessibility = btnAccessibility;
    this.btnCapture = btnCapture;
    this.btnFloatToggle = btnFloatToggle;
    this.btnOverlay = btnOverlay;
    this.btnRecord = btnRecord;
    this.btnSchedules = btnSchedules;
    this.btnSettings = btnSettings;
    this.btnTemplates = btnTemplates;
    this.emptyHint = emptyHint;
    this.fabNewTask = fabNewTask;
    this.permAccessibilityText = permAccessibilityText;
    this.permCaptureError = permCaptureError;
    this.permCaptureText = permCaptureText;
    this.permCard = permCard;
    this.permFloatText = permFloatText;
    this.permOverlayText = permOverlayText;
    this.permRowAccessibility = permRowAccessibility;
    this.permRowOverlay = permRowOverlay;
    this.taskList = taskList;
    this.taskSearch = taskSearch;
    this.toolbar = toolbar;
  }

  /**
   * Narrows the ViewBinding return type to LinearLayout, which holds because bind casts the root
   * to that class before building the instance.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout parameters from a container and is not
   * attached anywhere; the caller must place getRoot into a window or parent itself.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout parameters for the root.
    // attachToRoot is always false so the call returns the layout root rather than the parent;
    // attaching, when asked, is done separately by addView.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // With attachToParent true the parent must be non-null, since addView is called on it
      // directly; the root is added before bind, so a missing id still throws after the view is
      // already in the parent.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any view whose tree holds all required ids; if the root is not a LinearLayout, the
   * cast before construction throws ClassCastException even though every lookup passed.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is not found.
    int id;
    // Each step sets id before searching, so after a break the code below the block knows which id
    // failed; with both btnCapture and toolbar missing, only btnCapture is reported because it is
    // checked first.
    missingId: {
      id = R.id.btnAccessibility;
      // findChildViewById looks among the views inside rootView and returns null when none carries
      // the id; the result is cast to Button by type inference, so a view of another class under
      // this id throws ClassCastException instead.
      Button btnAccessibility = ViewBindings.findChildViewById(rootView, id);
      if (btnAccessibility == null) {
        break missingId;
      }

      id = R.id.btnCapture;
      Button btnCapture = ViewBindings.findChildViewById(rootView, id);
      if (btnCapture == null) {
        break missingId;
      }

      id = R.id.btnFloatToggle;
      Button btnFloatToggle = ViewBindings.findChildViewById(rootView, id);
      if (btnFloatToggle == null) {
        break missingId;
      }

      id = R.id.btnOverlay;
      Button btnOverlay = ViewBindings.findChildViewById(rootView, id);
      if (btnOverlay == null) {
        break missingId;
      }

      id = R.id.btnRecord;
      Button btnRecord = ViewBindings.findChildViewById(rootView, id);
      if (btnRecord == null) {
        break missingId;
      }

      id = R.id.btnSchedules;
      Button btnSchedules = ViewBindings.findChildViewById(rootView, id);
      if (btnSchedules == null) {
        break missingId;
      }

      id = R.id.btnSettings;
      Button btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.btnTemplates;
      Button btnTemplates = ViewBindings.findChildViewById(rootView, id);
      if (btnTemplates == null) {
        break missingId;
      }

      id = R.id.emptyHint;
      TextView emptyHint = ViewBindings.findChildViewById(rootView, id);
      if (emptyHint == null) {
        break missingId;
      }

      id = R.id.fabNewTask;
      FloatingActionButton fabNewTask = ViewBindings.findChildViewById(rootView, id);
      if (fabNewTask == null) {
        break missingId;
      }

      id = R.id.permAccessibilityText;
      TextView permAccessibilityText = ViewBindings.findChildViewById(rootView, id);
      if (permAccessibilityText == null) {
        break missingId;
      }

      id = R.id.permCaptureError;
      TextView permCaptureError = ViewBindings.findChildViewById(rootView, id);
      if (permCaptureError == null) {
        break missingId;
      }

      id = R.id.permCaptureText;
      TextView permCaptureText = ViewBindings.findChildViewById(rootView, id);
      if (permCaptureText == null) {
        break missingId;
      }

      id = R.id.permCard;
      LinearLayout permCard = ViewBindings.findChildViewById(rootView, id);
      if (permCard == null) {
        break missingId;
      }

      id = R.id.permFloatText;
      TextView permFloatText = ViewBindings.findChildViewById(rootView, id);
      if (permFloatText == null) {
        break missingId;
      }

      id = R.id.permOverlayText;
      TextView permOverlayText = ViewBindings.findChildViewById(rootView, id);
      if (permOverlayText == null) {
        break missingId;
      }

      id = R.id.permRowAccessibility;
      LinearLayout permRowAccessibility = ViewBindings.findChildViewById(rootView, id);
      if (permRowAccessibility == null) {
        break missingId;
      }

      id = R.id.permRowOverlay;
      LinearLayout permRowOverlay = ViewBindings.findChildViewById(rootView, id);
      if (permRowOverlay == null) {
        break missingId;
      }

      id = R.id.taskList;
      RecyclerView taskList = ViewBindings.findChildViewById(rootView, id);
      if (taskList == null) {
        break missingId;
      }

      id = R.id.taskSearch;
      EditText taskSearch = ViewBindings.findChildViewById(rootView, id);
      if (taskSearch == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityMainBinding((LinearLayout) rootView, btnAccessibility, btnCapture,
          btnFloatToggle, btnOverlay, btnRecord, btnSchedules, btnSettings, btnTemplates, emptyHint,
          fabNewTask, permAccessibilityText, permCaptureError, permCaptureText, permCard,
          permFloatText, permOverlayText, permRowAccessibility, permRowOverlay, taskList, taskSearch,
          toolbar);
    }
    // getResourceName turns the numeric id into its full package:type/entry name, so a missing
    // toolbar yields the message followed by a name ending in id/toolbar.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here rather than returning null means callers never receive a partly bound
    // instance.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

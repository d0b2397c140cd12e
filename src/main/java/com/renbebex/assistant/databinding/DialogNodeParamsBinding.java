/*
 * Binds the dialog_node_params layout, a ScrollView of parameter controls, to one typed field for
 * each of its 35 child views: a preview button, four labels, eight spinners, one checkbox and
 * twenty-one text fields. inflate loads the layout and gives the root to bind, which looks up
 * every child by id in alphabetical order and builds the binding only after all lookups succeed.
 * The first absent view aborts bind with a NullPointerException naming its resource, so every
 * field of a constructed instance is non-null. A control that other code hides still has to exist
 * in the layout, since bind requires all 35.
 */
package com.renbebex.assistant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renbebex.assistant.R;

public final class DialogNodeParamsBinding implements ViewBinding {
  /**
   * Kept private and returned by getRoot. The ScrollView wraps every control below it, so this one
   * view is what callers attach.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * The only Button in this binding; like every field here, it is final and assigned once by the
   * private constructor.
   */
  @NonNull
  public final Button btnPreview;

  /**
   * The four label fields are plain TextViews resolved by id like the inputs, and bind fails if
   * any label is absent.
   */
  @NonNull
  public final TextView labelConditionType;

  @NonNull
  public final TextView labelFail;

  @NonNull
  public final TextView labelNodeType;

  @NonNull
  public final TextView labelTemplate;

  /**
   * Spinner fields, eight in all. This binding sets no adapters on them, so their items and
   * selections depend on what other code supplies.
   */
  @NonNull
  public final Spinner paramConditionType;

  /**
   * The EditText fields hold raw text only. Nothing in this binding parses or validates their
   * contents, so any numeric value must be converted by the code that reads it.
   */
  @NonNull
  public final EditText paramDelay;

  @NonNull
  public final EditText paramDelayMax;

  @NonNull
  public final EditText paramDuration;

  @NonNull
  public final Spinner paramFailGotoSelect;

  @NonNull
  public final Spinner paramFailStrategy;

  @NonNull
  public final EditText paramFallbackX;

  @NonNull
  public final EditText paramFallbackY;

  /**
   * paramLongPress is the one CheckBox, so its state is read as checked or unchecked rather than
   * as text.
   */
  @NonNull
  public final CheckBox paramLongPress;

  @NonNull
  public final EditText paramLoopTimes;

  @NonNull
  public final EditText paramName;

  @NonNull
  public final Spinner paramNodeType;

  @NonNull
  public final EditText paramRegion;

  @NonNull
  public final Spinner paramRegionMode;

  @NonNull
  public final EditText paramRetry;

  @NonNull
  public final EditText paramRetryInterval;

  @NonNull
  public final EditText paramTarget;

  @NonNull
  public final Spinner paramTargetSelect;

  @NonNull
  public final Spinner paramTemplate;

  @NonNull
  public final EditText paramText;

  @NonNull
  public final EditText paramThreshold;

  @NonNull
  public final EditText paramTimeRange;

  @NonNull
  public final EditText paramVarName;

  @NonNull
  public final Spinner paramVarOp;

  @NonNull
  public final EditText paramVarValue;

  @NonNull
  public final EditText paramVarValue2;

  /**
   * paramX, paramX2, paramY and paramY2 are four separate EditTexts. The binding keeps no link
   * between them, so any pairing is up to the code that reads them.
   */
  @NonNull
  public final EditText paramX;

  @NonNull
  public final EditText paramX2;

  @NonNull
  public final EditText paramY;

  @NonNull
  public final EditText paramY2;

  /**
   * Thirty-five view parameters follow the root, in the same alphabetical order as the fields and
   * the lookups in bind. Many share the EditText or Spinner type, so a reordered argument list
   * still compiles while wiring the wrong control to a field.
   */
  private DialogNodeParamsBinding(@NonNull ScrollView rootView, @NonNull Button btnPreview,
      @NonNull TextView labelConditionType, @NonNull TextView labelFail,
      @NonNull TextView labelNodeType, @NonNull TextView labelTemplate,
      @NonNull Spinner paramConditionType, @NonNull EditText paramDelay,
      @NonNull EditText paramDelayMax, @NonNull EditText paramDuration,
      @NonNull Spinner paramFailGotoSelect, @NonNull Spinner paramFailStrategy,
      @NonNull EditText paramFallbackX, @NonNull EditText paramFallbackY,
      @NonNull CheckBox paramLongPress, @NonNull EditText paramLoopTimes,
      @NonNull EditText paramName, @NonNull Spinner paramNodeType, @NonNull EditText paramRegion,
      @NonNull Spinner paramRegionMode, @NonNull EditText paramRetry,
      @NonNull EditText paramRetryInterval, @NonNull EditText paramTarget,
      @NonNull Spinner paramTargetSelect, @NonNull Spinner paramTemplate,
      @NonNull EditText paramText, @NonNull EditText paramThreshold,
      @NonNull EditText paramTimeRange, @NonNull EditText paramVarName,
      @NonNull Spinner paramVarOp, @NonNull EditText paramVarValue,
      @NonNull EditText paramVarValue2, @NonNull EditText paramX, @NonNull EditText paramX2,
      @NonNull EditText paramY, @NonNull EditText paramY2) {
    // Plain field assignments: no view is inflated, searched or altered here, so construction
    // costs nothing beyond the lookups already done in bind.
    this.rootView = rootView;
    this.btnPreview = btnPreview;
    this.labelConditionType = labelConditionType;
    this.labelFail = labelFail;
    this.labelNodeType = labelNodeType;
    this.labelTemplate = labelTemplate;
    this.paramConditionType = paramConditionType;
    this.paramDelay = paramDelay;
    this.paramDelayMax = paramDelayMax;
    this.paramDuration = paramDuration;
    this.paramFailGotoSelect = paramFailGotoSelect;
    this.paramFailStrategy = paramFailStrategy;
    this.paramFallbackX = paramFallbackX;
    this.paramFallbackY = paramFallbackY;
    this.paramLongPress = paramLongPress;
    this.paramLoopTimes = paramLoopTimes;
    this.paramName = paramName;
    this.paramNodeType = paramNodeType;
    this.paramRegion = paramRegion;
    this.paramRegionMode = paramRegionMode;
    this.paramRetry = paramRetry;
    this.paramRetryInterval = paramRetryInterval;
    this.paramTarget = paramTarget;
    this.paramTargetSelect = paramTargetSelect;
    this.paramTemplate = paramTemplate;
    this.paramText = paramText;
    this.paramThreshold = paramThreshold;
    this.paramTimeRange = paramTimeRange;
    this.paramVarName = paramVarName;
    this.paramVarOp = paramVarOp;
    this.paramVarValue = paramVarValue;
    this.paramVarValue2 = paramVarValue2;
    this.paramX = paramX;
    this.paramX2 = paramX2;
    this.paramY = paramY;
    this.paramY2 = paramY2;
  }

  /**
   * Returns the ScrollView type rather than plain View, so callers can use scrolling methods
   * without a cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogNodeParamsBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent and false attach, so the root is inflated without layout params from any
    // container and is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogNodeParamsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given to the inflater only to shape layout params. Attachment is passed as
    // false here and honored by the addView below, which needs a non-null parent when the flag is
    // true.
    View root = inflater.inflate(R.layout.dialog_node_params, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any view whose subtree holds these ids, such as a root inflated elsewhere, but the
   * root itself must be a ScrollView for the final cast.
   */
  @NonNull
  public static DialogNodeParamsBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      // Thirty-five sequential lookups each search the subtree below rootView, so calling bind
      // once per inflated layout and reusing the fields avoids repeating that work.
      id = R.id.btnPreview;
      Button btnPreview = ViewBindings.findChildViewById(rootView, id);
      if (btnPreview == null) {
        break missingId;
      }

      id = R.id.labelConditionType;
      TextView labelConditionType = ViewBindings.findChildViewById(rootView, id);
      if (labelConditionType == null) {
        break missingId;
      }

      id = R.id.labelFail;
      TextView labelFail = ViewBindings.findChildViewById(rootView, id);
      if (labelFail == null) {
        break missingId;
      }

      id = R.id.labelNodeType;
      TextView labelNodeType = ViewBindings.findChildViewById(rootView, id);
      if (labelNodeType == null) {
        break missingId;
      }

      id = R.id.labelTemplate;
      TextView labelTemplate = ViewBindings.findChildViewById(rootView, id);
      if (labelTemplate == null) {
        break missingId;
      }

      id = R.id.paramConditionType;
      Spinner paramConditionType = ViewBindings.findChildViewById(rootView, id);
      if (paramConditionType == null) {
        break missingId;
      }

      id = R.id.paramDelay;
      EditText paramDelay = ViewBindings.findChildViewById(rootView, id);
      if (paramDelay == null) {
        break missingId;
      }

      id = R.id.paramDelayMax;
      EditText paramDelayMax = ViewBindings.findChildViewById(rootView, id);
      if (paramDelayMax == null) {
        break missingId;
      }

      id = R.id.paramDuration;
      EditText paramDuration = ViewBindings.findChildViewById(rootView, id);
      if (paramDuration == null) {
        break missingId;
      }

      id = R.id.paramFailGotoSelect;
      Spinner paramFailGotoSelect = ViewBindings.findChildViewById(rootView, id);
      if (paramFailGotoSelect == null) {
        break missingId;
      }

      id = R.id.paramFailStrategy;
      Spinner paramFailStrategy = ViewBindings.findChildViewById(rootView, id);
      if (paramFailStrategy == null) {
        break missingId;
      }

      id = R.id.paramFallbackX;
      EditText paramFallbackX = ViewBindings.findChildViewById(rootView, id);
      if (paramFallbackX == null) {
        break missingId;
      }

      id = R.id.paramFallbackY;
      EditText paramFallbackY = ViewBindings.findChildViewById(rootView, id);
      if (paramFallbackY == null) {
        break missingId;
      }

      // The CheckBox lookup relies on the same inferred cast as the others. If this id pointed at
      // a plain TextView, the assignment would throw ClassCastException instead of breaking out.
      id = R.id.paramLongPress;
      CheckBox paramLongPress = ViewBindings.findChildViewById(rootView, id);
      if (paramLongPress == null) {
        break missingId;
      }

      id = R.id.paramLoopTimes;
      EditText paramLoopTimes = ViewBindings.findChildViewById(rootView, id);
      if (paramLoopTimes == null) {
        break missingId;
      }

      id = R.id.paramName;
      EditText paramName = ViewBindings.findChildViewById(rootView, id);
      if (paramName == null) {
        break missingId;
      }

      id = R.id.paramNodeType;
      Spinner paramNodeType = ViewBindings.findChildViewById(rootView, id);
      if (paramNodeType == null) {
        break missingId;
      }

      // Example: if paramRegion were absent, the first seventeen lookups succeed, id holds
      // R.id.paramRegion at the break, and paramRegionMode through paramY2 are never searched.
      id = R.id.paramRegion;
      EditText paramRegion = ViewBindings.findChildViewById(rootView, id);
      if (paramRegion == null) {
        break missingId;
      }

      id = R.id.paramRegionMode;
      Spinner paramRegionMode = ViewBindings.findChildViewById(rootView, id);
      if (paramRegionMode == null) {
        break missingId;
      }

      id = R.id.paramRetry;
      EditText paramRetry = ViewBindings.findChildViewById(rootView, id);
      if (paramRetry == null) {
        break missingId;
      }

      id = R.id.paramRetryInterval;
      EditText paramRetryInterval = ViewBindings.findChildViewById(rootView, id);
      if (paramRetryInterval == null) {
        break missingId;
      }

      id = R.id.paramTarget;
      EditText paramTarget = ViewBindings.findChildViewById(rootView, id);
      if (paramTarget == null) {
        break missingId;
      }

      id = R.id.paramTargetSelect;
      Spinner paramTargetSelect = ViewBindings.findChildViewById(rootView, id);
      if (paramTargetSelect == null) {
        break missingId;
      }

      id = R.id.paramTemplate;
      Spinner paramTemplate = ViewBindings.findChildViewById(rootView, id);
      if (paramTemplate == null) {
        break missingId;
      }

      id = R.id.paramText;
      EditText paramText = ViewBindings.findChildViewById(rootView, id);
      if (paramText == null) {
        break missingId;
      }

      id = R.id.paramThreshold;
      EditText paramThreshold = ViewBindings.findChildViewById(rootView, id);
      if (paramThreshold == null) {
        break missingId;
      }

      id = R.id.paramTimeRange;
      EditText paramTimeRange = ViewBindings.findChildViewById(rootView, id);
      if (paramTimeRange == null) {
        break missingId;
      }

      id = R.id.paramVarName;
      EditText paramVarName = ViewBindings.findChildViewById(rootView, id);
      if (paramVarName == null) {
        break missingId;
      }

      id = R.id.paramVarOp;
      Spinner paramVarOp = ViewBindings.findChildViewById(rootView, id);
      if (paramVarOp == null) {
        break missingId;
      }

      id = R.id.paramVarValue;
      EditText paramVarValue = ViewBindings.findChildViewById(rootView, id);
      if (paramVarValue == null) {
        break missingId;
      }

      id = R.id.paramVarValue2;
      EditText paramVarValue2 = ViewBindings.findChildViewById(rootView, id);
      if (paramVarValue2 == null) {
        break missingId;
      }

      id = R.id.paramX;
      EditText paramX = ViewBindings.findChildViewById(rootView, id);
      if (paramX == null) {
        break missingId;
      }

      id = R.id.paramX2;
      EditText paramX2 = ViewBindings.findChildViewById(rootView, id);
      if (paramX2 == null) {
        break missingId;
      }

      id = R.id.paramY;
      EditText paramY = ViewBindings.findChildViewById(rootView, id);
      if (paramY == null) {
        break missingId;
      }

      id = R.id.paramY2;
      EditText paramY2 = ViewBindings.findChildViewById(rootView, id);
      if (paramY2 == null) {
        break missingId;
      }

      // Passes the 35 views positionally into the constructor. The cast to ScrollView throws
      // ClassCastException if the layout root is another type, even after every child was found.
      return new DialogNodeParamsBinding((ScrollView) rootView, btnPreview, labelConditionType,
          labelFail, labelNodeType, labelTemplate, paramConditionType, paramDelay, paramDelayMax,
          paramDuration, paramFailGotoSelect, paramFailStrategy, paramFallbackX, paramFallbackY,
          paramLongPress, paramLoopTimes, paramName, paramNodeType, paramRegion, paramRegionMode,
          paramRetry, paramRetryInterval, paramTarget, paramTargetSelect, paramTemplate, paramText,
          paramThreshold, paramTimeRange, paramVarName, paramVarOp, paramVarValue, paramVarValue2,
          paramX, paramX2, paramY, paramY2);
    }
    // getResourceName gives the package:id/name form, so the example above would report a name
    // ending in id/paramRegion. The thrown type is NullPointerException, so any handler for this
    // failure has to catch that class.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

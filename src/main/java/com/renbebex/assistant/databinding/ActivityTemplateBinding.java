/*
 * Wraps an inflated activity_template layout so callers reach its floating action button, recycler
 * list and toolbar through typed fields instead of repeated id lookups. Either inflate overload
 * loads the layout and hands the root to bind. bind looks up each child by id and builds the
 * instance only when all three are present; otherwise it throws. The root must be a LinearLayout,
 * and getRoot returns it for use as the screen's content view.
 */
package com.renbebex.assistant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.renbebex.assistant.R;

public final class ActivityTemplateBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FloatingActionButton fabAlbum;

  @NonNull
  public final RecyclerView templateList;

  @NonNull
  public final MaterialToolbar toolbar;

  private ActivityTemplateBinding(@NonNull LinearLayout rootView,
      @NonNull FloatingActionButton fabAlbum, @NonNull RecyclerView templateList,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.fabAlbum = fabAlbum;
    this.templateList = templateList;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTemplateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTemplateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for it. Attachment is left
    // false here and done by addView below, so a true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_template, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTemplateBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Lookups run in field order, and findChildViewById searches below rootView without matching
    // rootView itself. Once one returns null, the later ids are not checked.
    missingId: {
      id = R.id.fabAlbum;
      FloatingActionButton fabAlbum = ViewBindings.findChildViewById(rootView, id);
      if (fabAlbum == null) {
        break missingId;
      }

      id = R.id.templateList;
      RecyclerView templateList = ViewBindings.findChildViewById(rootView, id);
      if (templateList == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a LinearLayout, even when
      // every child was found.
      return new ActivityTemplateBinding((LinearLayout) rootView, fabAlbum, templateList, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

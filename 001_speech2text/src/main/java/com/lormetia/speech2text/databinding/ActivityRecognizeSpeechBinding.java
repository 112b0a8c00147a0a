/*
 * Holds direct references to ten views of the speech-recognition screen and its ConstraintLayout
 * root, so an activity can reach them without repeated lookups. A caller either inflates the
 * layout through an inflate overload or passes an already inflated view to bind; both paths end in
 * bind, which finds each view by ID and builds the instance. Every field is final and set once in
 * the private constructor, so the references never change after binding.
 */
package com.lormetia.speech2text.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;
import com.lormetia.speech2text.R;

public final class ActivityRecognizeSpeechBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageButton btnCopy;

  @NonNull
  public final AppCompatImageButton btnShare;

  @NonNull
  public final AppCompatImageButton btnSpeak;

  @NonNull
  public final Group groupContent;

  @NonNull
  public final MaterialButton ibHead;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final ScrollView svContent;

  @NonNull
  public final MaterialTextView tvFailure;

  @NonNull
  public final TextView tvSpeechText;

  @NonNull
  public final TextView tvSpeechTranslation;

  /**
   * Private so instances come only from bind, which has already checked that each view exists.
   */
  private ActivityRecognizeSpeechBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageButton btnCopy, @NonNull AppCompatImageButton btnShare,
      @NonNull AppCompatImageButton btnSpeak, @NonNull Group groupContent,
      @NonNull MaterialButton ibHead, @NonNull ProgressBar progressBar,
      @NonNull ScrollView svContent, @NonNull MaterialTextView tvFailure,
      @NonNull TextView tvSpeechText, @NonNull TextView tvSpeechTranslation) {
    this.rootView = rootView;
    this.btnCopy = btnCopy;
    this.btnShare = btnShare;
    this.btnSpeak = btnSpeak;
    this.groupContent = groupContent;
    this.ibHead = ibHead;
    this.progressBar = progressBar;
    this.svContent = svContent;
    this.tvFailure = tvFailure;
    this.tvSpeechText = tvSpeechText;
    this.tvSpeechTranslation = tvSpeechTranslation;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRecognizeSpeechBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the layout_* attributes on the layout's root element are not applied by
    // the inflater.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRecognizeSpeechBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached, passing the parent only so the root's layout parameters can be
    // resolved, then attaches by hand; parent must be non-null when attachToParent is true, or
    // addView fails.
    View root = inflater.inflate(R.layout.activity_recognize_speech, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRecognizeSpeechBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores its ID in id before the lookup, so a break leaves id holding the first ID
    // not found, checked in the order btn_copy through tv_speech_translation.
    missingId: {
      id = R.id.btn_copy;
      AppCompatImageButton btnCopy = rootView.findViewById(id);
      if (btnCopy == null) {
        break missingId;
      }

      id = R.id.btn_share;
      AppCompatImageButton btnShare = rootView.findViewById(id);
      if (btnShare == null) {
        break missingId;
      }

      id = R.id.btn_speak;
      AppCompatImageButton btnSpeak = rootView.findViewById(id);
      if (btnSpeak == null) {
        break missingId;
      }

      id = R.id.group_content;
      Group groupContent = rootView.findViewById(id);
      if (groupContent == null) {
        break missingId;
      }

      id = R.id.ib_head;
      MaterialButton ibHead = rootView.findViewById(id);
      if (ibHead == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.sv_content;
      ScrollView svContent = rootView.findViewById(id);
      if (svContent == null) {
        break missingId;
      }

      id = R.id.tv_failure;
      MaterialTextView tvFailure = rootView.findViewById(id);
      if (tvFailure == null) {
        break missingId;
      }

      id = R.id.tv_speech_text;
      TextView tvSpeechText = rootView.findViewById(id);
      if (tvSpeechText == null) {
        break missingId;
      }

      id = R.id.tv_speech_translation;
      TextView tvSpeechTranslation = rootView.findViewById(id);
      if (tvSpeechTranslation == null) {
        break missingId;
      }

      // The cast requires the inflated root to be a ConstraintLayout; any other root type throws
      // ClassCastException here.
      return new ActivityRecognizeSpeechBinding((ConstraintLayout) rootView, btnCopy, btnShare,
          btnSpeak, groupContent, ibHead, progressBar, svContent, tvFailure, tvSpeechText,
          tvSpeechTranslation);
    }
    // Turns the numeric ID into its full resource name, for example
    // "com.lormetia.speech2text:id/tv_failure" when that view is the first one missing.
    String missingId = rootView.getResources().getResourceName(id);
    // Fails at bind time instead of returning a binding with null fields.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

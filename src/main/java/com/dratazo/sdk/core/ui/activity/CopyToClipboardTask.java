/*
 * Puts a shared-file URI on the clipboard when the activity's prepareShareFile returns one for the
 * text. Otherwise it puts the text itself.
 */
package com.dratazo.sdk.core.ui.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public final class CopyToClipboardTask implements Runnable {

  public final PSCProjectFolderActivity activity;
  public final String text;

  public CopyToClipboardTask(PSCProjectFolderActivity activity, String text) {
    this.activity = activity;
    this.text = text;
  }

  @Override
  public void run() {
    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(
        Context.CLIPBOARD_SERVICE);

    PSCProjectFolderActivity.SharedFile data = this.activity.prepareShareFile(text);

    ClipData clip = data != null ?
        ClipData.newUri(this.activity.getContentResolver(), "URI", data.uri)
        :
        ClipData.newPlainText("label", this.text);
    // Nothing is copied if the clipboard service is unavailable.
    if (clipboard != null && clip != null) {
      clipboard.setPrimaryClip(clip);
    }
  }
}

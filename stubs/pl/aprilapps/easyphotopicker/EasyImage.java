// Small replacement for the EasyImage picture picker, which no registry here serves: opens a
// chooser for an image and copies the picked one into a file of the app's cache.
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns the chooser's result into callbacks: it gathers URIs from the clip data, or else the
 * single data URI, and reports none as a cancel. It copies every URI to its own temp file, and any
 * IOException or RuntimeException during copying goes to onImagePickerError instead of
 * onMediaFilesPicked.
 */
public final class EasyImage {

  /** Request code of the chooser; results with any other code are not the picker's. */
  static final int REQUEST_CODE = 34961;

  public interface EasyImageStateHandler {
    Bundle restoreEasyImageState();

    void saveEasyImageState(Bundle bundle);
  }

  private final String chooserTitle;
  private final boolean allowMultiple;

  private EasyImage(String chooserTitle, boolean allowMultiple) {
    this.chooserTitle = chooserTitle;
    this.allowMultiple = allowMultiple;
  }

  public void openChooser(Activity activity) {
    Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
    pick.setType("image/*");
    pick.addCategory(Intent.CATEGORY_OPENABLE);
    pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
    activity.startActivityForResult(Intent.createChooser(pick, chooserTitle), REQUEST_CODE);
  }

  public void handleActivityResult(
      int requestCode, int resultCode, Intent data, Activity activity, DefaultCallback callbacks) {
    if (requestCode != REQUEST_CODE) {
      return;
    }
    List<Uri> uris = new ArrayList<>();
    if (resultCode == Activity.RESULT_OK && data != null) {
      ClipData clip = data.getClipData();
      if (clip != null) {
        for (int i = 0; i < clip.getItemCount(); i++) {
          uris.add(clip.getItemAt(i).getUri());
        }
      } else if (data.getData() != null) {
        uris.add(data.getData());
      }
    }
    if (uris.isEmpty()) {
      callbacks.onCanceled(MediaSource.CHOOSER);
      return;
    }
    try {
      MediaFile[] files = new MediaFile[uris.size()];
      for (int i = 0; i < files.length; i++) {
        files[i] = new MediaFile(copyToCache(activity, uris.get(i)));
      }
      callbacks.onMediaFilesPicked(files, MediaSource.CHOOSER);
    } catch (IOException | RuntimeException e) {
      callbacks.onImagePickerError(e, MediaSource.CHOOSER);
    }
  }

  private static File copyToCache(Context context, Uri uri) throws IOException {
    File file = File.createTempFile("picked", ".img", context.getCacheDir());
    try (InputStream in = context.getContentResolver().openInputStream(uri);
        OutputStream out = new FileOutputStream(file)) {
      if (in == null) {
        throw new IOException("Cannot read " + uri);
      }
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) != -1; ) {
        out.write(buffer, 0, n);
      }
    }
    return file;
  }

  public static final class Builder {
    private String chooserTitle = "";
    private boolean allowMultiple;

    public Builder(Context context) {}

    public Builder setChooserTitle(String chooserTitle) {
      this.chooserTitle = chooserTitle;
      return this;
    }

    public Builder allowMultiple(boolean allowMultiple) {
      this.allowMultiple = allowMultiple;
      return this;
    }

    /** The chooser keeps no state across a recreated activity, so there is nothing to hand it. */
    public Builder setStateHandler(EasyImageStateHandler stateHandler) {
      return this;
    }

    public EasyImage build() {
      return new EasyImage(chooserTitle, allowMultiple);
    }
  }
}

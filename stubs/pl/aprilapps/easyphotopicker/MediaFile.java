// Part of the small replacement for the EasyImage picture picker (see EasyImage.java): a picked
// image, copied into the app's cache.
package pl.aprilapps.easyphotopicker;

import java.io.File;

public final class MediaFile {

  private final File file;

  /**
   * EasyImage's MediaFile also holds the picked Uri; this one holds only the file.
   */
  MediaFile(File file) {
    this.file = file;
  }

  public File getFile() {
    return file;
  }
}

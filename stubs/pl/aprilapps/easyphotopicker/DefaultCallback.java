// Part of the small replacement for the EasyImage picture picker (see EasyImage.java): what the
// picker tells its caller.
package pl.aprilapps.easyphotopicker;

public abstract class DefaultCallback {

  public abstract void onImagePickerError(Throwable error, MediaSource source);

  public abstract void onMediaFilesPicked(MediaFile[] imageFiles, MediaSource source);

  public void onCanceled(MediaSource source) {}
}

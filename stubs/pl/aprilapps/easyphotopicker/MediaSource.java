// Part of the small replacement for the EasyImage picture picker (see EasyImage.java): where a
// picked image came from.
package pl.aprilapps.easyphotopicker;

public enum MediaSource {
  /**
   * EasyImage also has gallery and camera sources; this stub has only CHOOSER.
   */
  CHOOSER
}

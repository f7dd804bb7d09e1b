/*
 * Lets callers show or hide a banner ad and resume it.
 */
package com.dormero.facecensor.ads;

public interface AdBannerControl {
    void setEnabled(boolean enabled);

    void resume();
}

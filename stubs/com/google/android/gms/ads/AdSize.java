// Stand-in for the ads SDK (com.google.android.gms:play-services-ads), which no registry here
// serves: the size of a banner in dp.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    final int width;
    final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}

// Stand-in for the ads SDK (com.google.android.gms:play-services-ads), which no registry here
// serves: a request for one ad, which the stand-in AdView answers with a placeholder.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

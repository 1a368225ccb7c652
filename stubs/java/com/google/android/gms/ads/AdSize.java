// Stand-in for the Google Mobile Ads library (com.google.android.gms.ads), written from this
// project's callers.
package com.google.android.gms.ads;

/**
 * A banner size. The project only asks for the smart banner, which spans the screen width with
 * automatic height (-1 and -2 as width and height).
 */
public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}

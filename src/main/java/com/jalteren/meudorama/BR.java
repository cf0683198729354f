package com.jalteren.meudorama;

/**
 * Ids of the bindable properties of CustomPlayerViewModel, one per {@code @Bindable} getter (what the data-binding
 * compiler would generate; PlayerActivity listens to them and updates its views).
 */
public class BR {
    public static final int controlsVisible = 1;
    public static final int loadingComplete = 2;
    public static final int loadingNow = 3;
    public static final int playbackImageRes = 4;
}

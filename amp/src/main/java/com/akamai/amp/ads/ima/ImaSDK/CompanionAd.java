package com.akamai.amp.ads.ima.ImaSDK;

import android.view.ViewGroup;

/**
 * A place in the app's layout for a companion ad of the given size, in pixels.
 */
public class CompanionAd {

    private final ViewGroup companionContainer;
    private final int companionWidth;
    private final int companionHeight;

    public CompanionAd(ViewGroup companionContainer, int companionWidth, int companionHeight) {
        this.companionContainer = companionContainer;
        this.companionWidth = companionWidth;
        this.companionHeight = companionHeight;
    }

    public ViewGroup getCompanionContainer() {
        return companionContainer;
    }

    public int getCompanionWidth() {
        return companionWidth;
    }

    public int getCompanionHeight() {
        return companionHeight;
    }
}

/*
 * Intro carousel page whose only own part is its picture, handed to the base page through
 * getImageResource.
 */
package com.lorlador.android.fragments;

import com.lorlador.android.R;

/**
 * The intro page about keeping files safe.
 */
public class IntroSecureFragment extends BaseIntroFragment {

    public static IntroSecureFragment newInstance() {
        return new IntroSecureFragment();
    }

    @Override
    protected int getImageResource() {
        return R.drawable.intro_secure;
    }
}

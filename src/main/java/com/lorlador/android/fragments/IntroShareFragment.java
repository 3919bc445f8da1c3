/*
 * Intro carousel page that only supplies its picture to the base page through getImageResource.
 */
package com.lorlador.android.fragments;

import com.lorlador.android.R;

/**
 * The intro page about sharing files.
 */
public class IntroShareFragment extends BaseIntroFragment {

    public static IntroShareFragment newInstance() {
        return new IntroShareFragment();
    }

    @Override
    protected int getImageResource() {
        return R.drawable.intro_share;
    }
}

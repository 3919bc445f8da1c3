package com.lorlador.android.fragments;

import com.lorlador.android.R;

/**
 * The intro page about reaching your files from anywhere.
 */
public class IntroAccessFragment extends BaseIntroFragment {

    public static IntroAccessFragment newInstance() {
        return new IntroAccessFragment();
    }

    @Override
    protected int getImageResource() {
        return R.drawable.intro_access;
    }
}

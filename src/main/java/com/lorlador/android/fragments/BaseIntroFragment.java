package com.lorlador.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorlador.android.R;

/**
 * A page of the intro carousel: one picture; its title and description are the activity's.
 */
public abstract class BaseIntroFragment extends Fragment {

    /** The picture of the page. */
    protected abstract int getImageResource();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intro_page, container, false);
        ((ImageView) view.findViewById(R.id.intro_page_image)).setImageResource(getImageResource());
        return view;
    }
}

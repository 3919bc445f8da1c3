/*
 * Builds an in-memory list of uploaded images once in onCreate, from one of three database queries
 * chosen by the action argument, and pages through it with a ViewPager created in code. The
 * current index lives in the fragment's arguments under the position key: it is written after
 * loading and on every page change, and getPrimaryItem reads it back. After each change the host
 * activity's intent, title and item info are refreshed, so the host must be a ViewPhotoActivity.
 * Tapping an image asks that activity to toggle its action bar.
 */
package com.lorlador.android.fragments;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.activities.ViewPhotoActivity;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.datamodels.Album;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.services.LorladorFavoriteService;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows photos one at a time, full screen, swiping to the next: the photos of the album
 * (ACTION_VIEW_ALBUM; all photos without an album), of the folder of the photo
 * (ACTION_VIEW_PHOTOS_IN_FOLDER) or the favorite photos (ACTION_VIEW_PHOTOS_IN_FAVORITES),
 * starting at the photo given. A tap shows or hides the action bar.
 */
public class ViewPhotoFragment extends Fragment {

    private static final String ACTION_VIEW_PHOTOS_IN_FOLDER =
            "com.lorlador.android.activities.ACTION_VIEW_PHOTOS_IN_FOLDER";
    private static final String ACTION_VIEW_PHOTOS_IN_FAVORITES =
            "com.lorlador.android.activities.ACTION_VIEW_PHOTOS_IN_FAVORITES";

    /**
     * Filled once, in query sort order. The adapter, the stored position and getPrimaryItem all
     * index into it.
     */
    private final List<NewInfraFileMetaData> mPhotos = new ArrayList<NewInfraFileMetaData>();
    private ViewPager mPager;

    public static ViewPhotoFragment newInstance(String action, Album album, int position,
            NewInfraFileMetaData file) {
        Bundle args = new Bundle();
        args.putString(ViewPhotoActivity.VIEW_ACTION, action);
        args.putParcelable(ViewPhotoActivity.EXTRA_CURRENT_ALBUM, album);
        args.putInt(ViewPhotoActivity.EXTRA_CURRENT_PHOTO_POSITION, position);
        args.putParcelable("file_metadata", file);
        ViewPhotoFragment f = new ViewPhotoFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loading happens before the view exists, so the pager has its items and starting index as
        // soon as it is built.
        loadPhotos();
    }

    private void loadPhotos() {
        Bundle args = getArguments();
        String action = args.getString(ViewPhotoActivity.VIEW_ACTION);
        Album album = args.getParcelable(ViewPhotoActivity.EXTRA_CURRENT_ALBUM);
        NewInfraFileMetaData file = args.getParcelable("file_metadata");
        NewInfraLorladorDatabase db = NewInfraLorladorDatabase.getInstance(getActivity());
        // The saved photo sort preference orders all three queries.
        int sort = new ApplicationPreferences(getActivity()).getPhotoSortType();
        Cursor c;
        if (ACTION_VIEW_PHOTOS_IN_FOLDER.equals(action)) {
            // The folder mode reads the parent of the given file, so a file argument is required
            // here.
            c = db.getItemsInPathAsCursor(file.mParent, null, sort);
        } else if (ACTION_VIEW_PHOTOS_IN_FAVORITES.equals(action)) {
            c = db.getFileFromFavorites("%image%", null, sort);
        } else {
            c = db.getPhotos(album == null ? null : album.mId, null, sort);
        }
        try {
            while (c.moveToNext()) {
                NewInfraFileMetaData photo = NewInfraFileMetaData.getMetaFromCursor(c);
                // A row is kept only when it is uploaded and its mime type starts with "image":
                // "image/png" is kept, while "video/mp4" or a null mime type is dropped.
                if (photo.mIsUploaded && photo.mMime != null && photo.mMime.startsWith("image")) {
                    mPhotos.add(photo);
                }
            }
        } finally {
            c.close();
        }
        // Starts from the position that was passed in, then switches to the index of the list
        // entry with the same id as the given file. If the file sits at index 3, start becomes 3;
        // if no id matches, the passed position stays.
        int start = args.getInt(ViewPhotoActivity.EXTRA_CURRENT_PHOTO_POSITION);
        for (int i = 0; file != null && i < mPhotos.size(); i++) {
            if (mPhotos.get(i).mId.equals(file.mId)) {
                start = i;
            }
        }
        // When filtering leaves nothing but a file was given, that file is shown on its own so the
        // pager is not empty.
        if (mPhotos.isEmpty() && file != null) {
            mPhotos.add(file);
        }
        // The arguments act as the store for the current index, read by onCreateView and
        // getPrimaryItem.
        args.putInt(ViewPhotoActivity.EXTRA_CURRENT_PHOTO_POSITION, start);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mPager = new ViewPager(getActivity());
        // A fixed id lets the ViewPager save and restore its own state.
        mPager.setId(R.id.view_photo_pager);
        mPager.setAdapter(new PhotoPagerAdapter());
        // The listener is added afterwards, so this first positioning triggers no callback; the
        // first refresh comes from onActivityCreated.
        mPager.setCurrentItem(getArguments().getInt(ViewPhotoActivity.EXTRA_CURRENT_PHOTO_POSITION));
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The new index is stored first because showingPhotoChanged reads it through
                // getPrimaryItem.
                getArguments().putInt(ViewPhotoActivity.EXTRA_CURRENT_PHOTO_POSITION, position);
                showingPhotoChanged();
            }
        });
        return mPager;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The activity exists by now, so the starting photo can be pushed to it.
        showingPhotoChanged();
    }

    /** The activity shows the menu of the photo on screen. */
    private void showingPhotoChanged() {
        ViewPhotoActivity activity = (ViewPhotoActivity) getActivity();
        // The activity's intent always carries the photo on screen under "file_metadata",
        // replacing the one it was started with.
        activity.getIntent().putExtra("file_metadata", getPrimaryItem());
        activity.setTitle(getPrimaryItem().mName);
        activity.updateCurrentItemInfo();
    }

    /** The photo on screen. */
    public NewInfraFileMetaData getPrimaryItem() {
        // Reads the index stored in the arguments, so it follows the last page selected.
        return mPhotos.get(getArguments().getInt(ViewPhotoActivity.EXTRA_CURRENT_PHOTO_POSITION));
    }

    public boolean isCurrentFavorite() {
        return getPrimaryItem().mIsFavorite;
    }

    /** Makes the photo on screen a favorite, or no longer one. */
    public void updateFavoriteState() {
        NewInfraFileMetaData photo = getPrimaryItem();
        // The in-memory flag is flipped first, then the service call for the new state is made.
        // The refresh lets the activity show the new state.
        photo.mIsFavorite = !photo.mIsFavorite;
        if (photo.mIsFavorite) {
            LorladorFavoriteService.favoriteService(getActivity(), photo);
        } else {
            LorladorFavoriteService.unfavoriteService(getActivity(), photo);
        }
        showingPhotoChanged();
    }

    private class PhotoPagerAdapter extends PagerAdapter {

        /**
         * Shared by every page: a placeholder shows while loading and on failure, and images are
         * cached in memory and on disk.
         */
        private final DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_grid_photo_default)
                .showImageOnFail(R.drawable.ic_grid_photo_default)
                .cacheInMemory(true).cacheOnDisk(true).build();

        @Override
        public int getCount() {
            return mPhotos.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its ImageView itself, as instantiateItem returns it.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            NewInfraFileMetaData photo = mPhotos.get(position);
            ImageView image = new ImageView(getActivity());
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            String uri;
            // The local copy is used only when its download is complete and its path is known;
            // otherwise the api builds a remote URL.
            if (photo.mDownloadComplete && photo.mLocalPath != null) {
                uri = Uri.fromFile(new File(photo.mLocalPath)).toString();
            } else {
                uri = NewInfraLorladorApi.getInstance(getActivity()).fileUrlBuilderUtil(photo);
            }
            ImageLoader.getInstance().displayImage(uri, image, mOptions);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ViewPhotoActivity) getActivity()).toggleActionBar();
                }
            });
            // The view must be in the container before it is returned; destroyItem removes the
            // same view.
            container.addView(image);
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}

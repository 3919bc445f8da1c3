/*
 * Binds cursor rows to grid cells for one of three kinds of content, fixed at construction: photo
 * albums, photos or videos. The adapter type drives three switches that must agree: the layout
 * newView inflates, the bind method bindView calls, and the placeholder drawables built into the
 * shared image options. Each bind method maps the current row into a model object, asks the API
 * singleton for a "medium" thumbnail URL, hands it to the image loader, and stores the model as
 * the cell's tag. Any other type value makes newView return null and bindView do nothing.
 */
package com.lorlador.android.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlador.android.R;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.datamodels.Album;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class GridViewAdapter extends LorladorBaseCursorAdapter {

	/**
	 * These three values are the only ones the switches in newView, bindView and
	 * setupDisplayImageOptions recognise.
	 */
	public static final int TYPE_PHOTO_ALBUM_ADAPTER = 1;
	public static final int TYPE_PHOTO_ADAPTER = 3;
	public static final int TYPE_VIDEO_ADAPTER = 4;

	private LayoutInflater mInflater;

	private int mAdapterType;

	/**
	 * Built once in the constructor and shared by every cell this adapter binds.
	 */
	private DisplayImageOptions mDisplayImageOptions;

	public GridViewAdapter(Context context, Cursor c, int flags,
			int adapterType) {
		super(context, c, flags);
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mAdapterType = adapterType;
		// Must run after mAdapterType is assigned, because the options switch reads it; called
		// earlier it would see 0 and set no placeholders.
		setupDisplayImageOptions();
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		switch (mAdapterType) {
		case TYPE_PHOTO_ALBUM_ADAPTER:
			bindAlbum(view, context, cursor);
			break;
		case TYPE_PHOTO_ADAPTER:
			bindPhoto(view, context, cursor);
			break;
		case TYPE_VIDEO_ADAPTER:
			bindVideo(view, context, cursor);
			break;
		}
	}

	/**
	 * Only calls changeCursor; animate is not read.
	 */
	public void changeCursorWithAnimation(Cursor c, boolean animate) {
		changeCursor(c);
	}

	public void bindAlbum(View view, Context context, Cursor cursor) {
		Album album = new Album();
		Album.mapAlbumFromCursor(cursor, album);
		ImageView iv = (ImageView) view
				.findViewById(R.id.photo_album_thumbnail);

		// bindAlbum is reached from bindView only for the album type, so there this always holds
		// and the album gets type 2 before its cover URL is requested.
		if (mAdapterType == TYPE_PHOTO_ALBUM_ADAPTER) {
			album.mAlbumType = 2;
		}

		String thumbnailUrl = null;

		// With no cover path the URL stays null, and the loader shows the album placeholder set
		// through showImageForEmptyUri.
		if (album.mAlbumCoverPath != null) {
			thumbnailUrl = NewInfraLorladorApi.getInstance(context)
					.getAlbumCoverArtUrl(album, "medium");
		}

		ImageLoader.getInstance().displayImage(thumbnailUrl, iv,
				mDisplayImageOptions);
		// Stores the mapped album on the cell, so later readers of the tag get this row's data
		// rather than a recycled one.
		view.setTag(album);

		TextView albumName = (TextView) view
				.findViewById(R.id.photo_album_name);
		TextView count = (TextView) view.findViewById(R.id.photo_album_info);
		ImageView favoriteStar = (ImageView) view
				.findViewById(R.id.photo_album_favorite_star);
		albumName.setText(album.mName);

		int number = album.mCount;
		count.setText(String.valueOf(number));

		// INVISIBLE rather than GONE keeps the star's space, so the cell layout does not shift
		// between favourite and non-favourite rows.
		if (album.mIsFavorite) {
			favoriteStar.setVisibility(View.VISIBLE);
		} else {
			favoriteStar.setVisibility(View.INVISIBLE);
		}
	}

	public void bindPhoto(View view, Context context, Cursor cursor) {
		NewInfraFileMetaData photo = NewInfraFileMetaData.getMetaFromCursor(cursor);
		String thumbnailUrl = null;
		// Only a positive size yields a thumbnail URL; a size of 0 leaves null, so the photo
		// placeholder is shown.
		if (Long.valueOf(photo.mSize) > 0L) {
			thumbnailUrl = NewInfraLorladorApi.getInstance(context)
					.getThumbnailUrl(photo, "medium");
		}
		ImageView thumbnail = (ImageView) view.findViewById(R.id.photo_thumbnail);
		ImageView favoriteIcon = (ImageView) view
				.findViewById(R.id.photo_favorite_star);
		ImageLoader.getInstance().displayImage(thumbnailUrl, thumbnail, mDisplayImageOptions);
		if (photo.mIsFavorite) {
			favoriteIcon.setVisibility(View.VISIBLE);
		} else {
			favoriteIcon.setVisibility(View.INVISIBLE);
		}

		view.setTag(photo);
	}

	public void bindVideo(View view, Context context, Cursor cursor) {
		NewInfraFileMetaData video = NewInfraFileMetaData.getMetaFromCursor(cursor);

		ImageView iv = (ImageView) view.findViewById(R.id.video_thumbnail);
		// Unlike photos, videos always request a URL, with no size check.
		String videoThumbnailUrl = NewInfraLorladorApi.getInstance(context)
				.getThumbnailUrl(video, "medium");
		ImageLoader.getInstance().displayImage(videoThumbnailUrl, iv,
				mDisplayImageOptions);

		TextView videoName = (TextView) view.findViewById(R.id.video_name);
		videoName.setText(video.mName);

		ImageView favoriteStar = (ImageView) view
				.findViewById(R.id.video_favorite_star);
		if (video.mIsFavorite) {
			favoriteStar.setVisibility(View.VISIBLE);
		} else {
			favoriteStar.setVisibility(View.INVISIBLE);
		}

		view.setTag(video);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = null;
		switch (mAdapterType) {
		case TYPE_PHOTO_ALBUM_ADAPTER:
			v = mInflater.inflate(R.layout.grid_photo_album_item, null);
			break;
		case TYPE_PHOTO_ADAPTER:
			v = mInflater.inflate(R.layout.grid_photo_item, null);
			break;
		case TYPE_VIDEO_ADAPTER:
			v = mInflater.inflate(R.layout.grid_video_item, null);
			break;
		}
		return v;
	}

	private void setupDisplayImageOptions() {

		// Every adapter type caches decoded images in memory and on disk.
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true);

		switch (mAdapterType) {
		case TYPE_PHOTO_ALBUM_ADAPTER:
			builder.showImageOnFail(R.drawable.ic_grid_photo_album_default)
					.showImageForEmptyUri(
							R.drawable.ic_grid_photo_album_default)
					.showImageOnLoading(
							R.drawable.ic_grid_photo_album_default);
			break;
		case TYPE_PHOTO_ADAPTER:
			// Photos also scale to the exact target size and decode as RGB_565, which uses 2 bytes
			// per pixel instead of the 4 of ARGB_8888.
			builder.showImageOnFail(R.drawable.ic_grid_photo_default)
					.showImageOnLoading(R.drawable.ic_grid_photo_default)
					.showImageForEmptyUri(R.drawable.ic_grid_photo_default)
					.imageScaleType(ImageScaleType.EXACTLY)
					.bitmapConfig(Bitmap.Config.RGB_565);

			break;
		case TYPE_VIDEO_ADAPTER:
			builder.showImageOnFail(R.drawable.ic_grid_video_default)
					.showImageForEmptyUri(R.drawable.ic_grid_video_default)
					.showImageOnLoading(R.drawable.ic_grid_video_default);
			break;
		}

		// Any adapter type not handled above gets caching only, with no placeholder images.
		mDisplayImageOptions = builder.build();
	}
}

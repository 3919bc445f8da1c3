/*
 * Shows music tracks as list rows, each with a file icon, a cleaned-up title and a quick-action
 * toggle. When no action mode is active, the toggle is enabled, its touch area is enlarged, and
 * checking it starts a background lookup. That lookup gets the track, the row position, the row
 * view, the toggle and the listener passed to the constructor. While mActionMode, held by the base
 * class, is set, the toggle is disabled and no listener is attached in that bind.
 */
package com.lorlador.android.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.tasks.QueryDBforQuickActionTask;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.ViewUtils;
import com.lorlador.android.views.FileIconView;
import com.lorlador.android.views.QuickAction.QuickAction;

/*
 * CursorAdapter used to show music tracks.
 */
public class MusicTrackAdapter extends LorladorBaseCursorAdapter {

	@SuppressWarnings("unused")
	private static final String TAG = MusicTrackAdapter.class.getSimpleName();

	private LayoutInflater mInflater;
	private QuickAction.LorladorQuickActionItemClickListener mActionItemClickListener;

	public MusicTrackAdapter(Context context, Cursor c, int flags,
			QuickAction.LorladorQuickActionItemClickListener actionItemClickListener) {
		super(context, c, flags);
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mActionItemClickListener = actionItemClickListener;
	}

	@Override
	public void bindView(final View view, Context context, final Cursor cursor) {
		FileIconView icon = (FileIconView) view
				.findViewById(R.id.list_track_item_icon);
		TextView name = (TextView) view.findViewById(R.id.list_track_item_title);
		TextView info = (TextView) view.findViewById(R.id.list_track_item_info);
		final ToggleButton quickaction = (ToggleButton) view
				.findViewById(R.id.list_track_item_quickaction);

		final NewInfraFileMetaData track = new NewInfraFileMetaData();
		// Captured now because the cursor moves on as other rows bind; the listener below uses
		// this saved value, not the cursor.
		final int position = cursor.getPosition();

		NewInfraFileMetaData.mapMetaFromCursor(cursor, track);

		name.setText(LorladorUtil.cleanUpMusicName(track.mName));

		icon.setFileMetaData(track);

		// Disabling the toggle while an action mode is active also skips the listener setup below.
		if (mActionMode != null) {
			quickaction.setEnabled(false);
		} else {
			quickaction.setEnabled(true);
		}

		// Reflects the choice just made from mActionMode.
		if (quickaction.isEnabled()) {
			name.setTag("quickaction_item_name");
			info.setTag("quickaction_item_info");
			// Posted so it runs after layout, when the toggle has bounds to enlarge; the hit area
			// grows by 50 on each side.
			view.post(ViewUtils.increaseHitRegion(view, quickaction, 50, 50,
					50, 50));
			// Replaced on each enabled bind, so a recycled row acts for the track it shows now,
			// not the one it showed before.
			quickaction
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// Only checking the toggle starts the lookup. Unchecking does nothing
							// here. The track and row passed on are the ones read at bind time.
							if (isChecked) {
								QueryDBforQuickActionTask quickActionTask = new QueryDBforQuickActionTask(
										mContext, track, position, view,
										quickaction, mActionItemClickListener,
										false);
								quickActionTask.execute();
							}
						}
					});
		}

		view.setTag(track);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		return view;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflated with the list as parent, so the row's layout params apply, but attachToRoot is
		// false because the list attaches it.
		View view = mInflater.inflate(R.layout.list_track_item, parent, false);
		return view;
	}
}

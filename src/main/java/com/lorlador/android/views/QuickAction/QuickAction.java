/*
 * A popup window that shows a row of file actions as toggle buttons with titles, places itself
 * above or below an anchor view, and hands each tap to a listener. The static setup fills the
 * popup with the actions that fit a file's metadata and its pending upload and download counts.
 * The nested listener maps each action id to a dialog, an activity or a favorite service call.
 * Callers construct it, add items, set the file meta and listeners, then call show. A tap on a
 * non-sticky item sets mDidAction and dismisses, so the dismiss listener is told only when the
 * popup closes without an action.
 */
package com.lorlador.android.views.QuickAction;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.activities.FileChooseDestinationActivity;
import com.lorlador.android.activities.FileExplorerActivity;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.fragments.dialogs.DeleteConfirmationFragment;
import com.lorlador.android.fragments.dialogs.ErrorAlertDialogFragment;
import com.lorlador.android.fragments.dialogs.GenerateShareLinkFragment;
import com.lorlador.android.fragments.dialogs.RenameDialogFragment;
import com.lorlador.android.services.LorladorFavoriteService;
import com.lorlador.android.utils.LorladorUtil;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * QuickAction popup window, shows action list as icon and text.
 */
public class QuickAction extends PopupWindows implements PopupWindow.OnDismissListener {
    /* Constants */
    public static final String TAG_QUICK_ACTION_ITEM_INFO = "quickaction_item_info";
    public static final String TAG_QUICK_ACTION_ITEM_NAME = "quickaction_item_name";

    /**
     * Values for setAnimStyle; setAnimationStyle switches on them, and any other value leaves the
     * window's animation style as it was.
     */
    public static final int ANIM_GROW_FROM_LEFT = 1;
    public static final int ANIM_GROW_FROM_RIGHT = 2;
    public static final int ANIM_GROW_FROM_CENTER = 3;
    public static final int ANIM_AUTO = 4;

    /**
     * Listener for item click.
     *
     */
    public static interface OnActionItemClickListener {
        /**
         * pos is the index the item had when it was added (mChildPos at that time), and actionId
         * comes from its ActionItem.
         */
        public abstract void onItemClick(QuickAction source, int pos, int actionId);
    }

    public static interface OnActionDeleteListener {
        public abstract void deletingFile(NewInfraFileMetaData data);
    }

    /**
     * Listener for on dismiss the window.
     *
     */
    public static interface OnDismissListener {
        /**
         * Called from onDismiss only when the popup closed without a non-sticky item being tapped,
         * for example after a tap outside it.
         */
        public abstract void onDismiss();
    }

    /**
     * Listener for a favorite of a file and unfavorites of a file.
     *
     */
    public static interface OnActionFavoriteListener {
        public void fileFavorited(boolean favorite);
    }

    /* Tag - for logging purposes */
    private static final String TAG = QuickAction.class.getSimpleName();

    /* Instance vars */
    private View mItemView;
    /**
     * Container inside the root view that holds each item's view; addActionItem inserts into it
     * and show animates it.
     */
    private ViewGroup mTrack;
    private NewInfraFileMetaData mMeta;
    private int mAnimStyle;
    private OnActionItemClickListener mItemClickListener;
    private OnActionDeleteListener mActionDeleteListener;
    private OnDismissListener mDismissListener;
    /**
     * Kept in step with the children of mTrack, so the pos captured by a click listener is also
     * the index used by getActionItem.
     */
    private List<ActionItem> mActionItemList = new ArrayList<ActionItem>();
    /**
     * Reset to false in show and set to true when a non-sticky item is tapped; it stops onDismiss
     * from notifying mDismissListener.
     */
    private boolean mDidAction;

    /**
     * Index of the next item view in mTrack, which equals the number of items added so far.
     */
    private int mChildPos;
    private int mPositionInList = -1;

    private Animation mTrackAnim;
    private boolean mAnimateTrack;

    /* Lorlador related vars */
    private static ApplicationPreferences sPrefs = null;

    private LayoutInflater inflater;

    /**
     * Constructor for default vertical layout
     *
     * @param context Context
     */
    public QuickAction(Context context) {
        super(context);

        inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The loaded animation keeps its own settings, but its interpolator is replaced just
        // below.
        mTrackAnim = AnimationUtils.loadAnimation(context, R.anim.rail);

        // Curve 1.2 - (1.55t - 1.1)^2: at t=0 it gives -0.01, it peaks at 1.2 near t=0.71, and at
        // t=1 it gives about 0.9975, so the track overshoots and then settles.
        mTrackAnim.setInterpolator(new Interpolator() {
            public float getInterpolation(float t) {

                float inner = 1.55f * t - 1.1f;
                return 1.2f - inner * inner;
            }
        });

        // Must come after inflater is set, since setRootViewId inflates with it.
        setRootViewId(R.layout.quickaction);
        mAnimStyle = ANIM_AUTO;
        mAnimateTrack = true;
        mChildPos = 0;
    }

    public ActionItem getActionItem(int index) {
        return mActionItemList.get(index);
    }

    public int getActionItemCount() {
        return mActionItemList.size();
    }

    /**
     * Inflates the layout as the popup content; the layout must contain quick_actions_tracks, or
     * mTrack is null and addActionItem fails.
     */
    public void setRootViewId(int id) {
        mRootView = (ViewGroup) inflater.inflate(id, null);
        mTrack = (ViewGroup) mRootView.findViewById(R.id.quick_actions_tracks);

        mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(mRootView);
    }

    /**
     * Animate track.
     *
     * @param value Flag to indicate animation.
     */
    public void mAnimateTrack(boolean value) {
        // When false, show skips starting mTrackAnim on the track.
        mAnimateTrack = value;
    }

    /**
     * Set animation style.
     *
     * @param animStyle animation style, default is set to ANIM_AUTO.
     */
    public void setAnimStyle(int animStyle) {
        mAnimStyle = animStyle;
    }

    @SuppressLint({ "NewApi", "ResourceAsColor" })
    public void addActionItem(ActionItem action) {
        // Added to the list before its view is inserted, so the list index and the child index
        // stay equal.
        mActionItemList.add(action);
        String title = action.getTitle();
        Drawable icon = action.getIcon();
        View container =
                            inflater
                                    .inflate(R.layout.action_item,
                                            null);
        // The icon becomes the ToggleButton's background, and its checked state follows the item,
        // so a favorited file shows a checked star.
        final ToggleButton button =
                (ToggleButton) container.findViewById(R.id.iv_icon);
        final TextView text = (TextView) container.findViewById(R.id.tv_title);
        if (icon != null) {

            // Use the version of the setBackground
            // depend on the SDK version
            if (LorladorUtil.getSDKVersion() >= android.os.Build.VERSION_CODES.JELLY_BEAN) {

                button.setBackground(icon);
            } else {
                button.setBackgroundDrawable(icon);
            }

            button.setChecked(action.isChecked());

        } else {
            // Clicks are handled only by this button, so an item without an icon shows just its
            // title and cannot be tapped.
            button.setVisibility(View.GONE);
        }

        if (title != null) {
            text.setText(title);
        } else {
            text.setVisibility(View.GONE);
        }

        // Setting Text colors
        text.setTextColor(mContext.getResources().getColor(R.color.dark_gray));

        // Final copies keep the values from the time of adding; for example, the third item added
        // always reports pos 2.
        final int pos = mChildPos;
        final int actionId = action.getActionId();

        View.OnClickListener quickactionClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                // The listener runs before any dismissal, so it can still read the file meta and
                // item view.
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(QuickAction.this, pos, actionId);
                }

                // Sticky items leave the popup open; other items mark mDidAction so the coming
                // dismiss does not reach mDismissListener.
                if (!getActionItem(pos).isSticky()) {

                    mDidAction = true;
                    // The dismiss is posted to the view's queue and runs after the current click
                    // handling returns.
                    v.post(new Runnable() {
                        public void run() {
                            dismiss();
                        }
                    });
                }
            }
        };

        button.setOnClickListener(quickactionClickListener);

        // The container is focusable and clickable, but the click listener is set only on the
        // button.
        container.setFocusable(true);
        container.setClickable(true);

        // mChildPos equals the current child count, so each new item is appended after the
        // previous ones.
        mTrack.addView(container, mChildPos);

        mChildPos++;
    }

    /**
     * Set listener on item click.
     *
     * @param listener Listener for item click.
     * @param positionInList Value indicates view position.
     */
    public void setOnActionItemClickListener(OnActionItemClickListener listener, int positionInList) {
        // Replaces any earlier listener; only one listener receives item clicks.
        mItemClickListener = listener;
        mPositionInList = positionInList;
    }

    /**
     * Show anchor view in window.
     *
     * @param anchor Anchor view. The QuickAction window will be shown above the anchor view,
     *               or below it when there is not enough room above.
     */
    public void show(View anchor) {
        // Prepares the inherited window before the root view is measured and shown.
        preShow();

        int[] location = new int[2];
        // Cleared for each showing, so the dismiss listener fires unless an action is taken this
        // time.
        mDidAction = false;

        anchor.getLocationOnScreen(location);

        // Anchor bounds in screen coordinates, from its on-screen position and size.
        Rect anchorRect =
                new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1]
                + anchor.getHeight());

        // Properly size the quickaction popup window
        mRootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        int rootWidth = mRootView.getMeasuredWidth();
        int rootHeight = mRootView.getMeasuredHeight();
        int screenWidth = mWindowManager.getDefaultDisplay().getWidth();

        // The popup is centered on the screen, whatever the anchor's x; for example, a 1080 wide
        // screen and a 600 wide popup give xPos 240.
        int xPos = (screenWidth - rootWidth) / 2;
        // Places the popup's bottom two thirds of the anchor's height above the anchor's top; for
        // example, top 500, height 90 and popup 300 give 500 - (300 + 60) = 140.
        int yPos = anchorRect.top - (rootHeight + anchor.getHeight() * 2 / 3);

        boolean onTop = true;

        // yPos already leaves the popup's full height above the anchor, so it fits there unless it
        // starts above the screen. Example: anchor top 200, height 90, popup 300 gives yPos=-160,
        // so it is placed at the anchor's bottom instead.
        if (yPos < 0) {
            yPos = anchorRect.bottom;
            onTop = false;
        }

        // The background drawable differs by side, so it is chosen after the position is known.
        if (onTop) {
            changeBackgroundDrawable(mContext.getResources().
                getDrawable(R.drawable.quickactionsoverlay_up_opaque));
        } else {
            changeBackgroundDrawable(mContext.getResources().
                    getDrawable(R.drawable.quickactionsoverlay_opaque));
        }

        setAnimationStyle(screenWidth, anchorRect.centerX(), onTop);

        // With NO_GRAVITY, xPos and yPos are used as offsets from the top-left of the screen; the
        // anchor supplies the window token.
        mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);

        // Track animation plays only when mAnimateTrack is true.
        if (mAnimateTrack) {
            mTrack.startAnimation(mTrackAnim);
        }
    }

    /**
     * Set animation.
     *
     * @param screenWidth Screen width.
     * @param requestedX The x position of the quick menu for this View.
     * @param onTop Flag to indicate menu at top or bottom of screen.
     */
    private void setAnimationStyle(int screenWidth, int requestedX, boolean onTop) {
        int popDownRightStyle = R.style.Animations_PopDownMenu_Right;

        // Each style picks a pop-up or pop-down resource by onTop, except ANIM_AUTO, which uses
        // the pop-down right style in both cases.
        switch (mAnimStyle) {
        case ANIM_GROW_FROM_LEFT:
            mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left
                    : R.style.Animations_PopDownMenu_Left);
            break;

        case ANIM_GROW_FROM_RIGHT:
            mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right
                    : popDownRightStyle);
            break;

        case ANIM_GROW_FROM_CENTER:
            mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center
                    : R.style.Animations_PopDownMenu_Center);
            break;

        case ANIM_AUTO:
            mWindow.setAnimationStyle(popDownRightStyle);
            break;

        default:
            break;
        }
    }

    public void setOnDismissListener(QuickAction.OnDismissListener listener) {
        // Registers this object as the window's own dismiss listener, so onDismiss below runs on
        // every close, then stores the caller's listener for it to forward to.
        setOnDismissListener(this);

        mDismissListener = listener;
    }

    @Override
    public void onDismiss() {
        // A null listener is allowed; then nothing is notified.
        if (!mDidAction && mDismissListener != null) {
            mDismissListener.onDismiss();
        }
    }

    /**
     * Must be set before an item is tapped, since the click listener reads the metadata through
     * getFileMetaData.
     */
    public void setFileMeta(NewInfraFileMetaData meta) {
        mMeta = meta;
    }

    public NewInfraFileMetaData getFileMetaData() {
        return mMeta;
    }

    public void setItemView(View view) {
        mItemView = view;
    }

    public View getItemView() {
        return mItemView;
    }

    /**
     * Items are added in a fixed order: share, favorite, move, delete, rename, open-with, export.
     * Their position in the popup follows that order. The action ids must match the cases in
     * LorladorQuickActionItemClickListener. file.mType must be non-null.
     */
    public static void setup(Context context,
                                QuickAction quickaction,
                                NewInfraFileMetaData file,
                                boolean bFromMyInifiniteDrive,
                                int quickActionUploadTraskCount,
                                int quickActionDownloadTraskCount) {

        // mime may be null; then no open-with item is added.
        String mime = file.mMime;

        // Share
        if (file.mId != null && !"mirror_folder".equalsIgnoreCase(file.mType)) {
            ActionItem share = null;
            // Share, id 1002, is offered only for files with an id whose type is not
            // mirror_folder.
            share = new ActionItem(1002, context.getString(R.string.context_menu_share),
                        context.getResources().getDrawable(R.drawable.quickaction_share_background));

            quickaction.addActionItem(share);
        }

        // Only items of type "file" get a favorite star: id 1001 when already favorited, so a tap
        // unfavorites, and id 1000 otherwise.
        if (file.mType.equals("file")) {
            ActionItem favoriteStar;
            if (file.mIsFavorite) {
                favoriteStar = new ActionItem(1001,
                        context.getString(R.string.context_menu_favorite),
                        context.getResources().getDrawable(
                                R.drawable.quickaction_favorite_background));
                favoriteStar.setChecked(true);
            } else {
                favoriteStar = new ActionItem(1000,
                        context.getString(R.string.context_menu_favorite),
                        context.getResources().getDrawable(
                                R.drawable.quickaction_favorite_background));
                favoriteStar.setChecked(false);
            }
            quickaction.addActionItem(favoriteStar);
        }

        NewInfraLorladorDatabase.getInstance(context);
        // update the preferences
        if (sPrefs == null) {
            sPrefs = new ApplicationPreferences(context);
        }

        //move
        boolean bCanMove = true;
        // Any pending upload blocks moving.
        if (quickActionUploadTraskCount > 0) {//has file in upload trask,
            //can't move
            bCanMove = false;
        }
        // Move, id 1009, needs the drive view, an unmirrored file, no pending uploads and a name
        // other than "Downloads".
        if (bFromMyInifiniteDrive && !file.mIsMirrored && bCanMove && !file.mName.equals("Downloads")) {
            ActionItem move = new ActionItem(1009, context.getString(R.string.context_menu_move),
                    context.getResources().getDrawable(R.drawable.quickaction_move_background));
            quickaction.addActionItem(move);
        }

        // delete and rename
        if (!file.mIsMirrored
                && quickActionUploadTraskCount == 0 && quickActionDownloadTraskCount == 0) {
            // Delete, id 1003, is added only for unmirrored files with no pending uploads or
            // downloads.
            ActionItem delete = new ActionItem(1003, context
                    .getString(R.string.context_menu_delete),
                    context.getResources().getDrawable(R.drawable.quickaction_delete_background));
            quickaction.addActionItem(delete);

            // Since && binds tighter than ||, this reads !fav || (fav && complete): rename, id
            // 1010, is hidden only for a favorite whose download is not complete.
            if (!file.mIsFavorite || file.mIsFavorite && file.mDownloadComplete) {

                ActionItem rename = new ActionItem(1010, context
                        .getString(R.string.context_menu_rename),
                        context.getResources()
                                .getDrawable(R.drawable.quickaction_rename_background));
                quickaction.addActionItem(rename);
            }
        }
        // Load based on the type
        if (mime != null && file.mType.equals("file")) {
            ActionItem openwith = null;
            // Open the file based on the intent
            if (mime.startsWith("audio")) {
                // Audio, video, image and application types share id 1004 with different labels
                // and icons; other types, such as text, get no open-with item.
                openwith = new ActionItem(1004, context
                        .getString(R.string.context_menu_stream_with),
                        context.getResources().getDrawable(
                                R.drawable.quickaction_streamwithmusic_background));

            } else if (mime.startsWith("video")) {
                openwith = new ActionItem(1004, context
                        .getString(R.string.context_menu_stream_with),
                        context.getResources().getDrawable(
                                R.drawable.quickaction_streamwithvideo_background));

            } else if (mime.startsWith("image")) {
                openwith = new ActionItem(1004, context
                        .getString(R.string.context_menu_open_with),
                        context.getResources().getDrawable(
                                R.drawable.quickaction_openwithphoto_background));
            } else if (mime.startsWith("application")) {
                openwith = new ActionItem(1004, context
                            .getString(R.string.context_menu_open_with),
                            context.getResources().getDrawable(
                            R.drawable.quickaction_openwith_background));
            }

            if (openwith != null) {
                quickaction.addActionItem(openwith);
            }
        }

        // Export files
        ActionItem export = null;

        if (file.mType.equals("file")) {
            // Export, id 1008, is added for every item of type "file" and always comes last.
            export = new ActionItem(1008, context.getString(R.string.context_menu_export),
                    context.getResources().getDrawable(R.drawable.quickaction_export_background));
            quickaction.addActionItem(export);
        }
    }

    /**
     * Enables the button when meta.mIsUploaded is true and disables it otherwise.
     */
    public static void shouldDisable(ToggleButton button,
                                        NewInfraFileMetaData meta) {

        // Enabled only once the file is uploaded
        boolean enableQuickAction = meta.mIsUploaded;

        if (enableQuickAction) {
            button.setEnabled(true);
        } else {
            button.setEnabled(false);
        }
    }

    /**
     * A custom QuickActionItemClickListener for Lorlador
     */
    public static class LorladorQuickActionItemClickListener implements OnActionItemClickListener {

        /**
         * Supplies the activity, strings and fragment manager for each action, so it must be
         * attached when an item is tapped.
         */
        private Fragment mFragment;

        public LorladorQuickActionItemClickListener(Fragment fragment) {
            mFragment = fragment;
        }

        @Override
        public void onItemClick(QuickAction source, int pos, int actionId) {
            // Based on the action ID, process the corresponding message
            NewInfraFileMetaData meta = source.getFileMetaData();
            source.getItemView();

            // Handling various options quickaction
            switch (actionId) {
            case 1004:
                // Open or stream the file
                FlurryAgent.logEvent("Quickaction_openwith_v1");
                new ApplicationPreferences(mFragment.getActivity());
                NewInfraLorladorApi api = NewInfraLorladorApi.getInstance(mFragment.getActivity());

                String url = api.fileUrlBuilderUtil(meta);
                boolean bSucess = false;
                if (meta.mMime != null && url != null) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    String t = null;

                    String mime = meta.mMime;
                    if (mime.startsWith("audio")) {
                        t = "audio/*";
                    } else if (mime.startsWith("video")) {
                        t = "video/*";
                    } else if (mime.startsWith("image")) {
                        t = "image/*";
                    }

                    i.setDataAndType(Uri.parse(url), t);

                    // Check to see if have any applications to open the file
                    if (LorladorUtil.isIntentSafe(mFragment.getActivity(), i)) {
                        // Success needs both a non-null mime and URL and an app that can handle
                        // the intent; otherwise the error dialog below is shown.
                        bSucess = true;
                        mFragment.startActivity(i);
                    }
                }

                // If unable to process the stream to the item
                if (!bSucess) {
                    // Display message
                    ErrorAlertDialogFragment error =
                            ErrorAlertDialogFragment.newInstance(null,
                                    mFragment.getString(R.string.no_available_application_for_stream),
                                    false);
                    // commitAllowingStateLoss lets the dialog be added even after the activity's
                    // state was saved, at the cost of losing it if that state is restored.
                    mFragment.getFragmentManager().beginTransaction().add(error, null)
                                    .commitAllowingStateLoss();
                }
                break;
            case 1008:
                FlurryAgent.logEvent("Quickaction_export_v1");

                // Download files/folders to the specific locations
                Intent dstLocationIntent =
                        new Intent(mFragment.getActivity(), FileExplorerActivity.class);
                dstLocationIntent.setAction("com.lorlador.android.ACTION_SELECT_DOWNLOAD_DEST_FOLDER_ONLY");
                // Pass the bitcasafile
                dstLocationIntent.putExtra("file_metadata", meta);

                // Started from the activity, so request code 10000 is delivered to the activity's
                // onActivityResult.
                mFragment.getActivity().startActivityForResult(dstLocationIntent, 10000);
                break;
            case 1002:
                FlurryAgent.logEvent("Quickaction_sharethis_v1");
                // Generate share link
                GenerateShareLinkFragment share =
                        GenerateShareLinkFragment.newInstance(meta);
                mFragment.getFragmentManager().beginTransaction().add(share, null)
                        .commitAllowingStateLoss();
                break;
            case 1003:
                DeleteConfirmationFragment confirm =
                        DeleteConfirmationFragment.newInstance(meta);
                mFragment.getFragmentManager().beginTransaction().add(confirm, null)
                        .commitAllowingStateLoss();
                break;
            case 1010:
                // Rename files/folders
                RenameDialogFragment rename =
                        RenameDialogFragment.newInstance(meta);
                mFragment.getFragmentManager().beginTransaction()
                        .add(rename, null).commitAllowingStateLoss();
                break;
            case 1009:
                // Move the file selected and move it to the new location
                // Lorlador File to be moved
                ArrayList<NewInfraFileMetaData> moveFiles = new ArrayList<NewInfraFileMetaData>();
                // The destination screen takes a list, here holding just this one file.
                moveFiles.add(meta);
                Intent moveIntent =
                        new Intent(mFragment.getActivity(), FileChooseDestinationActivity.class);
                moveIntent.setAction("com.lorlador.android.ACTION_MOVE_CHOOSE_DESTINATION");
                moveIntent.putExtra("files_to_be_moved", moveFiles);
                // Request code 8001 goes to the activity's onActivityResult.
                mFragment.getActivity().startActivityForResult(moveIntent, 8001);
                break;
            // Id 1000 comes from a non-favorite file in setup, so the tap adds the favorite.
            case 1000:
                // Handle the favorite click
                LorladorFavoriteService.favoriteService(mFragment.getActivity(), meta);
                break;
            // Id 1001 comes from a favorited file, so the tap removes it.
            case 1001:
                LorladorFavoriteService.unfavoriteService(mFragment.getActivity(), meta);
                break;
            default:
                break;
            }

            // Closes the popup after every handled id, including unknown ones and sticky items.
            source.dismiss();
        }

    }

}

package com.akamai.amp.ui.tv;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.akamai.amp.R;
import androidx.leanback.app.PlaybackFragment;
import androidx.leanback.widget.AbstractDetailsDescriptionPresenter;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.ControlButtonPresenterSelector;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnActionClickedListener;
import androidx.leanback.widget.PlaybackControlsRow;
import androidx.leanback.widget.PlaybackControlsRowPresenter;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The {@link Deprecated} MediaPlayerController is the abstraction container of the VideoFragment UI. <br>
 *
 * <p> The MediaPlayerController shows a control bar overlay that appears on top of the video player
 * and automatically hides after a timeout. The MediaPlayerController behavior can be changed by setting
 * the following variables: </p>
 *
 * <li> Live: Set setLive(true) when live streams are used to hide the current time and total duration labels.</li>
 * <li> Progress bar background color: set the Android color to change the color of the div component
 * that is behind the progress bar.</li>
 * <li> Progress bar color: set the android color to change the progress bar color.</li>
 * <li> Controls action enable: Set setControlsActionEnabled(true) to receive the callbacks for the Fast Forward,
 * Rewind, Play/Pause and Close Caption button taps.</li>
 * <li> Closed Caption visibility: Set setCCEnabled(true, ...) to show or hide the Closed Caption button. </li>
 * <li> Auto Hide timeout: The default is 5 seconds but you can change or stop the automatic hide feature using
 * the setFadingEnabled(true|false) method</li>
 *
 * <p>The format of a MediaPlayerController structure:</p>
 * <li>----------------------------------------------------------------------------------------------</li>
 * <li>|<b>Title</b>                                                                                  |</li>
 * <li>|<b>SubTitle</b>                                                                               |</li>
 * <li>| Current Time/| Progress Bar (seekBar)                                           |/Total Time |</li>
 * <li>| continue: CC | Rewind | Play/Pause  | Forward                      | CC:  Closed Caption        |</li>
 * <li>|----------------------------------------------------------------------------------------------|</li>
 * Note: the row in bold shows the title and subtitle passed to setupControlsPresenter.
 *
 */
@Deprecated
public class MediaPlayerController extends PlaybackFragment {

    /**
     * The minimum progress step in milliseconds.
     */
    private static final int UPDATE_PERIOD = 16;
    /**
     * The step in milliseconds used when there is no laid-out view or no total time.
     */
    private static final int DEFAULT_UPDATE_PERIOD = 1000;

    //MediaPlayerController action listener (could receive MediaRemoteActions)
    private OnPlayPauseClickedListener mCallback;

    //objects that represent the controls of this UI
    private ArrayObjectAdapter mRowsAdapter;
    private ArrayObjectAdapter mPrimaryActionsAdapter;
    private ArrayObjectAdapter mSecondaryActionsAdapter;
    private PlaybackControlsRow mPlaybackControlsRow;
    private PlaybackControlsRow.PlayPauseAction mPlayPauseAction;
    private PlaybackControlsRow.FastForwardAction mFastForwardAction;
    private PlaybackControlsRow.RewindAction mRewindAction;
    private PlaybackControlsRow.ClosedCaptioningAction mCCAction;
    private PlaybackControlsRow.PictureInPictureAction pictureInPictureAction;
    private PlaybackControlsRow.RepeatAction repeatAction;
    private PlaybackControlsRow.SkipPreviousAction skipPreviousAction;
    private PlaybackControlsRow.SkipNextAction skipNextAction;

    //Labels
    private String title;
    private String subtitle;
    private int videoDuration = 0;
    private int currentPosition = 0;

    //Controls configuration
    private Context mContext;
    private int controlsBackgroundColor;
    private int controlsProgressBarColor;

    private boolean ccEnabled;
    private boolean captionON;
    private boolean pictureInPictureEnabled;
    private boolean previousNextEnabled;
    private boolean repeatEnabled;

    /**
     * Enabled by default, so button callbacks are sent unless turned off.
     */
    private boolean controlsActionsEnabled = true; //fastForward, Rewind and Play
    /**
     * When true, updateProgressAutomation leaves the position unchanged.
     */
    private boolean stopUpdateProgress = false;
    private boolean allowHideTimeStamps = true;

    private boolean isLive = false;
    private boolean hideControlsWhenLive = false;

    //Secondary controls attached to the internal progress bar
    private TextView currentTime;
    private TextView durationTime;

    private Handler autoHideHandler;
    private Runnable hideRunnable;
    private RecyclerView.OnChildAttachStateChangeListener timeStampListener;

    /**
     * Null means no play/pause state has been set yet.
     */
    private Boolean latestPlayPause;

    /**
     * Set the stream type used on this application.
     *
     * @param live    true sets the UI as live, and no total duration will be shown.
     */
    @Deprecated
    public void setLive(boolean live) {
        isLive = live;
    }

    /**
     * Enables the default implementation to respond to button presses.
     *
     * @param controlsActionEnabled if the value is true a callback will be sent when Play,
     *          Fast Forward or Rewind buttons are tapped.
     */
    @Deprecated
    public void setControlsActionEnabled(boolean controlsActionEnabled) {
        controlsActionsEnabled = controlsActionEnabled;
    }

    /**
     * Returns the enabled value for
     * {@link com.akamai.amp.ui.tv.MediaPlayerController#controlsActionsEnabled}.
     *
     * @return The {@link com.akamai.amp.ui.tv.MediaPlayerController#controlsActionsEnabled}.
     */
    @Deprecated
    public boolean isControlsActionsEnabled() {
        return controlsActionsEnabled;
    }

    /**
     * Using this method you set the closed Caption button enable or disable.
     *
     * @param ccEnabled if the value is true the Closed Caption (CC) button will be visible,
     *          otherwise the button is hidden.
     * @param captionON if the value is true the Closed Caption is initially in a on state,
     *           otherwise the button is toggle to set on state.
     */
    @Deprecated
    public void setCCEnabled(boolean ccEnabled, boolean captionON) {
        this.ccEnabled = ccEnabled;
        this.captionON = captionON;
    }

    @Deprecated
    public void setPictureInPictureEnabled(boolean pictureInPictureEnabled) {
        this.pictureInPictureEnabled = pictureInPictureEnabled;
    }

    @Deprecated
    public void setPreviousNextEnabled(boolean previousNextEnabled) {
        this.previousNextEnabled = previousNextEnabled;
    }

    @Deprecated
    public void setRepeatEnabled(boolean repeatEnabled) {
        this.repeatEnabled = repeatEnabled;
    }


    /**
     * <p>Sometimes you need to listen the user taps on the MediaController to performing some action.</p>
     * This method populate this object with the listener to be notified.
     *
     * @param listener is the listener that is going to be notified.
     */
    @Deprecated
    public void setOnPlayPauseClickedListener(OnPlayPauseClickedListener listener) {
        mCallback = listener;
    }

    /**
     * are able to hide the timestamps in the live behaviour
     *
     * @param allowHideTimeStamps boolean to determinate if we should hide or not
     */

    @Deprecated
    public void setAllowHideTimeStamps(boolean allowHideTimeStamps) { this.allowHideTimeStamps = allowHideTimeStamps;}

    @Deprecated
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Actions are created with this context, so onCreate must run before
        // setupControlsPresenter.
        mContext=getActivity();
        //Use a dark background for this UI
        setBackgroundType(PlaybackFragment.BG_DARK);
        //implement method to automatically hide the media controller after some seconds
        setFadingEnabled(true);
    }

    @Deprecated
    @Override
    public void onStart() {
        super.onStart();
        getTimeStampViews();
    }

    @Deprecated
    public void getTimeStampViews(){
        // This needs the fragment view to exist, which is why it runs from onStart.
        FrameLayout frame = (FrameLayout) getView().findViewById(R.id.playback_controls_dock);
        RecyclerView list = (RecyclerView) frame.findViewById(R.id.container_list);
        // The listener of an earlier start is replaced rather than added to.
        list.removeOnChildAttachStateChangeListener(timeStampListener);
        timeStampListener = new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Each child attached to the list replaces these references, so the labels always
                // point at the most recently attached row.
                durationTime = (TextView) view.findViewById(R.id.total_time);
                currentTime = (TextView) view.findViewById(R.id.current_time);
                //set labels colour
                validateLabelsVisibility();
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {

            }
        };
        list.addOnChildAttachStateChangeListener(timeStampListener);
    }

    /**
     * In some cases you you need to control the progressbar using an external progress automation.
     *
     * @param stopUpdateProgress if the value is true this UI won't enable internal methods
     *          to advance the progressbar and will stay in the previous value.
     */
    @Deprecated
    public void setStopUpdateProgress(boolean stopUpdateProgress) {
        this.stopUpdateProgress = stopUpdateProgress;
    }

    /**
     * you can set the new videoTitle, video SubTitle and Progress bar color.
     * Color set specified using the methods android context.Compat.getColor()
     *
     * @param totalDuration is the total duration of the video in seconds.
     * @param videoTitle is the string that will be used as title.
     * @param videoSubTitle is the string that will be used as subtitle.
     * @param controlsBackgroundColor is the registered color that will be used as the progress bar background.
     * @param controlsProgressBarColor is the registered color that will be used as the progressbar color.
     */
    @Deprecated
    public void setupControlsPresenter(int totalDuration, String videoTitle, String videoSubTitle, int controlsBackgroundColor, int controlsProgressBarColor) {
        // A second setup discards the old actions and detaches the old adapter before the new one
        // is built.
        if (mRowsAdapter != null) {
            mPrimaryActionsAdapter = null;
            mSecondaryActionsAdapter = null;
            mPlaybackControlsRow = null;
            setAdapter(null);
        }

        title = videoTitle;
        subtitle = videoSubTitle;
        this.controlsBackgroundColor = controlsBackgroundColor;
        this.controlsProgressBarColor = controlsProgressBarColor;
        // Seconds are converted to milliseconds, for example 90 becomes 90000. Above 2,147,483
        // seconds the product no longer fits in an int.
        videoDuration = totalDuration * 1000;

        ClassPresenterSelector ps = new ClassPresenterSelector();

        PlaybackControlsRowPresenter controlBarRowPresenter =
                new PlaybackControlsRowPresenter(new MediaPlayerController.DescriptionPresenter(title, subtitle));
        controlBarRowPresenter.setBackgroundColor(this.controlsBackgroundColor);
        controlBarRowPresenter.setProgressColor(this.controlsProgressBarColor);
        controlBarRowPresenter.setOnActionClickedListener(createListener());
        // Secondary actions are shown so that the CC button can appear there.
        controlBarRowPresenter.setSecondaryActionsHidden(false);

        ps.addClassPresenter(PlaybackControlsRow.class, controlBarRowPresenter);
        // The adapter holds only the controls row. This presenter is registered for ListRow items.
        ps.addClassPresenter(ListRow.class, new ListRowPresenter(3,true));

        mRowsAdapter = new ArrayObjectAdapter(ps);
        addPlaybackControlsRow();

        setAdapter(mRowsAdapter);

    }

    /**
     * Calling this method will change the state of the controlbar and the video playback if the stream is VOD.
     * If the stream is Live the video playback will not change, only the control button state
     * when the user taps on the play/pause button.
     *
     * @param playPause the boolean value can be one of the tho states are: true = playing, false= paused.
     *  */
    @Deprecated
    public void togglePlayback(boolean playPause) {
        togglePlayback(playPause,true);
    }

    @Deprecated
    public void togglePlayback(boolean playPause,boolean canCallback) {
        // to not invoke the callback again but only update the icons
        if (latestPlayPause != null && latestPlayPause == playPause)
            return;

        // This is recorded before the row check, so a call made before setupControlsPresenter
        // still counts as the latest state and a later call with the same value is dropped.
        latestPlayPause = playPause;

        if (mPlaybackControlsRow == null) {
            return;
        }

        updateState(playPause,canCallback);
        // The icon is set from the new state first, and then the index is set from it too. The
        // click handler reads this index, sending a play request when it is 0, so the index and
        // latestPlayPause must move together.
        mPlayPauseAction.setIndex(getPlayPauseAction(playPause));
        notifyChanged(mPlayPauseAction);
    }

    /**
     * Calling this method will call the callback of type FF.
     *
     */
    @Deprecated
    public void toggleFastForward() {
        doCallback(MediaControlBarManager.RemoteControlAction.FAST_FORWARD);
        notifyChanged(mFastForwardAction);
    }

    /**
     * Calling this method will call the callback of type R.
     *
     */
    @Deprecated
    public void toggleRewind() {
        doCallback(MediaControlBarManager.RemoteControlAction.REWIND);
        notifyChanged(mRewindAction);
    }

    /**
     * Calling this method will call the callback of type CCoff or CCon depending of the boolean value.
     *
     * @param closedActionOFF if this boolean value is true the callback will be of CCon otherwise CCoff.
     */
    @Deprecated
    public void toggleCC(boolean closedActionOFF) {
        if (closedActionOFF) {
            mCCAction.setIndex(1);
            doCallback(MediaControlBarManager.RemoteControlAction.CAPTION_ON);
        } else {
            mCCAction.setIndex(0);
            doCallback(MediaControlBarManager.RemoteControlAction.CAPTION_OFF);
        }
        notifyChanged(mCCAction);
    }

    /**
     *
     * @param newPosition is the first or current position player is playing from.
     */
    @Deprecated
    public void updateProgressAutomation(int newPosition) {
        if (mPlaybackControlsRow != null && !stopUpdateProgress) {
            // The shown position runs one update period ahead of the reported one. For example,
            // 10000 with a 1875 ms period shows 11875.
            currentPosition = newPosition + getUpdatePeriod();
            mPlaybackControlsRow.setCurrentTime(currentPosition);
        }
    }

    @Deprecated
    @Override
    public void onStop() {
        super.onStop();
    }

    @Deprecated
    public void hideControlsWhenLive(){
        hideControlsWhenLive=true;
    }

    @Deprecated
    public void startAutoHide() {
        tickle();
        clearHandler();
        if (autoHideHandler == null) {
            autoHideHandler = new Handler();
            hideRunnable = new Runnable() {
                @Override
                public void run() {
                    hideControlsOverlay(true);
                }
            };
        }
        // The delay is fixed at 5 seconds.
        autoHideHandler.postDelayed(hideRunnable, 5000L);
    }

    private OnActionClickedListener createListener() {
        return new OnActionClickedListener() {
            public void onActionClicked(Action action) {
                //Hide the controls when the user interact with anyone.
                startAutoHide();
                long actionID = action.getId();

                // Play/pause is handled before the enabled check, so it works even when
                // controlsActionsEnabled is false. Every other button only reaches the listener
                // when it is true.
                if (actionID == mPlayPauseAction.getId()) {
                    togglePlayback(mPlayPauseAction.getIndex()==0);
                }

                if (!controlsActionsEnabled) {
                    return;
                }

                if (actionID == mFastForwardAction.getId()) {
                    toggleFastForward();
                } else if (actionID == mRewindAction.getId()) {
                    toggleRewind();
                } else if (actionID == mCCAction.getId()) {
                    // Index 0 means captions are off, so true here selects index 1 and sends
                    // CAPTION_ON.
                    toggleCC(mCCAction.getIndex()==0);
                } else if (actionID == skipPreviousAction.getId()) {
                    doCallback(MediaControlBarManager.RemoteControlAction.SKIP_PREVIOUS);
                } else if (actionID == skipNextAction.getId()) {
                    doCallback(MediaControlBarManager.RemoteControlAction.SKIP_NEXT);
                } else if (actionID == repeatAction.getId()) {
                    doCallback(MediaControlBarManager.RemoteControlAction.REPEAT);
                } else if (actionID == pictureInPictureAction.getId()) {
                    doCallback(MediaControlBarManager.RemoteControlAction.PICTURE_IN_PICTURE);
                }
            }
        };
    }

    /**
     * the method to execute the callback
     *
     * @param action is the @RemoteControlService.RemoteControlAction to send
     */
    private void doCallback (MediaControlBarManager.RemoteControlAction action) {
        // Only a listener set through setOnPlayPauseClickedListener is told. The reported progress
        // is the row's current time in milliseconds.
        int progressPosition =mPlaybackControlsRow.getCurrentTime();
        if (mCallback != null) {
            mCallback.onActionReceived(progressPosition ,action);
        }
    }

    /**
     * @param playPause is the boolean value true for play state and false paused state.
     * @param canCallback whether the listener is notified of the new state.
     */
    private void updateState(boolean playPause,boolean canCallback) {

        // The overlay auto-hides only while playing, so the controls stay on screen while paused.
        setControlsOverlayAutoHideEnabled(playPause);

        if (canCallback) {
            doCallback(getRemoteControlAction(playPause));
        }

        mPlayPauseAction.setIcon(mPlayPauseAction.getDrawable(getPlayPauseAction(playPause)));
    }

    private MediaControlBarManager.RemoteControlAction getRemoteControlAction(boolean play) {
        return (play) ? MediaControlBarManager.RemoteControlAction.PLAY : MediaControlBarManager.RemoteControlAction.PAUSE;
    }

    private int getPlayPauseAction(boolean play) {
        return (play) ? 1 : 0;
    }

    /**
     * Design some minor modifications to the current design of the DescriptionPresenter
     */
    private static class DescriptionPresenter extends AbstractDetailsDescriptionPresenter {

        private String title;
        private String subtitle;

        public DescriptionPresenter(String title, String subtitle) {
            this.title = title;
            this.subtitle = subtitle;
        }

        @Override
        protected void onBindDescription(ViewHolder viewHolder, Object itemData) {
            viewHolder.getTitle().setText(title);
            viewHolder.getSubtitle().setText(subtitle);
        }
    }

    /**
     * MediaPlayerController is the abstraction container of the VideoFragment UI and contains all the methods to synchronize commands.
     * The OnPlayPauseClickedListener is an interface used to receive remote control actions.
     */
    @Deprecated
    public interface OnPlayPauseClickedListener {

        /**
         * Method that receives the action depending of the state of the view.
         */
        void onActionReceived(int progress, MediaControlBarManager.RemoteControlAction action);
    }

    private void validateLabelsVisibility() {

        // The labels are made transparent rather than hidden, so the layout keeps their space.
        // This happens only when live and hiding is allowed.
        if (this.isLive && this.allowHideTimeStamps ) {

            currentTime.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.transparent));
            durationTime.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.transparent));

        }else{

            currentTime.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.white));
            durationTime.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.white));
        }

    }

    private void clearHandler() {
        if (autoHideHandler != null)
            autoHideHandler.removeCallbacks(hideRunnable);
    }

    private void addPlaybackControlsRow() {

        //Add the main Control Row
        mPlaybackControlsRow = new PlaybackControlsRow(title);
        mRowsAdapter.add(mPlaybackControlsRow);

        //Reset the timers to the current value
        updatePlaybackRow(videoDuration, 0, 0);

        ControlButtonPresenterSelector presenterSelector = new ControlButtonPresenterSelector();
        mPrimaryActionsAdapter = new ArrayObjectAdapter(presenterSelector);
        mSecondaryActionsAdapter = new ArrayObjectAdapter(presenterSelector);
        mPlaybackControlsRow.setPrimaryActionsAdapter(mPrimaryActionsAdapter);
        mPlaybackControlsRow.setSecondaryActionsAdapter(mSecondaryActionsAdapter);

        mPlayPauseAction = new PlaybackControlsRow.PlayPauseAction(mContext);
        // Play/pause starts at index 1.
        mPlayPauseAction.setIndex(1);

        mFastForwardAction = new PlaybackControlsRow.FastForwardAction(mContext);
        // Only the first drawable is kept, so the action has a single state and its icon never
        // changes when the index advances.
        Drawable[] ffDrawables = new Drawable[1];
        ffDrawables[0] = mFastForwardAction.getDrawable(0);
        mFastForwardAction.setDrawables(ffDrawables);
        mRewindAction = new PlaybackControlsRow.RewindAction(mContext);
        Drawable[] rewindDrawables = new Drawable[1];
        rewindDrawables[0] = mRewindAction.getDrawable(0);
        mRewindAction.setDrawables(rewindDrawables);
        mCCAction = new PlaybackControlsRow.ClosedCaptioningAction(mContext);
        pictureInPictureAction = new PlaybackControlsRow.PictureInPictureAction(mContext);
        repeatAction = new PlaybackControlsRow.RepeatAction(mContext);
        skipNextAction = new PlaybackControlsRow.SkipNextAction(mContext);
        skipPreviousAction = new PlaybackControlsRow.SkipPreviousAction(mContext);

        // Controls are stripped only when both hideControlsWhenLive() and setLive(true) were
        // called. Both flags, like the enabled flags below, are read only here, so they must be
        // set before setupControlsPresenter.
        boolean hideControls = this.hideControlsWhenLive && this.isLive;

        // We only put this if its not live
        if(!hideControls){

            if(this.previousNextEnabled){
                mPrimaryActionsAdapter.add(skipPreviousAction);
            }
            mPrimaryActionsAdapter.add(mRewindAction);

            mPrimaryActionsAdapter.add(mPlayPauseAction);

            mPrimaryActionsAdapter.add(mFastForwardAction);

            if(this.previousNextEnabled) {
                mPrimaryActionsAdapter.add(skipNextAction);
            }

            if(this.repeatEnabled) {
                mPrimaryActionsAdapter.add(repeatAction);
            }

            if(this.pictureInPictureEnabled){
                mPrimaryActionsAdapter.add(pictureInPictureAction);
            }

        }

        if (ccEnabled) {
            paintCCButton();

            // With the primary controls stripped, CC becomes the only primary action. Otherwise it
            // sits in the secondary row.
            if (hideControls) {
                mPrimaryActionsAdapter.add(mCCAction);
            }
            else {
                mSecondaryActionsAdapter.add(mCCAction);
            }
        }

        //updating cc state. if state not default
        if (captionON) {
            toggleCC(captionON);
        }
    }

    /**
     * Tints the off state light gray and the on state with the progress bar color.
     */
    private void paintCCButton() {

        Drawable drawable = mCCAction.getDrawable(0);
        drawable.setTint(Color.LTGRAY);
        drawable = mCCAction.getDrawable(1);
        drawable.setTint(controlsProgressBarColor);
    }

    /**
     * The primary row is checked first, then the secondary row. An action in neither row is
     * ignored, which covers buttons that were created but not shown.
     */
    private void notifyChanged(Action action) {

        ArrayObjectAdapter adapter = mPrimaryActionsAdapter;
        if (adapter.indexOf(action) >= 0) {
            adapter.notifyArrayItemRangeChanged(adapter.indexOf(action), 1);
            return;
        }

        adapter = mSecondaryActionsAdapter;
        if (adapter.indexOf(action) >= 0) {
            adapter.notifyArrayItemRangeChanged(adapter.indexOf(action), 1);
        }
    }

    private void updatePlaybackRow(int duration, int currentTime, int bufferProgress) {

        // The row is reset to the given total with the current and buffered times set to 0.
        mRowsAdapter.notifyArrayItemRangeChanged(0, 1);
        mPlaybackControlsRow.setTotalTime(duration);
        mPlaybackControlsRow.setCurrentTime(currentTime);
        mPlaybackControlsRow.setBufferedProgress(bufferProgress);
    }


    private int getUpdatePeriod() {

        // Returns 0 when no row exists. updateProgressAutomation checks the row before calling
        // this.
        if (mPlaybackControlsRow == null) {
            return 0;
        } else if (getView() == null || getView().getWidth() == 0) {
            return DEFAULT_UPDATE_PERIOD;
        }
        if (mPlaybackControlsRow.getTotalTime() > 0) {
            // This gives milliseconds per pixel of view width, with 16 ms as the floor. For
            // example, 3,600,000 ms over 1920 px gives 1875 ms, while 20,000 ms over 1920 px gives
            // 10, which is raised to 16.
            return Math.max(UPDATE_PERIOD, mPlaybackControlsRow.getTotalTime() / getView().getWidth());
        }

        return DEFAULT_UPDATE_PERIOD;
    }

}

/*
 * Returns the Android resource ids of the control icons through static getters that hold no state;
 * the play, pause, replay and fullscreen icons are mipmap resources and the rest are drawables, so
 * a caller must not assume one resource type.
 */
package com.akamai.amp;

/**
 * Resource ids of the icons that the controls overlay puts on its buttons. The big variants are
 * used in fullscreen.
 */
public class IconsProvider {

    /**
     * The private constructor keeps the holder from being instantiated, since every getter is
     * static.
     */
    private IconsProvider() {
    }

    /**
     * The normal play, pause and replay icons are mipmaps, while their big variants below are
     * drawables.
     */
    public static int getPlayIcon() {
        return R.mipmap.amp_play;
    }

    public static int getPauseIcon() {
        return R.mipmap.amp_pause;
    }

    public static int getReplayIcon() {
        return R.mipmap.amp_replay;
    }

    public static int getPlayIconBig() {
        return R.drawable.amp_play_big;
    }

    public static int getPauseIconBig() {
        return R.drawable.amp_pause_big;
    }

    public static int getReplayIconBig() {
        return R.drawable.amp_replay_big;
    }

    /**
     * Forward skip has an inactive variant in both sizes, while backward skip has none.
     */
    public static int getSkipFwdIcon() {
        return R.drawable.amp_skip_fwd;
    }

    public static int getSkipFwdInactiveIcon() {
        return R.drawable.amp_skip_fwd_inactive;
    }

    public static int getSkipBwdIcon() {
        return R.drawable.amp_skip_bwd;
    }

    public static int getSkipFwdIconBig() {
        return R.drawable.amp_skip_fwd_big;
    }

    public static int getSkipFwdInactiveIconBig() {
        return R.drawable.amp_skip_fwd_inactive_big;
    }

    public static int getSkipBwdIconBig() {
        return R.drawable.amp_skip_bwd_big;
    }

    /**
     * Shown while in fullscreen: the button collapses back to inline.
     */
    public static int getFullscreenCollapseIcon() {
        return R.mipmap.amp_non_fullscreen_btn;
    }

    /**
     * Shown while inline: the button expands to fullscreen.
     */
    public static int getFullscreenExpandIcon() {
        return R.mipmap.amp_fullscreen_btn;
    }

    /**
     * Each on/off pair returns a fixed id, and the caller chooses the one that matches the current
     * state.
     */
    public static int getVolumeOnIcon() {
        return R.drawable.amp_volume_on;
    }

    public static int getVolumeOffIcon() {
        return R.drawable.amp_volume_off;
    }

    public static int getCcOnIcon() {
        return R.drawable.amp_cc_on;
    }

    public static int getCcOffIcon() {
        return R.drawable.amp_cc_off;
    }

    public static int getShareIcon() {
        return R.drawable.amp_share;
    }

    public static int getCloseIcon() {
        return R.drawable.amp_close;
    }

    public static int getNavigateBackIcon() {
        return R.drawable.amp_navigate_back;
    }
}

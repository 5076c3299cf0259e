package com.akamai.amp.uimobile.generic.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.akamai.amp.media.VideoPlayerView;
import com.akamai.amp.media.elements.QualityLevel;
import com.akamai.amp.uimobile.R;
import com.akamai.amp.utils.LogManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the viewer pick the video quality: "Auto" (the player adapts to the bandwidth) or one of
 * the stream's quality levels. Picking an item hands its index to the player's setQualityLevel;
 * Auto hands -1.
 */
public class QualityPickerDialog {

    private static final String TAG = "QualityPickerDialog";

    private final Context context;
    private final List<QualityLevel> qualityLevels = new ArrayList<>();
    private VideoPlayerView videoPlayerView;
    private AlertDialog dialog;
    /**
     * Index of the checked quality level, or -1 for Auto.
     */
    private int checkedItem = -1;

    public QualityPickerDialog(Context context) {
        this.context = context;
    }

    public void setVideoPlayerView(VideoPlayerView videoPlayerView) {
        this.videoPlayerView = videoPlayerView;
    }

    /**
     * Replaces the levels offered. The choice goes back to Auto when it no longer exists.
     */
    public void setQualityLevels(List<QualityLevel> levels) {
        qualityLevels.clear();
        if (levels != null) {
            qualityLevels.addAll(levels);
        }
        if (checkedItem >= qualityLevels.size()) {
            checkedItem = -1;
        }
        LogManager.log(TAG, "quality levels: " + qualityLevels);
    }

    public List<QualityLevel> getQualityLevels() {
        return new ArrayList<>(qualityLevels);
    }

    /**
     * Marks a quality level as the current one (-1 for Auto) without asking the player to switch.
     */
    public void setCheckedItem(int index) {
        checkedItem = (index >= 0 && index < qualityLevels.size()) ? index : -1;
        if (dialog != null && dialog.isShowing()) {
            dialog.getListView().setItemChecked(checkedItem + 1, true);
        }
    }

    public int getCheckedItem() {
        return checkedItem;
    }

    public void show() {
        if (isShowing()) {
            return;
        }
        String[] labels = new String[qualityLevels.size() + 1];
        labels[0] = context.getString(R.string.quality_auto);
        for (int i = 0; i < qualityLevels.size(); i++) {
            labels[i + 1] = String.valueOf(qualityLevels.get(i));
        }
        dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.quality)
                .setSingleChoiceItems(labels, checkedItem + 1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        onItemPicked(which - 1);
                        dialogInterface.dismiss();
                    }
                })
                .create();
        dialog.show();
    }

    public void hide() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    private void onItemPicked(int index) {
        checkedItem = index;
        LogManager.log(TAG, "quality picked: " + (index < 0 ? "auto" : String.valueOf(qualityLevels.get(index))));
        if (videoPlayerView != null) {
            videoPlayerView.setQualityLevel(index);
        }
    }
}

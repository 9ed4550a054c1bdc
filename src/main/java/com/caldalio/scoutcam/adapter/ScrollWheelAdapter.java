/*
 * Supplies the item views for a wheel scroller in one of two modes. Dial mode shows one divider
 * per video frame. Gauge mode shows 16 speed steps, with a distinct centre mark at step 8. The
 * adapter also keeps the video's length and frame rate, and getFrameTimeStamp converts a scroll
 * step into seconds.
 */
package com.caldalio.scoutcam.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.caldalio.scoutcam.R;
import com.caldalio.scoutcam.db.Video;

import java.io.File;

import kankan.wheel.widget.adapters.AbstractWheelAdapter;

public class ScrollWheelAdapter extends AbstractWheelAdapter {

    public static final int DIAL_MODE = 0;

    public static final int GAUGE_MODE = 1;

    public static final int GAUGE_MODE_STEPS = 16;

    public static final int GAUGE_MODE_INITIAL_STEP = 8;

    private Context context;

    /**
     * Index of the last item the wheel requested through getItem, which is not necessarily the
     * selected item.
     */
    private int currentIndex;

    private double videoFileLength;

    private double frameRate;

    private int elementsAmount;

    private int currentMode = DIAL_MODE;

    /**
     * In dial mode there is one item per frame; in gauge mode the count is always
     * GAUGE_MODE_STEPS.
     */
    public ScrollWheelAdapter(Context cnt, double videoLenght, double videoFrameRate, int frameAmount, int mode) {
        context = cnt;
        videoFileLength = videoLenght;
        frameRate = videoFrameRate;
        currentMode = mode;

        if (currentMode == DIAL_MODE) {
            elementsAmount = frameAmount;
        } else {
            elementsAmount = GAUGE_MODE_STEPS;
        }
    }

    public ScrollWheelAdapter(Context context, Video video, int mode) {
        this.context = context;
        frameRate = video.getFps();
        currentMode = mode;
        // The frames are the entries of the video's directory, so in dial mode the count of files
        // becomes the item count.
        String[] list = new File(video.getFilePath()).list();

        elementsAmount = (currentMode == DIAL_MODE) ? list.length : GAUGE_MODE_STEPS;
        videoFileLength = video.getLength();
    }

    /**
     * The stored length is truncated to an int.
     */
    public int getFileLenght() {
        return (int) videoFileLength;
    }

    public int getVideoFrameRate() {
        return (int) frameRate;
    }

    public int getCurrentItemIndex() {
        return currentIndex;
    }

    @Override
    public int getItemsCount() {
        return elementsAmount;
    }

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        currentIndex = index;
        ViewHolder viewHolder;

        // Only a new view gets its holder and layout. A recycled view keeps its holder, and in
        // dial mode it also keeps its background.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            viewHolder.image = new ImageView(this.context);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            params.bottomMargin = 5;
            viewHolder.image.setLayoutParams(params);

            if (currentMode == DIAL_MODE) {
                viewHolder.image.setBackgroundResource(R.drawable.wheel_divider);
            } else {
                viewHolder.image.setBackgroundResource(R.drawable.gauge_element);
            }

            convertView = viewHolder.image;
            convertView.setTag(viewHolder);
        }

        viewHolder = (ViewHolder) convertView.getTag();

        // Gauge backgrounds are reset on every call, because a recycled view may still show the
        // centre mark of step 8.
        if (currentMode == GAUGE_MODE && index == GAUGE_MODE_INITIAL_STEP) {
            viewHolder.image.setBackgroundResource(R.drawable.gauge_center);
        } else if (currentMode == GAUGE_MODE) {
            viewHolder.image.setBackgroundResource(R.drawable.gauge_element);
        }

        return convertView;
    }

    /**
     * Converts a frame step into seconds: at 25 fps, step 50 gives 1 / 25 * 50 = 2.0.
     */
    public double getFrameTimeStamp(int currentScrollStep) {
        return (1D / frameRate) * currentScrollStep;
    }

    private class ViewHolder {
        public ImageView image;
    }
}

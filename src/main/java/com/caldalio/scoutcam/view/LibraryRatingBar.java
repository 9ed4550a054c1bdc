/*
 * Horizontal row of star images showing a rating. The star drawable, count and maximum come from
 * XML attributes; setMaxStarCount creates at least that many star views, and setStarNumber shows
 * the last n of them and hides the rest while keeping their space.
 */
package com.caldalio.scoutcam.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.caldalio.scoutcam.R;

public class LibraryRatingBar extends LinearLayout {

    private int starCount;
    private int maxStarCount;
    private Drawable starImage;

    public static final int DEFAULT_MAX_STAR_COUNT = 5;
    public static final int STAR_PADDING = 2;

    public LibraryRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Unset attributes fall back to no drawable, a count of 0 and a maximum of 5.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LibraryRatingBar, 0, 0);

        starImage = typedArray.getDrawable(R.styleable.LibraryRatingBar_star_image);
        starCount = typedArray.getInt(R.styleable.LibraryRatingBar_star_count, 0);
        maxStarCount = typedArray.getInt(R.styleable.LibraryRatingBar_max_star_count, DEFAULT_MAX_STAR_COUNT);

        typedArray.recycle();

        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        // Star views are created from the XML maximum. A larger setMaxStarCount adds the missing
        // ones; a smaller one removes none.
        setMaxStarCount(maxStarCount);
    }

    public Drawable getStarImage() {
        return starImage;
    }

    public void setStarCount(int starCount) {
        // Only stores the value; star visibility changes only through setStarNumber.
        this.starCount = starCount;
    }

    public void setMaxStarCount(int maxStarCount) {
        this.maxStarCount = maxStarCount;
        // A larger maximum gets its missing star views, so setStarNumber finds a child for each.
        while (getChildCount() < maxStarCount) {
            ImageView starImageView = new ImageView(getContext());
            starImageView.setImageDrawable(starImage);
            addView(starImageView);
        }
    }

    public void setStarNumber(int newStarNumber) {
        this.starCount = newStarNumber;
        
        // Example: maximum 5 and rating 3 give 2, so children 0 and 1 are invisible and 2 to 4
        // visible. A rating above the maximum shows all stars; a negative one hides all.
        int hideStarCount = maxStarCount - newStarNumber;

        for (int i = 0; i < maxStarCount; i++) {
            View starView = getChildAt(i);
            // INVISIBLE rather than GONE keeps each hidden star's slot, so the shown stars stay at
            // the right end of the row.
            starView.setVisibility(i >= hideStarCount ? View.VISIBLE : View.INVISIBLE);
        }
    }
}

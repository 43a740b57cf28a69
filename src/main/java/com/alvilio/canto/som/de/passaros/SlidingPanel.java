/*
 * A LinearLayout that reads a duration from its styled XML attributes at construction and loads
 * the fade animation resource. It also holds a listener that hides the panel once an animation it
 * is attached to ends. A Parcelable state class carries a visibility value after the parent's
 * saved view state.
 */
package com.alvilio.canto.som.de.passaros;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * Linear layout with a configurable duration and a fade animation
 */
public class SlidingPanel extends LinearLayout {
    private int duration = 300;
    private boolean animating = false;

    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // Index 0 is the first attribute of the SlidingPanel styleable, and 300 is used when the
        // layout does not set it.
        duration = a.getInt(0, 300);
        // The TypedArray must be recycled after reading so the framework can reuse it.
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // GONE takes the panel out of layout, so it stops taking space once the fade has
            // finished.
            setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    static class SavedState extends BaseSavedState {
        int visibility;

        private SavedState(Parcel in) {
            super(in);
            // The read order must mirror writeToParcel, with the superclass fields first and then
            // the visibility int.
            this.visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.visibility);
        }

        /**
         * The Parcelable framework looks up this static field to rebuild SavedState instances from
         * a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}

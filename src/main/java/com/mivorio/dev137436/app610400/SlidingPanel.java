package com.mivorio.dev137436.app610400;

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
 * Duration comes from the SlidingPanel styleable at index 0, defaulting to 300 ms, and the
 * animation is loaded from R.anim.fade.
 */
public class SlidingPanel extends LinearLayout {
    private int duration = 300;
    private boolean expanded = false;
    private Animation slideAnimation = null;
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override // android.view.animation.Animation.AnimationListener
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override // android.view.animation.Animation.AnimationListener
        public final void onAnimationStart(Animation animation) {
        }

        @Override // android.view.animation.Animation.AnimationListener
        public final void onAnimationEnd(Animation animation) {
            // The visibility change waits for the animation end, so the panel stays visible while
            // it animates.
            SlidingPanel.this.setVisibility(8);
        }
    };

    public SlidingPanel(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, Attributes.Styleable.SlidingPanel, 0, 0);
        this.duration = typedArray.getInt(0, 300);
        typedArray.recycle();
        this.slideAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * Only the visibility int is saved. It is written after the superclass state and must be read
     * back in the same order.
     */
    static class SavedState extends View.BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override // android.os.Parcelable.Creator
            public final SavedState createFromParcel(Parcel in) {
                return new SavedState(in, (byte) 0);
            }

            @Override // android.os.Parcelable.Creator
            public final SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        int visibility;

        /**
         * The byte argument is ignored; it only gives CREATOR a non-private way to reach the
         * private constructor.
         */
        SavedState(Parcel x0, byte x1) {
            this(x0);
        }

        private SavedState(Parcel in) {
            super(in);
            this.visibility = in.readInt();
        }

        @Override // android.view.View.BaseSavedState, android.os.Parcelable
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.visibility);
        }
    }
}

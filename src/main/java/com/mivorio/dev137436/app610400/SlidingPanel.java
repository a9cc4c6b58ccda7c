/*
 * LinearLayout that keeps a duration and a loaded animation, and holds a listener that hides the
 * panel with GONE when an animation it is attached to ends. SavedState carries a visibility value
 * through a Parcel alongside the base View state.
 */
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
 * Duration comes from the SlidingPanel styleable's duration attribute, defaulting to 300 ms,
 * and the animation is loaded from R.anim.fade.
 */
public class SlidingPanel extends LinearLayout {
    /**
     * Same 300 ms the constructor falls back to when the attribute is absent.
     */
    private int duration = 300;
    private boolean expanded = false;
    private Animation slideAnimation = null;
    /**
     * Only the end callback acts; start and repeat do nothing.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationStart(Animation animation) {
        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            // GONE rather than INVISIBLE, so the panel takes no space in the layout afterwards.
            SlidingPanel.this.setVisibility(View.GONE);
        }
    };

    public SlidingPanel(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.SlidingPanel, 0, 0);
        this.duration = typedArray.getInt(R.styleable.SlidingPanel_duration, 300);
        typedArray.recycle();
        this.slideAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * Base View state plus the panel's visibility; CREATOR rebuilds it from a Parcel.
     */
    static class SavedState extends View.BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public final SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public final SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        int visibility;

        private SavedState(Parcel in) {
            super(in);
            // Must read in the order writeToParcel writes: superclass state first, then
            // visibility.
            this.visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.visibility);
        }
    }
}

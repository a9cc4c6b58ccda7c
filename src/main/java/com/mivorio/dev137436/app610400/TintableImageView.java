/*
 * ImageView that tints its image by setting a colour filter chosen from a ColorStateList for the
 * current drawable state. The list comes from the tint attribute in XML or from setTintList, which
 * the static bindTint also uses. When the list is stateful, drawableStateChanged picks the colour
 * again, so state changes such as pressed recolour the image. The blend mode starts as SRC_IN in
 * every constructor.
 */
package com.mivorio.dev137436.app610400;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.databinding.ObservableInt;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    /**
     * Null means no tint; applyTint and drawableStateChanged then do nothing.
     */
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode;

    /**
     * Wraps the observable's value in a single-colour list applied with SRC_IN.
     */
    public static void bindTint(TintableImageView tintableImageView, ObservableInt observableInt) {
        tintableImageView.setTintList(ColorStateList.valueOf(observableInt.get()), PorterDuff.Mode.SRC_IN);
    }

    public TintableImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.tintMode = PorterDuff.Mode.SRC_IN;
        loadAttributes(context, attributeSet, 0);
    }

    public TintableImageView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.tintMode = PorterDuff.Mode.SRC_IN;
        loadAttributes(context, attributeSet, defStyleAttr);
    }

    public TintableImageView(Context context) {
        super(context);
        // No attributes are read here, so the view stays untinted until setTintList is called.
        this.tintMode = PorterDuff.Mode.SRC_IN;
    }

    public final void setTintList(ColorStateList colorStateList, PorterDuff.Mode mode) {
        this.tintList = colorStateList;
        this.tintMode = mode;
        if (this.tintList != null) {
            // getColorForState falls back to 0 when no state in the list matches.
            super.setColorFilter(colorStateList.getColorForState(getDrawableState(), 0), mode);
            invalidate();
            return;
        }
        // A null list removes any filter set earlier.
        super.clearColorFilter();
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        try {
            if (context != null) {
                TintTypedArray typedArray = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
                // A resource reference is resolved through AppCompatResources so colour selector
                // files load; otherwise the attribute is read as a plain colour list.
                int res = typedArray.getResourceId(R.styleable.TintableImageView_tint, 0);
                if (res != 0) {
                    this.tintList = AppCompatResources.getColorStateList(context, res);
                } else {
                    this.tintList = typedArray.getColorStateList(R.styleable.TintableImageView_tint);
                }
                typedArray.recycle();
                applyTint();
            }
        } catch (Resources.NotFoundException e) {
        }
    }

    private void applyTint() {
        if (this.tintList != null) {
            setColorFilter(this.tintList.getColorForState(getDrawableState(), 0), this.tintMode);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A single-colour list gives the same colour in every state, so only stateful lists are
        // reapplied.
        if (this.tintList != null && this.tintList.isStateful()) {
            applyTint();
        }
    }
}

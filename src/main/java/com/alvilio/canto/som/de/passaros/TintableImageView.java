/*
 * An ImageView that tints its image with a ColorStateList by setting a colour filter. The colour
 * is chosen for the view's current drawable state and re-picked whenever that state changes. The
 * tint comes from an XML attribute at construction, and setTint can replace both the list and the
 * blend mode later.
 */
package com.alvilio.canto.som.de.passaros;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that supports tintList
 */
public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    /**
     * SRC_IN paints the tint colour wherever the drawable has content while keeping the drawable's
     * alpha.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        if (tintList != null) {
            // If no state in the list matches the current drawable state, 0 (fully transparent) is
            // used.
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // If a referenced resource is missing, Resources.NotFoundException is swallowed and the
        // view is simply left untinted.
        try {
            if (context != null) {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
                // A resource id is tried first so that colour-selector resources are inflated
                // through AppCompatResources. Otherwise a plain colour value is read, and the
                // result can be null when the attribute is absent.
                int tintListId = a.getResourceId(0, 0);
                if (tintListId != 0) {
                    this.tintList = AppCompatResources.getColorStateList(context, tintListId);
                } else {
                    this.tintList = a.getColorStateList(0);
                }
                a.recycle();

                applyTint();
            }
        } catch (Resources.NotFoundException nfe) {
            // No-op
        }
    }

    public final void setTint(ColorStateList tintList, PorterDuff.Mode tintMode) {
        this.tintList = tintList;
        this.tintMode = tintMode;

        if (tintList != null) {
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
        }
        else {
            // A null list removes the filter, but the given mode is still stored for later calls.
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Only stateful lists can change colour with state, so stateless lists skip the
        // recomputation.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}

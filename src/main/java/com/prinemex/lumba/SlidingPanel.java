/*
 * A LinearLayout that fades out and then drops out of layout. hide() plays the fade animation
 * loaded from resources, using the duration read from XML, and the shared listener sets the view
 * to GONE when the fade ends. The hidden flag is kept across state save and restore through
 * SavedState. A panel restored as hidden is set to GONE at once, with no animation.
 */
package com.prinemex.lumba;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int duration = 300;
    /**
     * Set as soon as hide() starts the fade, not when it ends, so a state saved mid-fade restores
     * the panel as GONE.
     */
    private boolean hidden = false;

    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // The duration attribute of the SlidingPanel styleable; 300 is used when it is absent.
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.SlidingPanel, 0, 0);
        this.duration = typedArray.getInt(R.styleable.SlidingPanel_duration, 300);
        typedArray.recycle();
        this.fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    public void hide() {
        // The one Animation object is reused, so its duration and listener are applied again
        // before each start.
        this.fadeAnimation.setDuration(this.duration);
        this.fadeAnimation.setAnimationListener(this.animationListener);
        startAnimation(this.fadeAnimation);
        this.hidden = true;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState savedState = new SavedState(super.onSaveInstanceState());
        // Stored as an int, 1 for hidden and 0 for shown, because SavedState writes it with
        // writeInt.
        savedState.hidden = this.hidden ? 1 : 0;
        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable parcelable) {
        // The cast expects the Parcelable produced by onSaveInstanceState above.
        SavedState savedState = (SavedState) parcelable;
        super.onRestoreInstanceState(savedState.getSuperState());
        this.hidden = savedState.hidden != 0;
        // Only the hidden case touches visibility; a panel saved as shown keeps whatever
        // visibility it already has.
        if (this.hidden) {
            setVisibility(View.GONE);
        }
    }

    /**
     * Carries the hidden flag after the superclass view state.
     */
    static class SavedState extends View.BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        int hidden;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel parcel) {
            super(parcel);
            // Must read in the same order writeToParcel writes: superclass state first, then this
            // int.
            this.hidden = parcel.readInt();
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            super.writeToParcel(parcel, flags);
            parcel.writeInt(this.hidden);
        }
    }

    // Hides the panel once the animation has finished.
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationStart(Animation animation) {
        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            // GONE rather than INVISIBLE, so the panel also gives up its layout space.
            SlidingPanel.this.setVisibility(View.GONE);
        }
    };
}

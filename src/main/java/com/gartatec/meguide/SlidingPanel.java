package com.gartatec.meguide;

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
 * A LinearLayout with a configurable animation duration and a fade
 * animation; the panel is hidden once the animation has ended.
 */
public class SlidingPanel extends LinearLayout {
    /**
     * The duration, in ms, of the animation to transition the panel between
     * the fully-visible state and the fully-hidden state.
     */
    private int duration = 300;

    /**
     * If this panel is currently hidden.
     */
    private boolean hidden = false;

    /**
     * The animation used to hide or reveal this panel.
     */
    private Animation fadeAnimation = null;

    /**
     * Reads the duration from XML attributes, falling back to 300 ms when unset. The fade
     * animation is loaded once here and reused for every transition.
     */
    public SlidingPanel(final Context context, final AttributeSet attrs) {
        // Store the parameters and run the standard initialization.
        super(context, attrs);

        // Get all of the attributes.
        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // A missing attribute keeps the 300 ms default.
        this.duration = array.getInt(R.styleable.SlidingPanel_duration, 300);
        // A TypedArray must be recycled once read, and every value is taken from it before this
        // line.
        array.recycle();

        // Load the fade animation.
        this.fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * Hides the panel by fading it out over the duration; the panel is GONE when the fade ends.
     */
    public void hide() {
        this.hidden = true;
        this.fadeAnimation.setDuration(this.duration);
        this.fadeAnimation.setAnimationListener(this.animationListener);
        this.startAnimation(this.fadeAnimation);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final SavedState state = new SavedState(super.onSaveInstanceState());
        state.value = this.hidden ? 1 : 0;
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        final SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        this.hidden = savedState.value != 0;
        if (this.hidden) {
            this.setVisibility(View.GONE);
        }
    }

    /**
     * Carries one int across a save and restore. The Parcel constructor must read fields in the
     * same order writeToParcel writes them, after the superclass state.
     */
    static class SavedState extends BaseSavedState {

        int value;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            value = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(value);
        }

        //required field that makes Parcelables from a Parcel
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }

    /**
     * Determines when the animation to fade the box has finished, and will
     * hide the view.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        // GONE also removes the panel from layout, so its siblings reflow when the fade ends.
        public void onAnimationEnd(Animation animation) {
            // Hide the view after the animation has ended.
            SlidingPanel.this.setVisibility(View.GONE);
        }

        public void onAnimationStart(Animation animation) {

        }

        public void onAnimationRepeat(Animation animation) {

        }
    };
}

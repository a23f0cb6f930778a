package com.gartatec.meguide;

/**
 * The attribute arrays that the views of this package read from XML.
 */
final class ViewAttrs {
    /**
     * The styleables generated from res/values/attrs.xml.
     */
    static final class styleable {
        /** The attributes of SlidingPanel; index 0 is its duration. */
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}

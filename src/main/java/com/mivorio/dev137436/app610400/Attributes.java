package com.mivorio.dev137436.app610400;

/**
 * The styleable attribute arrays the custom views read, as declared in res/values/attrs.xml.
 */
final class Attributes {
    static final class Styleable {
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
        static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}

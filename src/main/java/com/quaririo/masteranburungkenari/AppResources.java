/*
 * Re-exports the generated AspectRatioImageView styleable array under StyleableAttrs so views can
 * read those attributes by index.
 */
package com.quaririo.masteranburungkenari;

/** Generated resource ids under the names the views use. */
public final class AppResources {
    private AppResources() {
    }

    public static final class StyleableAttrs {
        private StyleableAttrs() {
        }

        /** flags, heightRatio, ratioViewId, widthRatio at indexes 0..3. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}

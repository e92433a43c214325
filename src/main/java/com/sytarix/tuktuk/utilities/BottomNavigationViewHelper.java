/*
 * Sets a bottom navigation bar to label every item and stops items from sliding sideways when one
 * is selected.
 */
package com.sytarix.tuktuk.utilities;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;

/** Keeps every item's label showing, with no shifting. */
public class BottomNavigationViewHelper {
    public static void disableShiftMode(BottomNavigationView view) {
        view.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
        view.setItemHorizontalTranslationEnabled(false);
    }
}

/*
 * Callbacks that ManualSwipeListener invokes when the user swipes to an adjacent page.
 */
package com.obrilin.android.interfaces;

public interface ManualSwipeInterface {
    void swipeToNext();

    void swipeToPrevious();
}

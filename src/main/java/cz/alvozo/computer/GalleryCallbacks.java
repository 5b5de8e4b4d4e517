package cz.alvozo.computer;

/**
 * A full-screen pager of photos or printed pages. A tap on a page toggles the bars around it and a
 * swipe down closes the screen; a screen that handles neither keeps the defaults, which do nothing.
 */
public interface GalleryCallbacks {

    default void onTap() {
    }

    default void onSwipeDown() {
    }
}

package org.dalvavo.misc;

/**
 * A remote control on a watch: its buttons reach the Callback, and the app shows its state there.
 */
public interface IWatchInterface {

    interface Callback {
        void onToggleSlideshowRequested();

        void onStatusRequested();

        void onPreviousRequested();

        void onNextRequested();
    }

    /**
     * Shows the title and whether a slideshow runs; null leaves that part unchanged.
     */
    void sendStatus(String title, Boolean slideshowRunning);

    void vibrate();

    /**
     * Starts listening to the watch buttons, until unregisterReceiver.
     */
    void registerReceiver();

    void unregisterReceiver();
}

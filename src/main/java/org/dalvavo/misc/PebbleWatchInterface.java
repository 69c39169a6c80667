package org.dalvavo.misc;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import com.getpebble.android.kit.Constants;
import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;

import java.util.UUID;

/**
 * The watch remote on a Pebble, talking to the watch app through PebbleKit app messages.
 * The watch sends KEY_BUTTON (uint8, one of the BUTTON_ values); the app sends KEY_TITLE
 * (string), KEY_SLIDESHOW (uint8, 1 running, 0 stopped) and KEY_VIBRATE (uint8 1).
 */
public class PebbleWatchInterface implements IWatchInterface {

    /**
     * The watch app's UUID, the one PhotoPagerActivity.WATCH_APP_UUID names.
     */
    static final UUID WATCH_APP_UUID = UUID.fromString("00000000-0000-0000-0000-000000000000");

    static final int KEY_TITLE = 0;
    static final int KEY_SLIDESHOW = 1;
    static final int KEY_VIBRATE = 2;
    static final int KEY_BUTTON = 3;

    static final int BUTTON_TOGGLE_SLIDESHOW = 0;
    static final int BUTTON_STATUS = 1;
    static final int BUTTON_PREVIOUS = 2;
    static final int BUTTON_NEXT = 3;

    private final Context context;
    private final PebbleKit.PebbleDataReceiver dataReceiver;

    public static IWatchInterface get(Context context, Callback callback) {
        return new PebbleWatchInterface(context, callback);
    }

    private PebbleWatchInterface(Context context, final Callback callback) {
        this.context = context;
        dataReceiver = new PebbleKit.PebbleDataReceiver(WATCH_APP_UUID) {
            @Override
            public void receiveData(Context context, int transactionId, PebbleDictionary data) {
                PebbleKit.sendAckToPebble(context, transactionId);
                Long button = data.getUnsignedIntegerAsLong(KEY_BUTTON);
                if (button == null) {
                    return;
                }
                switch (button.intValue()) {
                    case BUTTON_TOGGLE_SLIDESHOW:
                        callback.onToggleSlideshowRequested();
                        break;
                    case BUTTON_STATUS:
                        callback.onStatusRequested();
                        break;
                    case BUTTON_PREVIOUS:
                        callback.onPreviousRequested();
                        break;
                    case BUTTON_NEXT:
                        callback.onNextRequested();
                        break;
                }
            }
        };
    }

    @Override
    public void sendStatus(String title, Boolean slideshowRunning) {
        PebbleDictionary data = new PebbleDictionary();
        if (title != null) {
            data.addString(KEY_TITLE, title);
        }
        if (slideshowRunning != null) {
            data.addUint8(KEY_SLIDESHOW, (byte) (slideshowRunning ? 1 : 0));
        }
        PebbleKit.sendDataToPebble(context, WATCH_APP_UUID, data);
    }

    @Override
    public void vibrate() {
        PebbleDictionary data = new PebbleDictionary();
        data.addUint8(KEY_VIBRATE, (byte) 1);
        PebbleKit.sendDataToPebble(context, WATCH_APP_UUID, data);
    }

    /**
     * Registers PebbleKit's data receiver as PebbleKit.registerReceivedDataHandler does, but
     * exported on Android 13 and later, where the Pebble app's broadcasts need that flag.
     */
    @Override
    public void registerReceiver() {
        IntentFilter filter = new IntentFilter(Constants.INTENT_APP_RECEIVE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(dataReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(dataReceiver, filter);
        }
    }

    @Override
    public void unregisterReceiver() {
        context.unregisterReceiver(dataReceiver);
    }
}

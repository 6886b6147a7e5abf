/*
 * Forwards each data subscription call to another listener on a chosen Looper thread, the main
 * thread by default, by wrapping the DataObject in a Handler message. Calls may arrive on any
 * thread, and the listener receives them in the order they were sent, on the looper's thread.
 */
package de.daldazo.accessories.raceapp.threading;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.DataObject;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.registry.subscriptionhandler.IDataSubscription;

public class DataSubscriptionHandler implements IDataSubscription {

    private static final int MSG_DATA_AVAILABLE = 0xC0FF33;
    private final Handler handler;

    /**
     * Runs on the looper thread and returns true to mark the message as handled. Field
     * initializers run before either constructor body, so this is already set when the Handler is
     * built.
     */
    private final Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(final Message msg) {
            // A null listener makes every delivered message a no-op.
            if (target != null) {
                target.handleDataSubscription((DataObject) msg.obj);
            }
            return true;
        }
    };

    private final IDataSubscription target;

    public DataSubscriptionHandler(final Looper looper, IDataSubscription listener) {
        handler = new Handler(looper, callback);

        target = listener;
    }

    public DataSubscriptionHandler(final IDataSubscription listener) {
        handler = new Handler(Looper.getMainLooper(), callback);

        target = listener;
    }

    @Override
    public final void handleDataSubscription(DataObject dataObject) {
        Message msg = handler.obtainMessage(MSG_DATA_AVAILABLE, dataObject);

        handler.sendMessage(msg);
    }
}

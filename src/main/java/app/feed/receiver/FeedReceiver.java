/*
 * A broadcast receiver that passes each intent it gets to the listener given at construction.
 */
package app.feed.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FeedReceiver extends BroadcastReceiver {
    public final ActionListener listener;

    public FeedReceiver(ActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The listener is called with no null check, so it must be set.
        listener.onAction(intent);
    }
}

/*
 * One callback that receives a broadcast intent, so a receiver can hand the intent on.
 */
package app.feed.receiver;

import android.content.Intent;

public interface ActionListener {
    void onAction(Intent intent);
}

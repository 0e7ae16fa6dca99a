/*
 * STAND-IN for the ad network's SDK, which cannot be had here. It fills an ad slot with a plain
 * "Ad" placeholder view; it loads nothing from any network.
 */
package stub.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class AdLoader {
    public final Context context;

    public AdLoader(Context context) {
        this.context = context;
    }

    /** Replaces the slot's content with the placeholder banner. */
    public void loadInto(ViewGroup slot) {
        slot.removeAllViews();
        TextView banner = new TextView(context);
        banner.setText("Ad");
        banner.setGravity(Gravity.CENTER);
        banner.setTextColor(Color.DKGRAY);
        banner.setBackgroundColor(Color.LTGRAY);
        banner.setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
        slot.addView(banner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}

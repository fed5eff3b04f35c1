/*
 * Receives broadcast intents and only writes a debug log line naming the action, for screen off,
 * screen on, user present and the main launch action. Other actions are ignored, and nothing else
 * changes.
 */
package matrix.sdk.count;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ClearCacheBroadcastReceiver extends BroadcastReceiver {

    public ClearCacheBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(action.equals(Intent.ACTION_SCREEN_OFF)) {
            Log.d("tong","ACTION_SCREEN_OFF");
        }
        else if(action.equals(Intent.ACTION_SCREEN_ON)) {
            Log.d("tong","ACTION_SCREEN_ON");
        }
        else if(Intent.ACTION_USER_PRESENT.equals(action)) {
            Log.d("tong","ACTION_USER_PRESENT");
        }else if(action.equals(Intent.ACTION_MAIN)){
            Log.d("tong","ACTION_MAIN");
        }
    }

}

/*
 * Bound service holding a single FloatVideoPlayer and forwarding the module's calls to it.
 * LocalBinder hands the service object itself to in-process clients. onBind creates the player
 * with the application context on the first bind. getCurrentPosition, hide, show and setWinAttr
 * use the player directly, so they are only valid after a bind.
 */
package cn.elvovik.app.apicloud.floatvideo;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

public class FloatVideoService extends Service{
    private final IBinder binder = new LocalBinder();
    FloatVideoPlayer player;
    VideoWindowParams windowParams;

    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public void hide() {
        player.hide();
    }

    public class LocalBinder extends Binder {
        public FloatVideoService getService(){
            return FloatVideoService.this;
        }
    }

    public void setWinAttr(VideoWindowParams params) {
        player.setParams(params);
    }

    public void show() {
        player.show();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Bundle bundle = intent.getExtras();
        // Reads the parameters the module put in the bind intent under "floatVideoParams".
        windowParams = (VideoWindowParams) bundle.getSerializable("floatVideoParams");
        if (player == null) {
            player = new FloatVideoPlayer(getApplicationContext());
        }
        return binder;
    }

}

/*
 * Launches PlayerActivity as soon as it is created, then finishes itself. Every other override
 * only calls the empty log method and the superclass method.
 */
package jp.co.calvero.mediaplayer;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

public class TvActivity extends Activity {
    /**
     * Empty body, so the log calls below have no effect.
     */
    void log(String s) {
    }

    void finishSelf() {
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        log("onConfigurationChanged");
        super.onConfigurationChanged(config);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        log("onCreate");
        super.onCreate(savedInstanceState);

        // The player is started before finishing, so this activity does not stay on the back stack
        // behind it.
        startActivity(new Intent(this, PlayerActivity.class));
        finishSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        log("onPause");
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
        log("onResume");
    }

    @Override
    public void onStop() {
        log("onStop");
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        log("onWindowFocusChanged:" + hasFocus);
        super.onWindowFocusChanged(hasFocus);
    }
}

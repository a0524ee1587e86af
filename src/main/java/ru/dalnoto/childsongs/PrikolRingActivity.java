/*
 * Shows the main layout and, about two seconds later, returns RESULT_OK with an empty intent and
 * closes itself. The timer is set to repeat every five seconds, but its first run cancels it.
 */
package ru.dalnoto.childsongs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class PrikolRingActivity extends Activity {
    Timer timer = new Timer();
    final Handler handler = new Handler();
     
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
         
        TimerTask t = new TimerTask() {
            @Override
            public void run() {
                 
                // Posting through the handler created on the UI thread moves setResult and finish
                // off the timer thread.
                handler.post(new Runnable() {
                    public void run() {
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                        timer.cancel();
                    }
                });
            }
        };
         
        timer.schedule(t, 2000, 5000);
    }
 
    public void onClickSendSMS (View v) {
         
    }
}

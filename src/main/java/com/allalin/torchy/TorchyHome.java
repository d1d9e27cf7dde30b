/*
 * Activity that runs the torch screen: an on/off switch, a strobe-rate slider, a battery readout
 * and a banner ad, all driving the FlashLightOperations object returned by getInstance. onCreate
 * first asks that object whether the device has a flash, and only then wires the switch and slider
 * listeners and reads the battery. The lifecycle callbacks share the same object for the camera:
 * onStart initialises it and lights the flash, onResume relights it, onPause turns it off, and
 * onStop and onDestroy release it.
 */
package com.allalin.torchy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class TorchyHome extends Activity {

    FlashLightOperations flashLightOperations = null;
    TextView blinkFrequencyText;
    TextView batteryText;
    TextView torchStatus;
    ImageButton btnSwitch;
    SeekBar strobeSlider;
    MediaPlayer mp;
    ImageView imageBulb;
    /**
     * Set once in onCreate and decides whether any listeners are attached.
     */
    private boolean hasFlash;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_torchy_home);

        initAds();
        initLayout();

        // These lookups must follow setContentView, since before it the views are not in the
        // hierarchy and findViewById returns null.
        btnSwitch = findViewById(R.id.btnSwitch);
        strobeSlider = findViewById(R.id.strobeSlider);
        blinkFrequencyText = findViewById(R.id.blinkFrequencyText);
        torchStatus = findViewById(R.id.torchStatus);
        batteryText = findViewById(R.id.batteryText);

        flashLightOperations = FlashLightOperations.getInstance();
        hasFlash = flashLightOperations.cameraHasFlashLight(getApplicationContext());

        // Without a flash no listeners are attached and the battery text is never filled; the
        // dialog's Close button finishes the activity.
        if (!hasFlash) {

            AlertDialog alert = new AlertDialog.Builder(TorchyHome.this).create();
            alert.setTitle("Error");
            alert.setMessage("Sorry, Seems your phone doesn't support camera flash!");
            alert.setButton(AlertDialog.BUTTON_NEGATIVE, "Close", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            alert.show();
        } else {

            //Default homepage view
            setSwitchImageOn();

            flashLightOperations.turnFlashOn();

            btnSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Three modes, checked in order: strobing stops and forces the light off; idle
                    // with a nonzero slider rate starts strobing; a rate of zero makes a plain
                    // toggle. For example, with the slider at 3 and no strobe running, the second
                    // branch starts the strobe.
                    if (flashLightOperations.isBlinking) {
                        flashLightOperations.stopStrobe();
                        // A cancelled StrobeTask skips the callback that turns the light off, so
                        // it is switched off here explicitly.
                        flashLightOperations.turnFlashOff();
                        setSwitchImageOff();
                    } else if (!flashLightOperations.isBlinking && flashLightOperations.blinkDelay > 0) {
                        flashLightOperations.startStrobe();
                        setSwitchImageOn();
                    } else {
                        flashLightOperations.toggleFlashLight();
                        toggleSwitchImage();
                    }
                    playSwitchClickSound();
                }

            });

            strobeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStopTrackingTouch(SeekBar seekBar) {

                    blinkFrequencyText.setText("tracking touch");
                    int progress = seekBar.getProgress();
                    // The slider position is copied straight into blinkDelay, so 0 means steady
                    // light and any higher value selects strobing on the next switch press.
                    flashLightOperations.blinkDelay = progress;
                    blinkFrequencyText.setText("Blink Rate : " + progress + "/" + seekBar.getMax());

                }

                public void onStartTrackingTouch(SeekBar seekBar) {

                    blinkFrequencyText.setText("start");
                    int progress = seekBar.getProgress();
                    flashLightOperations.blinkDelay = progress;
                    blinkFrequencyText.setText("Blink Rate : " + progress + "/" + seekBar.getMax());
                }

                // Fires on every change, user or not, and always stops the running strobe first so
                // a new rate starts a fresh task. Moving to 4 sets blinkDelay to 4 and restarts
                // the strobe; moving to 0 leaves a steady light.
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    flashLightOperations.stopStrobe();
                    blinkFrequencyText.setText("Blink Rate : " + progress + "/" + seekBar.getMax());

                    if (progress == 0) {
                        flashLightOperations.turnFlashOn();
                        setSwitchImageOn();
                    }

                    if (progress > 0) {
                        setSwitchImageOn();
                        flashLightOperations.blinkDelay = progress;
                        flashLightOperations.startStrobe();
                    }

                }
            });

            getBatteryPercentage();
        }
    }

    private void initLayout() {

    }

    /**
     * The receiver unregisters itself on its first delivery, so the battery level is shown once
     * per onCreate and never refreshed.
     */
    private void getBatteryPercentage() {
        BroadcastReceiver batteryLevelReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                context.unregisterReceiver(this);
                int currentLevel = intent.getIntExtra("level", -1);
                int scale = intent.getIntExtra("scale", -1);
                int level = -1;
                if (currentLevel >= 0 && scale > 0) {
                    // Multiplying before dividing keeps the integer result meaningful: level 45 on
                    // scale 50 gives 4500 / 50 = 90, while 45 / 50 would truncate to 0. Missing
                    // extras leave level at -1.
                    level = (currentLevel * 100) / scale;
                }
                batteryText.setText("Battery : " + level + "%");
            }
        };
        IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(batteryLevelReceiver, batteryLevelFilter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the flash_torch_home into the action bar if it's present.
        getMenuInflater().inflate(R.menu.flash_torch_home, menu);
        return true;
    }

    private void toggleSwitchImage() {
        // Read after toggleFlashLight so the image shows the state the toggle produced.
        if (flashLightOperations.isFlashOn)
            setSwitchImageOn();
        else
            setSwitchImageOff();
    }

    private void setSwitchImageOn() {
        btnSwitch.setImageResource(R.drawable.btn_on_200);
        torchStatus.setText(" ON ");
    }

    private void setSwitchImageOff() {
        btnSwitch.setImageResource(R.drawable.btn_off_200);
        torchStatus.setText(" OFF ");
    }

    private void playSwitchClickSound() {
        // A new player is made per click and each releases itself on completion; the mp field only
        // holds the latest one.
        mp = MediaPlayer.create(this, R.raw.switch_sound);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        mp.start();
    }

    private void initAds() {

        AdView adView = this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        flashLightOperations.releaseCamera();
    }

    /**
     * Pairs with onResume, so the light goes dark whenever the screen loses focus and comes back
     * on when it returns.
     */
    @Override
    protected void onPause() {
        super.onPause();
        flashLightOperations.turnFlashOff();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        flashLightOperations.turnFlashOn();
    }

    /**
     * Pairs with onStop: the camera is initialised each time the activity becomes visible and
     * released when it is hidden.
     */
    @Override
    protected void onStart() {
        super.onStart();
        flashLightOperations.initCamera();
        flashLightOperations.turnFlashOn();
    }

    @Override
    protected void onStop() {
        super.onStop();
        flashLightOperations.releaseCamera();
    }

}

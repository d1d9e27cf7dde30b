/*
 * Robolectric tests that run the TorchyHome activity against shadowed package manager, camera,
 * media player and main looper. They check the torch through the shared FlashLightOperations
 * singleton, the flash mode read back from the camera, and the activity's views. Setup declares a
 * camera flash and registers the click sound so the player can prepare it. Teardown resets the
 * singleton, because it outlives each test. The strobe test mixes real sleeps with main-looper
 * idling, because the strobe toggles the flash while the test waits.
 */
package com.allalin.torchy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TorchyHomeTest {

    /**
     * The same object the activity uses, so its fields show the activity's torch state.
     */
    private final FlashLightOperations ops = FlashLightOperations.getInstance();

    @Before
    public void flashAndClickSound() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        Uri click = Uri.parse("android.resource://com.allalin.torchy/" + R.raw.switch_sound);
        // MediaInfo(40, 0) gives the sound a 40 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), click),
                new ShadowMediaPlayer.MediaInfo(40, 0));
    }

    @After
    public void stopStrobe() {
        // Leaves no task, zero delay and no open camera for the next test.
        ops.stopStrobe();
        ops.blinkDelay = 0;
        ops.releaseCamera();
    }

    private static void idle() {
        // Runs every task now due on the paused main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String flashMode() {
        // Reads the mode from the camera itself, not from ops.params, so it checks that the mode
        // was really applied.
        return ops.camera.getParameters().getFlashMode();
    }

    private void assertLit(TorchyHome home, boolean lit) {
        assertEquals(lit, ops.isFlashOn);
        assertEquals(lit ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF, flashMode());
        // The status text includes the surrounding spaces.
        assertEquals(lit ? " ON " : " OFF ", home.torchStatus.getText().toString());
        assertEquals(lit ? R.drawable.btn_on_200 : R.drawable.btn_off_200,
                shadowOf(home.btnSwitch.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void startLightsTorchAndLoadsAd() {
        TorchyHome home = Robolectric.setupActivity(TorchyHome.class);
        assertLit(home, true);
        assertEquals("Ad", ((TextView) home.findViewById(R.id.adView)).getText().toString());
    }

    @Test
    public void withoutFlashErrorDialogClosesApp() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        TorchyHome home = Robolectric.setupActivity(TorchyHome.class);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", shadowOf(alert).getTitle().toString());
        assertEquals("Sorry, Seems your phone doesn't support camera flash!", shadowOf(alert).getMessage().toString());
        // The negative button finishes the activity; idle runs the work the click posted.
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(home.isFinishing());
    }

    @Test
    public void clickTogglesSteadyLightWithSound() {
        TorchyHome home = Robolectric.setupActivity(TorchyHome.class);
        home.btnSwitch.performClick();
        assertLit(home, false);
        assertTrue(home.mp.isPlaying());
        // 100 ms is longer than the 40 ms duration, so playback completes before the state check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(home.mp).getState());
        home.btnSwitch.performClick();
        assertLit(home, true);
    }

    /** Waits for the strobe's next toggle, so that the next step has a whole delay before the one after. */
    private void awaitFlip() throws InterruptedException {
        boolean was = ops.isFlashOn;
        // Polls at most 100 times, 5 ms apart, so it fails after about half a second without a
        // flip.
        for (int i = 0; i < 100 && ops.isFlashOn == was; i++) {
            Thread.sleep(5);
            idle();
        }
        assertTrue(ops.isFlashOn != was);
    }

    @Test
    public void sliderStrobesAndZeroLeavesSteadyLight() throws InterruptedException {
        TorchyHome home = Robolectric.setupActivity(TorchyHome.class);
        // The slider's maximum of 10 shows as 10/10, and two flips in a row show that the flash
        // keeps toggling.
        home.strobeSlider.setProgress(10);
        assertEquals("Blink Rate : 10/10", home.blinkFrequencyText.getText().toString());
        awaitFlip();
        awaitFlip();
        assertTrue(ops.isBlinking);

        // Zero stops the strobe; the 250 ms wait shows the torch stays steadily on.
        home.strobeSlider.setProgress(0);
        Thread.sleep(250);
        idle();
        assertLit(home, true);

        home.strobeSlider.setProgress(10);
        awaitFlip();
        // A click during strobing turns the light off, and it stays off through the 250 ms wait.
        home.btnSwitch.performClick();
        assertLit(home, false);
        Thread.sleep(250);
        idle();
        assertLit(home, false);

        // Clicking again resumes strobing at the slider's rate.
        home.btnSwitch.performClick();
        awaitFlip();
        assertTrue(ops.isBlinking);
        assertEquals(" ON ", home.torchStatus.getText().toString());
    }

    @Test
    public void batteryShowsPercentOrMinusOne() {
        TorchyHome home = Robolectric.setupActivity(TorchyHome.class);
        // Level 45 of scale 50 gives 45 * 100 / 50 = 90%.
        home.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 50));
        idle();
        assertEquals("Battery : 90%", home.batteryText.getText().toString());

        TorchyHome bare = Robolectric.setupActivity(TorchyHome.class);
        // With no level or scale extras, the text shows -1%.
        bare.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        idle();
        assertEquals("Battery : -1%", bare.batteryText.getText().toString());
    }

    @Test
    public void menuInflatesIntoActionBar() {
        TorchyHome home = Robolectric.setupActivity(TorchyHome.class);
        idle(); // the action bar's panel calls onCreateOptionsMenu here, and a bad menu throws
        assertNotNull(home.getActionBar());
    }

    @Test
    public void lifecycleTurnsLightOffAndReleasesCamera() {
        ActivityController<TorchyHome> controller = Robolectric.buildActivity(TorchyHome.class).setup();
        TorchyHome home = controller.get();
        // Pausing turns the torch off but keeps the camera open; only stop releases it, and
        // restart opens it again before resume.
        controller.pause();
        assertFalse(ops.isFlashOn);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());
        controller.resume();
        assertTrue(ops.isFlashOn);
        // Kept so the release can be checked after ops.camera is cleared.
        Camera camera = ops.camera;
        controller.pause().stop();
        assertNull(ops.camera);
        assertTrue(shadowOf(camera).isReleased());
        controller.restart();
        assertNotNull(ops.camera);
        controller.resume();
        assertLit(home, true);
    }
}

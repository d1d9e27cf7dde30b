/*
 * Keeps one shared camera handle and torch state for the app. initCamera opens the camera once and
 * caches its parameters, and the on, off and toggle calls write a flash mode through those cached
 * parameters and then record isFlashOn. startStrobe and stopStrobe start and cancel a StrobeTask
 * using blinkDelay. The state fields are volatile, so writes made on one thread are seen on
 * others.
 */
package com.allalin.torchy;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;

class FlashLightOperations {

    /**
     * Created eagerly, and getInstance always returns this one object, so its state outlives any
     * activity that uses it.
     */
    private static final FlashLightOperations instance = new FlashLightOperations();

    public volatile Camera camera;
    public volatile Camera.Parameters params;
    public volatile boolean isFlashOn = false;
    public volatile boolean isBlinking = false;
    public volatile int blinkDelay = 0;
    private StrobeTask strobeTask;

    public static FlashLightOperations getInstance() {
        return instance;
    }

    public boolean cameraHasFlashLight(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    public void initCamera() {
        // Repeat calls reuse the open camera and its cached parameters.
        if (camera == null) {
            camera = Camera.open();
            params = camera.getParameters();
        }
    }

    public void releaseCamera() {
        if (camera != null) {
            camera.release();
            // Clearing the field lets the next initCamera open a camera again; params keeps its
            // old value until then.
            camera = null;
        }
    }

    public void turnFlashOn() {
        setFlashMode(Camera.Parameters.FLASH_MODE_TORCH, true);
    }

    public void turnFlashOff() {
        setFlashMode(Camera.Parameters.FLASH_MODE_OFF, false);
    }

    public void toggleFlashLight() {
        if (isFlashOn)
            turnFlashOff();
        else
            turnFlashOn();
    }

    private void setFlashMode(String mode, boolean on) {
        // Nothing to light until initCamera has opened the camera.
        if (camera == null)
            return;
        params.setFlashMode(mode);
        camera.setParameters(params);
        // Set only after the parameters are applied, so a call with no camera leaves isFlashOn
        // unchanged.
        isFlashOn = on;
    }

    public void startStrobe() {
        strobeTask = new StrobeTask();
        // The int is copied here, so later changes to blinkDelay do not reach this task.
        strobeTask.delay = blinkDelay;
        strobeTask.execute();
    }

    public void stopStrobe() {
        if (strobeTask != null) {
            strobeTask.cancel(false);
            strobeTask = null;
        }
        // Cleared even when no task was running.
        isBlinking = false;
    }
}

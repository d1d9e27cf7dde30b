package com.allalin.torchy;

import android.os.AsyncTask;

class StrobeTask extends AsyncTask<Integer, Integer, Long> {

    public static volatile FlashLightOperations flashLightOperations = FlashLightOperations.getInstance();
    public volatile boolean requestStop = false;
    public volatile boolean isRunning = false;
    public volatile int delay = 0;
    public volatile String errorMessage = "";
    private int[] frequencyDelayMap = {10000, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1};
    private volatile long numberOfTimesFlashed = 0;

    @Override
    protected Long doInBackground(Integer... params) {
        if (isRunning)
            return numberOfTimesFlashed;
        isRunning = true;
        flashLightOperations.isBlinking = true;

        if (flashLightOperations.camera == null || flashLightOperations.params == null) {

            flashLightOperations.initCamera();
        }

        while (true) {
            try {
                // Each index gives a sleep of its table value times 100 ms: index 0 waits
                // 1,000,000 ms, index 10 waits 100 ms. Delay must stay within 0 to 10.
                Thread.sleep(frequencyDelayMap[delay] * 100);
                numberOfTimesFlashed++;
                // Each tick is published to the UI thread, where onProgressUpdate toggles the
                // flash, so two ticks make one on/off blink.
                publishProgress((int) numberOfTimesFlashed);
                // Cancellation is only checked after a sleep, so the task can wake once more after
                // stopStrobe. It leaves the flash as the caller of stopStrobe set it.
                if (this.isCancelled()) {
                    flashLightOperations.isBlinking = false;
                    break;
                }

            } catch (InterruptedException e) {
                // An interrupt, for example from cancel(true), skips the cancellation check and
                // sleeps again before the loop notices.
                continue;
            } catch (RuntimeException e) {
                requestStop = true;
                errorMessage = "Error setting camera flash status. Your device may be unsupported.";
            }
        }
        isRunning = false;
        return numberOfTimesFlashed;

    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        flashLightOperations.toggleFlashLight();

    }

    /**
     * AsyncTask skips this callback for a cancelled task, whose light is left to the caller of
     * stopStrobe.
     */
    @Override
    protected void onPostExecute(Long result) {
        flashLightOperations.isBlinking = false;
        flashLightOperations.turnFlashOff();

    }
}

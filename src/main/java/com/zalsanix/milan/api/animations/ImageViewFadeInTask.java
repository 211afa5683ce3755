/*
 * Fades an image in on an AsyncTask. The background thread only counts and sleeps, publishing each
 * alpha so that the UI thread applies it in onProgressUpdate, and onPostExecute finishes at full
 * opacity. The view passes between the two threads through a field.
 */
package com.zalsanix.milan.api.animations;

import android.os.AsyncTask;
import android.widget.ImageView;

/**
 * Fades an ImageView in: raises its image alpha from 0 to fully opaque in small steps. The caller
 * sets the alpha to 0 before executing the task.
 */
public class ImageViewFadeInTask extends AsyncTask<ImageView, Integer, Void> {

    private static final int STEP = 15;
    private static final long STEP_DELAY_MS = 20;

    private ImageView _imageView;

    @Override
    protected Void doInBackground(ImageView... params) {
        _imageView = params[0];

        try {
            // With STEP 15 the published values are 15, 30, ... 240. These are sixteen steps about
            // 20 ms apart, so the fade takes roughly 320 ms before onPostExecute sets 255.
            for (int alpha = STEP; alpha < 255; alpha += STEP) {
                publishProgress(alpha);
                Thread.sleep(STEP_DELAY_MS);
            }
        } catch (InterruptedException e) {
            // Cancelled: onPostExecute does not run, and the image keeps the alpha reached.
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        _imageView.setImageAlpha(values[0]);
    }

    @Override
    protected void onPostExecute(Void result) {
        _imageView.setImageAlpha(255);
    }
}

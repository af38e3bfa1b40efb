package com.briterix.main;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.briterix.R;
import com.briterix.helpers.Reader;

/**
 * Splash screen activity for the Briterix application. During that activity, some
 * additional resources are initialized while the splash is being displayed.
 * After a short delay, the {@code SplashActivity} closes and the
 * {@link com.briterix.main.MainActivity} is opened.
 */
public class SplashActivity extends Activity {
    /**
     * Sets up the splash layout and initializes additional resources.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Call on the default method
        super.onCreate(savedInstanceState);
        
        // Lay out the splash in full screen
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        
        // Set the splash layout
        this.setContentView(R.layout.splash);
        
        // Wait for a configurable delay
        new AsyncTask<Void, Void, Void>() {
            /**
             * Pauses the execution for a configurable delay before returning
             * control to the {@link com.briterix.main.SplashActivity}.
             */
            @Override
            protected Void doInBackground(Void... params) {
                // Initialize shared resources
                Reader.init(getApplicationContext(), null);
                
                // Wait for the configurable delay
                try {
                    // Delay in milliseconds, as Thread.sleep expects.
                    final int delay = getResources().getInteger(R.integer.splash_delay);
                    // Sleeping here blocks only the AsyncTask thread, not the splash UI. Any
                    // exception, such as an interrupt or a missing resource, is swallowed so
                    // MainActivity still starts.
                    Thread.sleep(delay);
                    
                // Something went wrong
                } catch(final Exception e) {
                    // Continue on anyway
                }
                
                // doInBackground runs off the UI thread. Window changes and startActivity must be
                // posted back to it.
                runOnUiThread(new Runnable() {
                    /**
                     * Starts the {@link com.briterix.main.MainActivity} and
                     * closes the {@link com.briterix.main.SplashActivity}.
                     */
                    @Override
                    public void run() {
                        // Clear the full screen window flag
                        getWindow().clearFlags(
                                WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        
                        // Create a new intent for the main activity
                        final Intent intent = new Intent(
                            SplashActivity.this, MainActivity.class);
                        
                        // Copy the intent data and extras to the new intent
                        final Intent aux = getIntent();
                        // Forwards the launch URI and extras so MainActivity can read App Link
                        // data from its own intent. The action is not copied.
                        intent.setData(aux.getData());
                        // If the launching intent has no extras, getExtras returns null and the
                        // new intent gets none.
                        intent.replaceExtras(aux.getExtras());
                        
                        // Start the main activity and close the splash
                        startActivity(intent);
                        // Finishing removes the splash from the back stack, so Back from
                        // MainActivity does not return here.
                        finish();
                    }
                });
                
                // Return a null result
                return null;
            }
        }.execute();
    }
}

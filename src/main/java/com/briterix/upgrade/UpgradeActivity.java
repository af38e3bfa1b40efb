/*
 * Shows an upgrade screen that explains how points are earned and lets the user unlock the
 * upgrade. onCreate fills the static texts and, unless the app is already upgraded, builds a
 * callback that reads the remaining points, wires the upgrade button and reveals the panel. On a
 * fresh start that callback is handed to Server.syncReferrals; on a recreated activity it is
 * posted to the main thread without syncing. The sync menu action runs another referral sync,
 * swapping the content for a loading view via toggleLoading and running the same callback when
 * finished.
 */
package com.briterix.upgrade;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briterix.R;
import com.briterix.helpers.Application;
import com.briterix.helpers.Reader;
import com.briterix.helpers.Utils;
import com.briterix.server.Server;

/**
 * The in-app upgrading process.
 *
 */
public class UpgradeActivity extends Activity {

  private LinearLayout mUpgrade;
  private RelativeLayout mLoading;
  /**
   * True while a menu-triggered sync is running; toggleLoading flips it, so its calls must come in
   * pairs to end with the content visible again.
   */
  private Boolean mSync = false;
  /**
   * Stays null when the app was already upgraded at creation, which is why the sync action checks
   * it before running.
   */
  private Runnable updaterCallback;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.upgrade);

    // Initialize the sections.
    mUpgrade = findViewById(R.id.upgrade);
    mLoading = findViewById(R.id.updating);

    // Set the static strings.
    TextView upgradeTitle = findViewById(R.id.upgrade_title);
    upgradeTitle.setText(getString(R.string.upgrade_title, Application.getTitle(this)));
    TextView upgradeMethod = findViewById(R.id.upgrade_method);
    upgradeMethod.setText(Html.fromHtml(getString(
        R.string.upgrade_method, Application.getTitle(this), Reader.getTargetPoints(this)
    )));
    TextView upgradeMethodRate = findViewById(R.id.upgrade_method_rate);
    upgradeMethodRate.setText(Html.fromHtml(getString(
        R.string.upgrade_method_rate, getResources().getInteger(R.integer.rate_points)
    )));
    TextView upgradeMethodShare = findViewById(R.id.upgrade_method_referrals);
    upgradeMethodShare.setText(Html.fromHtml(getString(
        R.string.upgrade_method_referrals, getResources().getInteger(R.integer.referral_points)
    )));

    // Set the dynamic elements.
    final LinearLayout upgradePanel = findViewById(R.id.upgrade_panel);
    final TextView upgradeRemaining = findViewById(R.id.upgrade_remaining);
    final Button upgradeButton = findViewById(R.id.upgrade_button);
    if (!Reader.isUpgraded(this)) {
      this.updaterCallback = new Runnable() {
        @Override
        public void run() {
          // Points are read again on every run, so a sync that was just finished is reflected in
          // the text and button state.
          long pointsLeft = Reader.getRemainingPoints(UpgradeActivity.this);

          // Add the upgrade action.
          upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              String upgraded = UpgradeActivity.this.getString(R.string.upgrade_done,
                  Application.getTitle(UpgradeActivity.this));
              // The upgrade is recorded before the button is hidden and the confirmation is shown
              // and announced.
              Reader.upgrade(UpgradeActivity.this);
              upgradeButton.setVisibility(View.GONE);
              upgradeRemaining.setText(upgraded);
              Utils.announce(UpgradeActivity.this, upgraded);
            }
          });

          // Handle the remaining points.
          if (pointsLeft == 1) {
            upgradeRemaining.setText(getString(R.string.upgrade_remaining_singular, pointsLeft));
          } else {
            if (pointsLeft == 0) {
              upgradeButton.setEnabled(true);
            }
            upgradeRemaining.setText(getString(R.string.upgrade_remaining_plural, pointsLeft));
          }
          // The panel is revealed only after its text and button are set, so it never shows stale
          // values.
          upgradePanel.setVisibility(View.VISIBLE);
        }
      };
      if (savedInstanceState == null) {
        Server.syncReferrals(this, updaterCallback);
      } else {
        // A recreated activity skips the network sync; posting the callback runs it after onCreate
        // returns, with the views already bound.
        new Handler(Looper.getMainLooper()).post(updaterCallback);
      }
    } else {
      upgradeButton.setVisibility(View.GONE);
      upgradeRemaining.setText(getString(R.string.upgrade_done, Application.getTitle(this)));
      upgradePanel.setVisibility(View.VISIBLE);
    }

    // Handle the action bar.
    final ActionBar actionBar = getActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setDisplayShowTitleEnabled(false);

    // Track this page.
    Utils.sendTracker(this, R.string.track_upgrade);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.upgrade, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_sync:
        // The loading view is shown first; the sync callback calls toggleLoading once more to
        // restore the content.
        toggleLoading();
        // Disabling the item blocks a second sync while one is running, which would otherwise flip
        // the loading state out of step.
        item.setEnabled(false);
        Server.syncReferrals(UpgradeActivity.this, new Runnable() {
          @Override
          public void run() {
            // No callback exists when the app was already upgraded.
            if (updaterCallback != null) {
              updaterCallback.run();
            }
            toggleLoading();
            item.setEnabled(true);
          }
        });
        break;
      case android.R.id.home:
        finish();
      default:
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Toggles whether to show/hide a loading indicator.
   */
  private void toggleLoading() {
    mSync = !mSync;
    mUpgrade.setVisibility(mSync ? View.GONE : View.VISIBLE);
    mLoading.setVisibility(mSync ? View.VISIBLE : View.GONE);
  }
}

/*
 * Shows a rating prompt naming the current stream and installed version, with detail text that
 * depends on whether the reader has upgraded. The good button opens the app's store listing,
 * records the rating through Application.rate and closes. The bad button opens a send intent to
 * the app's feedback address, with a subject and body naming the stream and version, then closes.
 * The action bar's home button also closes the screen, and opening it sends a tracker event.
 */
package com.briterix.rate;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.briterix.R;
import com.briterix.helpers.Application;
import com.briterix.helpers.Reader;
import com.briterix.helpers.Utils;

public class RateActivity extends Activity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rate);

        final String stream = Application.getTitle(this);
        final String version = Reader.getVersion(this);

        TextView title = (TextView) findViewById(R.id.rate_title);
        title.setText(getString(R.string.rate_title, stream, version));
        TextView details = (TextView) findViewById(R.id.rate_details);
        // Readers who have not upgraded see HTML text that includes the rate_points integer
        // resource; upgraded readers see a plain message.
        if (!Reader.isUpgraded(this)) {
            details.setText(Html.fromHtml(getString(R.string.rate_details, getResources().getInteger(R.integer.rate_points))));
        } else {
            details.setText(getString(R.string.rate_details_upgraded));
        }
        TextView question = (TextView) findViewById(R.id.rate_question);
        question.setText(getString(R.string.rate_question, stream, version));
        Button good = (Button) findViewById(R.id.rate_good);
        Button bad = (Button) findViewById(R.id.rate_bad);

        good.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Utils.launchMarket(RateActivity.this, Application.getId(RateActivity.this));
                // The rating is recorded as soon as the store is launched, before anything is
                // known about what the reader does there.
                Application.rate(RateActivity.this);
                RateActivity.this.finish();
            }
        });
        bad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                String email = Application.getEmail(RateActivity.this);

                // EXTRA_EMAIL takes a String array, so the single address is wrapped in a
                // one-element array.
                Intent i = new Intent(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.rate_bad_subject, stream, version));
                i.putExtra(Intent.EXTRA_TEXT, getString(R.string.rate_bad_body, stream, version));
                i.setType("plain/text");

                RateActivity.this.startActivity(i);
                RateActivity.this.finish();
            }
        });

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        Utils.sendTracker(this, R.string.track_rate);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // Up navigation just finishes this activity and returns to the screen that launched
            // it.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}

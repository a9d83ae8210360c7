/*
 * Shows one broadcast for listening by hosting a single fragment built from the launching intent,
 * and makes the action bar's home button act as back.
 */
package ru.dalterel.activity;

import android.os.Bundle;
import android.view.MenuItem;

import ru.dalterel.R;
import ru.dalterel.dao.Broadcast;
import ru.dalterel.fragment.BroadcastListenFragment;

public class ListenBroadcastActivity extends BaseActivity {



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reading);
        // Only on a fresh start, because after recreation the fragment manager restores the
        // earlier fragment by itself.
        if(savedInstanceState == null) {
            // A full Broadcast object in the intent is used as is; otherwise the broadcast is
            // loaded from the database by its string id.
            if(getIntent().hasExtra("EXTRA_BROADCAST")) {
                Broadcast br = (Broadcast) getIntent().getSerializableExtra("EXTRA_BROADCAST");
                startFragment(BroadcastListenFragment.newInstance(br), false);
            } else {
                String broadcastId = getIntent().getExtras().getString("EXTRA_BROADCAST_ID");
                startFragment(BroadcastListenFragment.newInstance(Broadcast.getFromDb(this, broadcastId)), false);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set in onResume, so the up arrow is shown again each time the screen comes to the front.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
}

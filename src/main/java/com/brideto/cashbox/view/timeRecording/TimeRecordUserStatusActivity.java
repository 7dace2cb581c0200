/*
 * Shows users in a grid that is refreshed while the screen is in the foreground. The grid adapter
 * is created on the first resume, and later resumes only notify it of changed data. Each resume
 * posts refreshRunnable with a one-second delay, and onPause removes it.
 */
package com.brideto.cashbox.view.timeRecording;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;

import androidx.fragment.app.p_2;

import com.pepperm.cashbox.demo.R;

import app.dialogs.ItemClickListener;
import app.notification.ThemedActivity;
import app.timerecord.TimeRecordUserGridAdapter;

public class TimeRecordUserStatusActivity extends ThemedActivity {
    public static final int NO_FLAGS = 0;

    public GridView userGridView;
    /**
     * A Handler created without a looper binds to the thread that constructs the activity, which
     * is the main thread.
     */
    public final Handler handler = new Handler();
    /**
     * Kept as a field so that onPause removes the same instance that onResume posted.
     */
    public final p_2 refreshRunnable = new p_2(3, this);

    public void onCloseBtnClick(View v) {
        finish();
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timerecording_userstatus);

        userGridView = (GridView) findViewById(R.id.userGridView);
        userGridView.setOnItemClickListener(new ItemClickListener(2, this));
    }

    @Override
    public final void onPause() {
        super.onPause();

        handler.removeCallbacks(refreshRunnable);
    }

    @Override
    public final void onResume() {
        super.onResume();

        final BaseAdapter adapter = (BaseAdapter) userGridView.getAdapter();
        if (adapter == null) {
            userGridView.setAdapter(new TimeRecordUserGridAdapter(this));
        } else {
            adapter.notifyDataSetChanged();
        }
        // Posted after the adapter is in place, one second after each resume.
        handler.postDelayed(refreshRunnable, 1000);
    }
}

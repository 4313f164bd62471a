package de.valrovan.navship.routing;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import de.valrovan.navship.R;

/**
 * Shown when the boat reaches a point of its route: a via point when viaWaypoint is set before
 * the start, else the route's target. A tap closes it.
 */
public class TargetArrived extends AppCompatActivity {

    public static boolean viaWaypoint = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView message = new TextView(this);
        message.setGravity(Gravity.CENTER);
        message.setTextSize(24f);
        message.setText(viaWaypoint ? R.string.viaPoint : R.string.targetArrived);
        message.setOnClickListener(v -> finish());
        setContentView(message);
        setTitle(R.string.targetArrived);
    }
}

package com.ixbetec.pd;

import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the player screen as Android would, with the services it starts, and prints the titles
 * it lists: mvn test -Dtest=PlayerStart
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart {
    @Test
    public void start() {
        Audioplayer_1588053061_d74b02d8de player = Robolectric.buildActivity(Audioplayer_1588053061_d74b02d8de.class)
                .setup().get();
        // Runs the services the activity started before the list is read.
        new Host().run();
        // The list must be the first child of the content view, or this cast fails.
        ListView list = (ListView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println(list.getItemAtPosition(i));
        }
    }
}

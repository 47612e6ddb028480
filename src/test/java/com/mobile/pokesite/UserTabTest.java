/*
 * Checks that each marker in the first map list is drawn with the icon for its place and age.
 * Sightings are dropped with the backend's clock moved back, and one pixel of each marker's left
 * drawable is read.
 */
package com.mobile.pokesite;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.time.Clock;
import java.time.Duration;

/* Native graphics, so that the drawn icons have real pixels. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserTabTest extends AppTestBase {

    private static void drop(int id, String place) throws Exception {
        call("drop_location", "{\"user_id\":" + id + ",\"lat\":1.5,\"lng\":2.5,\"place\":\"" + place + "\"}");
    }

    private static int icon(MainActivity activity, int line) {
        TextView marker = (TextView) map(activity, 0).getChildAt(line);
        // Index 0 of the compound drawables is the one left of the text.
        return ((BitmapDrawable) marker.getCompoundDrawables()[0]).getBitmap().getPixel(12, 12);
    }

    @Test
    public void markersShowTheIconOfTheirPlaceAndAge() throws Exception {
        int id = signIn("ash");
        backend.clock = Clock.offset(Clock.systemUTC(), Duration.ofMinutes(-21));
        drop(id, "Pokemon");
        backend.clock = Clock.offset(Clock.systemUTC(), Duration.ofMinutes(-19));
        drop(id, "Pokemon");
        backend.clock = Clock.systemUTC();
        drop(id, "Gym");
        drop(id, "Pokestop");

        final MainActivity activity = launch();
        waitFor(() -> map(activity, 0).getChildCount() == 4);
        assertEquals(0xFF00ACC1, icon(activity, 0));
        assertEquals(Color.RED, icon(activity, 1));
        assertEquals(0xFF2E7D32, icon(activity, 2));
        assertEquals(0xFF1565C0, icon(activity, 3));
    }
}

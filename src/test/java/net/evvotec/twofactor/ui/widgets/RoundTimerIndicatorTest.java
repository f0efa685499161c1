/*
 * Checks RoundTimerIndicator as inflated from the OTP fragment layout: the sizes and colours it
 * reads from that layout, the rim colour it takes with no attributes, and how bar colour, text
 * colour and sweep change with the remaining seconds.
 */
package net.evvotec.twofactor.ui.widgets;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;

import org.junit.Test;
import org.robolectric.Robolectric;

import net.evvotec.twofactor.requests.AppTest;
import net.intermedia.verikey.R;

public class RoundTimerIndicatorTest extends AppTest {

    private RoundTimerIndicator timer() {
        // Inflated with no parent, so the indicator is a detached view that holds only what the
        // layout sets.
        return LayoutInflater.from(app).inflate(R.layout.fragment_otp, null).findViewById(R.id.otp_timer);
    }

    @Test
    public void readsItsAttributesFromTheLayout() {
        RoundTimerIndicator timer = timer();
        float density = app.getResources().getDisplayMetrics().density;
        // Widths are dp scaled by density and cut to int; at density 1.5, 8 dp gives 12.
        assertEquals((int) (8 * density), timer.getBarWidth());
        assertEquals((int) (8 * density), timer.getRimWidth());
        assertEquals(0xFFDDDDDD, timer.getRimColor());
        assertEquals(app.getColor(R.color.indicator_color_blue), timer.getBarColor());
    }

    @Test
    public void aLayoutWithoutTheTextAttributeInflates() {
        RoundTimerIndicator timer = new RoundTimerIndicator(app, Robolectric.buildAttributeSet().build());
        assertEquals(0xAADDDDDD, timer.getRimColor());
    }

    @Test
    public void colourBandsAndSweepFollowTheRemainingSeconds() {
        RoundTimerIndicator timer = timer();
        int blue = app.getColor(R.color.indicator_color_blue);
        int orange = app.getColor(R.color.indicator_color_orange);
        int red = app.getColor(R.color.indicator_color_red);
        // Rows are {seconds, colour, sweep}: blue above 10 s, orange from 10 down to 4, red from
        // 3. The sweep is 12 × (31 − seconds), so 30 gives 12 and 1 gives 360.
        int[][] cases = {{30, blue, 12}, {11, blue, 240}, {10, orange, 252}, {4, orange, 324}, {3, red, 336}, {1, red, 360}};
        for (int[] c : cases) {
            timer.setRemainingSeconds(c[0]);
            assertEquals("colour at " + c[0], c[1], timer.getBarColor());
            assertEquals("text colour at " + c[0], c[1], timer.getTextColor());
            assertEquals("sweep at " + c[0], c[2], timer.angle);
        }
        timer.setRemainingSeconds(31);
        assertEquals(red, timer.getBarColor());
    }
}

/*
 * Checks that TypefaceSpan applies a font loaded from the app's assets, that the OTP layout's code
 * view uses a non-default typeface, and that a missing font file fails.
 */
package app.text;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.widget.TextView;

import org.junit.Test;

import net.evvotec.twofactor.requests.AppTest;
import net.intermedia.verikey.R;

public class FontTest extends AppTest {

    @Test
    public void spanAndWidgetsUseTheAssetFont() {
        TextPaint paint = new TextPaint();
        new TypefaceSpan(app, "DINOT-Medium.otf").updateDrawState(paint);
        assertNotNull(paint.getTypeface());
        assertNotEquals(Typeface.DEFAULT, paint.getTypeface());
        TextPaint again = new TextPaint();
        new TypefaceSpan(app, "DINOT-Medium.otf").updateMeasureState(again);
        // Two separately made spans give the same Typeface instance.
        assertSame(paint.getTypeface(), again.getTypeface());

        TextView label = LayoutInflater.from(app).inflate(R.layout.fragment_otp, null).findViewById(R.id.otp_code);
        assertNotEquals(Typeface.DEFAULT, label.getTypeface());
        // A file not found in the assets makes the constructor throw instead of falling back to
        // the default font.
        assertThrows(RuntimeException.class, () -> new TypefaceSpan(app, "missing.otf"));
    }
}

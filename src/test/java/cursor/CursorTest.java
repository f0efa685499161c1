/*
 * Tests the cursor helpers: CursorLayoutAdapter inflating a given row layout for list and
 * drop-down views, and CursorFilter asking its client for a cursor per constraint and swapping it
 * in only when it differs. Android filtering runs off the main thread, so each filtering is driven
 * to its end by Os.waitFor before the checks.
 */
package cursor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;

import net.evvotec.twofactor.requests.AppTest;
import net.evvotec.twofactor.requests.Os;
import net.intermedia.verikey.R;

public class CursorTest extends AppTest {

    /**
     * A two-column cursor whose _id is each name's position, e.g. rows("a", "b") has ids 0 and 1.
     */
    private static MatrixCursor rows(String... names) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "name"});
        for (int i = 0; i < names.length; i++) {
            cursor.addRow(new Object[] {i, names[i]});
        }
        return cursor;
    }

    @Test
    @SuppressWarnings("deprecation")
    public void rowsInflateTheGivenLayout() {
        // bindView is all the anonymous subclass supplies; the row's view comes from inflating
        // list_item_country.
        CursorLayoutAdapter adapter = new CursorLayoutAdapter(app, R.layout.list_item_country, rows("Chad"), false) {
            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                ((TextView) view.findViewById(R.id.country_name)).setText(cursor.getString(1));
            }
        };
        FrameLayout parent = new FrameLayout(app);
        assertEquals("Chad", ((TextView) adapter.getView(0, null, parent).findViewById(R.id.country_name)).getText().toString());
        // The drop-down view must hold a country_code view too.
        assertNotNull(adapter.getDropDownView(0, null, parent).findViewById(R.id.country_code));
    }

    /** A client whose query answers what the test gives it. */
    private static class Client implements CursorFilter.CursorFilterClient {
        Cursor current = rows("a");
        Cursor answer;
        int replaced;

        @Override public CharSequence labelFor(Cursor cursor) { return "label"; }
        @Override public void replaceCursor(Cursor cursor) { current = cursor; replaced++; }
        @Override public Cursor currentCursor() { return current; }
        @Override public Cursor queryCursor(CharSequence constraint) { return answer; }
    }

    private static void filter(CursorFilter filter, String constraint) {
        // A one-element array lets the listener lambda set a flag the wait can read.
        boolean[] done = new boolean[1];
        filter.filter(constraint, count -> done[0] = true);
        Os.waitFor(() -> done[0]);
    }

    @Test
    public void filteringSwapsTheCursorOnlyForANewOne() {
        Client client = new Client();
        CursorFilter filter = new CursorFilter(client);
        // A null answer and then the cursor already in use must both leave the client's cursor
        // alone, so replaced stays 0.
        client.answer = null;
        filter(filter, "x");
        client.answer = client.current;
        filter(filter, "y");
        assertEquals(0, client.replaced);
        Cursor fresh = rows("b");
        client.answer = fresh;
        filter(filter, "z");
        assertEquals(1, client.replaced);
        assertSame(fresh, client.current);
        // convertResultToString hands back the client's label for the row.
        assertEquals("label", filter.convertResultToString(fresh));
    }
}

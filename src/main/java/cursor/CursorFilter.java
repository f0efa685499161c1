/*
 * Connects an Android Filter to a CursorFilterClient. performFiltering asks the client for a
 * cursor matching the constraint, and publishResults gives that cursor back through replaceCursor
 * unless it is null or already current. The client also turns a chosen result cursor into display
 * text.
 */
package cursor;

import android.database.Cursor;
import android.widget.Filter;

class CursorFilter extends Filter {

    CursorFilterClient adapter;

    CursorFilter(CursorFilterClient client) {
        adapter = client;
    }

    @Override
    public CharSequence convertResultToString(Object resultValue) {
        return adapter.labelFor((Cursor)resultValue);
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        // This runs on the Filter's worker thread. A null cursor is reported as zero results with
        // null values, which publishResults then ignores.
        Cursor cursor = adapter.queryCursor(constraint);
        FilterResults results = new FilterResults();
        if (cursor != null) {
            results.count = cursor.getCount();
            results.values = cursor;
        } else {
            results.count = 0;
            results.values = null;
        }
        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        Cursor oldCursor = adapter.currentCursor();

        // The identity check skips replaceCursor when the query returned the cursor that is
        // already current.
        if (results.values != null && results.values != oldCursor) {
            adapter.replaceCursor((Cursor)results.values);
        }
    }

    interface CursorFilterClient {
        CharSequence labelFor(Cursor cursor);
        void replaceCursor(Cursor cursor);
        Cursor currentCursor();
        Cursor queryCursor(CharSequence constraint);
    }
}

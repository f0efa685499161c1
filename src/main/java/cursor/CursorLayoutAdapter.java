/*
 * A base CursorAdapter that inflates fixed layout resources for list rows and drop-down rows,
 * leaving subclasses to bind cursor data into the views.
 */
package cursor;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cursoradapter.widget.CursorAdapter;

public abstract class CursorLayoutAdapter extends CursorAdapter {

    private int layoutResource;
    private int dropDownLayout;
    private LayoutInflater layoutInflater;

    @Deprecated
    public CursorLayoutAdapter(Context context, int layout, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);

        this.layoutResource = layout;
        // Drop-down rows start out with the same layout as normal rows.
        this.dropDownLayout = layout;

        layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the AdapterView adds the row to parent itself. Passing
        // parent still lets the row's layout params resolve.
        return layoutInflater.inflate(layoutResource, parent, false);
    }

    @Override
    public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
        return layoutInflater.inflate(dropDownLayout, parent, false);
    }
}

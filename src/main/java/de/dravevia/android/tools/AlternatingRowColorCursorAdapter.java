/*
 * Gives each list row a background colour by its position: SimpleCursorAdapter builds and binds
 * the row, then even positions get the first colour and odd positions the second, so neighbouring
 * rows always differ.
 */
package de.dravevia.android.tools;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;

/** A SimpleCursorAdapter whose rows take two light background colours in turn. */
public class AlternatingRowColorCursorAdapter extends SimpleCursorAdapter {
    private static final int[] COLORS = { 0xFFFFFFFF, 0xFFE3ECF7 };

    public AlternatingRowColorCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // A recycled convertView keeps its old background, so the colour is set on every call;
        // position 3 gives 3 % 2 = 1, the second colour.
        view.setBackgroundColor(COLORS[position % COLORS.length]);
        return view;
    }
}

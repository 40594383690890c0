/*
 * Presents VOD category titles in a list, with the row at the selected index drawn bold and white
 * and every other row in normal type at half-transparent white. setSelection only stores the new
 * index; rows change appearance when getView is next called for them.
 */
package com.vallenex.android.itvfusion.devices.tablets.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.vallenex.android.ItvCommonObject;

public class VodCategoriesAdapter extends ArrayAdapter<ItvCommonObject> {

    private int resId;
    private int selected;

    public VodCategoriesAdapter(Context context, int textViewResourceId, ItvCommonObject[] objects, int selected) {
        super(context, textViewResourceId, objects);
        this.resId = textViewResourceId;
        this.selected = selected;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Reuses convertView when given. The inflated layout's root must be a TextView, because
        // every later step casts to it.
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(resId, null);
        }

        ((TextView) v).setText(getItem(position).getTitle());
        // Both branches set the typeface and color, so a recycled row never keeps the styling of a
        // previously selected row.
        if (position == selected) {
            ((TextView) v).setTypeface(Typeface.DEFAULT_BOLD);
            ((TextView) v).setTextColor(Color.WHITE);
        }
        else {
            ((TextView) v).setTypeface(Typeface.DEFAULT);
            ((TextView) v).setTextColor(0x80ffffff);
        }

        // The row's tag is the category object itself, so click handlers can read it from the
        // view.
        v.setTag(getItem(position));
        return v;
    }

    public void setSelection(int position) {
        selected = position;
    }
}

/*
 * Binds a list of FavoriteItem to the search grid's cells using the suggestion_list_item layout.
 * getView inflates a cell only when no recycled view is given and keeps its text and icon views in
 * a ViewHolder stored as the view's tag. On reuse it reads the holder back, then sets the text and
 * picks the icon from the item's typeId.
 */
package com.melvotro.rwecard.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvotro.rwecard.R;
import com.melvotro.rwecard.models.FavoriteItem;

import java.util.List;

/**
 * Binds the search screen's grid cells: the item's text and the icon of its type.
 */
public class FavoriteItemAdapter extends ArrayAdapter<FavoriteItem> {

    private LayoutInflater inflater;
    /**
     * This is the same list that is handed to ArrayAdapter, and getView reads it by position.
     */
    private List<FavoriteItem> data;

    public FavoriteItemAdapter(Context context, List<FavoriteItem> objects) {
        super(context, R.layout.suggestion_list_item, objects);

        inflater = LayoutInflater.from(context);
        data = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if(convertView == null){
            // A recycled view already carries its holder in the tag, so inflating and findViewById
            // happen once per new cell.
            convertView = inflater.inflate(R.layout.suggestion_list_item, null);

            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.textViewName);
            holder.icon = (ImageView) convertView.findViewById(R.id.imageIcon);

            convertView.setTag(holder);
        }
        else{
            holder = (ViewHolder) convertView.getTag();
        }

        holder.name.setText(data.get(position).getText());

        // Type ids 1 and 3 select the location and favourite icons; the hint (2) has none.
        switch (data.get(position).getTypeId()){
            case 1:
                holder.icon.setImageResource(R.drawable.sugg_icon_location);
                break;
            case 3:
                holder.icon.setImageResource(R.drawable.sugg_icon_favorit);
                break;
            // The icon is cleared explicitly because a recycled cell may still show the icon of
            // the item it held before.
            default:
                holder.icon.setImageDrawable(null);
        }

        return convertView;
    }

    /**
     * Static, so it holds no reference to the adapter; each inflated cell gets one.
     */
    static class ViewHolder {
        TextView name;
        ImageView icon;
    }
}

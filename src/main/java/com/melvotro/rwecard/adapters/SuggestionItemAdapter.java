/*
 * Renders SuggestionItem entries as list rows: the item's title, an icon chosen by its type id,
 * and a background whose shape depends on where the row sits in the list. getView reuses recycled
 * row views through a ViewHolder stored as each view's tag, so the three child lookups happen only
 * when a row is first inflated. Titles, type ids and the list size are read from the list
 * reference kept in data, not through getItem.
 */
package com.melvotro.rwecard.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvotro.rwecard.R;
import com.melvotro.rwecard.models.SuggestionItem;

import java.util.List;

public class SuggestionItemAdapter extends ArrayAdapter<SuggestionItem> {

    private LayoutInflater inflater;
    private List<SuggestionItem> data;
    /**
     * Used to resolve the icon and background drawables in getView.
     */
    private Context nContext;
    private String LogName = "SuggestionItemAdapter";

    public SuggestionItemAdapter(Context context, List<SuggestionItem> objects) {
        super(context, R.layout.suggestion_list_item, objects);

        nContext = context;
        // Cache the LayoutInflate to avoid asking for a new one each time.
        inflater = LayoutInflater.from(context);

        data = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Holder pattern

        ViewHolder holder = null;

        if(convertView == null){
            // Inflated with a null parent, so the parent's layout params are not applied to the
            // row root.
            convertView = inflater.inflate(R.layout.suggestion_list_item, null);

            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.textViewName);
            holder.icon = (ImageView) convertView.findViewById(R.id.imageIcon);
            holder.background = (LinearLayout) convertView.findViewById(R.id.llBackground);

            // The tag carries the holder, so a recycled view takes the else branch and skips the
            // findViewById calls.
            convertView.setTag(holder);
        }
        else{
            holder = (ViewHolder) convertView.getTag();
        }

        // Populate the data into the template view using the data object
        holder.name.setText(data.get(position).getTitle());

        // Type ids other than 1, 2 or 3 leave the icon untouched, so a recycled view keeps the
        // icon of the row it last showed.
        switch (data.get(position).getTypeId()){
            case 1:
                holder.icon.setImageDrawable(nContext.getResources().getDrawable(R.drawable.sugg_icon_search));
                break;
            case 2:
                holder.icon.setImageDrawable(nContext.getResources().getDrawable(R.drawable.sugg_icon_location));
                break;
            case 3:
                holder.icon.setImageDrawable(nContext.getResources().getDrawable(R.drawable.sugg_icon_favorit));
                break;
        }

        // A middle row is plain white, also when its view was recycled from the first or last row.
        holder.background.setBackgroundColor(Color.WHITE);

        // With three items, row 0 gets the rounded top, row 1 stays white and row 2 gets the
        // rounded bottom. With one item, row 0 first gets the rounded top, and the block below
        // then replaces it with the fully rounded background.
        if(position == 0){
            holder.background.setBackgroundDrawable(nContext.getResources().getDrawable(R.drawable.white_background_round_top));
        }

        if(position + 1 == data.size()){
            if(position == 0){
                holder.background.setBackgroundDrawable(nContext.getResources().getDrawable(R.drawable.white_background_round));
            }
            else{
                holder.background.setBackgroundDrawable(nContext.getResources().getDrawable(R.drawable.white_background_round_bottom));
            }
        }

        Log.i(LogName, data.get(position).getTitle() + " " + position + "/" + data.size());

        return convertView;
    }

    /**
     * Caches the three child views of one inflated row. Each row view gets its own instance,
     * attached as its tag.
     */
    static class ViewHolder {
        TextView name;
        ImageView icon;
        LinearLayout background;
    }
}

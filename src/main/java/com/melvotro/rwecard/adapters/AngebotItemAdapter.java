/*
 * Adapts a list of AngebotItem rows, both items and headers, to a list view, with a filter that
 * keeps rows closer than a given distance. The list given to the constructor is the one the
 * ArrayAdapter shows and is also held as data, while original keeps an unfiltered copy that every
 * filter run starts from. Each run replaces the contents of data with the rows under the limit,
 * sorted by segment id, and then notifies the list. getView picks a layout by type id and, for
 * items, shows the distance and colours a strip by segment.
 */
package com.melvotro.rwecard.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvotro.rwecard.R;
import com.melvotro.rwecard.models.AngebotItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AngebotItemAdapter extends ArrayAdapter<AngebotItem>
{
	private String LogName			= "AngebotItemAdapter";
	private Context nContext;
	private LayoutInflater inflater;
	/**
	 * This is the same list object passed to the superclass, so clearing and refilling it changes
	 * what the adapter counts and shows.
	 */
	private List<AngebotItem> data;
	private List<AngebotItem> original, refitems, fitems;
	private Filter filter;

	
	public AngebotItemAdapter(Context context, List<AngebotItem> objects)
	{
		super(context, R.layout.angebot_list_item, objects);
		nContext 	= context;
		inflater 	= LayoutInflater.from(context);
		data 		= objects;
		// These are copies, so later changes to the caller's list do not reach original.
		original 	= new ArrayList<AngebotItem>(objects);
		refitems	= new ArrayList<AngebotItem>(objects);
		fitems		= new ArrayList<AngebotItem>(objects);
	}
	
	
	public void addItem(final AngebotItem item)
	{
		// The item goes only into the unfiltered copy, so it appears after the next filter run,
		// not at once.
		original.add(item);
		notifyDataSetChanged();
	}
	
	public void addSeparatorItem(final AngebotItem item)
	{
		// Works the same as addItem; whether the row shows as a header depends only on the item's
		// type id.
		original.add(item);
		notifyDataSetChanged();
	}
	
	/**
	 * The row's own type id, 1 for an item and 2 for a header, wherever filtering has moved it.
	 */
	@Override    
	public int getItemViewType(int position)
	{
	    return data.get(position).getTypeId();
	}

	@Override
	public int getViewTypeCount()
	{
	    // Leaves room for type ids 0 to 2; every value from getItemViewType must stay below this
	    // count.
	    return 3;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;

		if (convertView == null)
		{
			holder = new ViewHolder();

			Log.i(LogName, "Type: " + data.get(position).getTypeId() + "; Title: " + data.get(position).getTitle());

			// The layout depends on the type id: 1 gives an item, 2 gives a header. A recycled
			// view comes from a row of the same type.
			switch (data.get(position).getTypeId())
			{
				case 1:
		    		convertView = inflater.inflate(R.layout.angebot_list_item, null);
		    		break;
				case 2:
		    		convertView = inflater.inflate(R.layout.angebot_list_header, null);
		    		break;
			}

			// A header layout may lack the distance view, so distance can be null; segmentHint is
			// only used for items.
			holder.name 		= (TextView)convertView.findViewById(R.id.textViewTitle);
			holder.distance 	= (TextView)convertView.findViewById(R.id.textViewDistance);
			holder.segmentHint	= (RelativeLayout)convertView.findViewById(R.id.segmentHint);

			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}

		holder.name.setText(data.get(position).getTitle());
			

		Log.i(LogName,""+data.get(position).getTypeId());

		if(data.get(position).getTypeId() == 1)
		{
			if(holder.distance != null)
			{
				// Reads as the distance string, the ceiled distance such as 3, then the km string,
				// each separated by a space.
				holder.distance.setText(nContext.getString(R.string.distance) + " " + data.get(position).getDistanceCeiled() + " " + nContext.getString(R.string.km));
			}
			
			// Segment ids outside the listed multiples of five keep this default colour.
			int hintColor = nContext.getResources().getColor(R.color.freizeiteinrichtungen);
			
			switch(data.get(position).getSegmentId())
			{
				case 1:
					hintColor = nContext.getResources().getColor(R.color.freizeiteinrichtungen);
					break;
				case 5:
					hintColor = nContext.getResources().getColor(R.color.sport_wellness);
					break;
				case 10:
					hintColor = nContext.getResources().getColor(R.color.buehnen_kinos);
					break;
				case 15:
					hintColor = nContext.getResources().getColor(R.color.museen);
					break;
				case 20:
					hintColor = nContext.getResources().getColor(R.color.gastro);
					break;
				case 25:
					hintColor = nContext.getResources().getColor(R.color.events);
					break;
				case 30:
					hintColor = nContext.getResources().getColor(R.color.reisen_touristik);
					break;
				case 35:
					hintColor = nContext.getResources().getColor(R.color.auto_transport);
					break;
				case 40:
					hintColor = nContext.getResources().getColor(R.color.bildung_unterricht);
					break;
				case 45:
					hintColor = nContext.getResources().getColor(R.color.dienstleistungen);
					break;
				case 50:
					hintColor = nContext.getResources().getColor(R.color.sonstiges);
					break;
			}
			
			holder.segmentHint.setBackgroundColor(hintColor);
		}
		
		return convertView;
	}
	
	
	
	@Override
	public Filter getFilter()
	{
		if (filter == null)
		{
			// The filter is created once and reused, so the framework always gets the same
			// instance.
			filter = new DistanceFilter();
		}
		return filter;
	}


	/**
	 * Returns the live list, not a copy, and its contents change on each filter run.
	 */
	public List<AngebotItem> getNewList()
	{
		return data;
	}





	// Filters the items by maximum distance, given as the constraint
	private class DistanceFilter extends Filter
	{
		@Override
		protected FilterResults performFiltering(CharSequence constraint)
		{
			FilterResults results = new FilterResults();

			// The constraint must be a number written as text; anything else makes parseDouble
			// throw NumberFormatException.
			String prefix			= constraint.toString();
			Double filterValue 		= Double.parseDouble(prefix);

			ArrayList<AngebotItem> dataList 	= new ArrayList<AngebotItem>(original);
			ArrayList<AngebotItem> nDataList 	= new ArrayList<AngebotItem>();

			int count = dataList.size();		    

			Log.i(LogName, "FilterValue: " + filterValue);
			for(int i = 0; i < count; i++)
			{
				// The comparison is strict: with limit "5", an item at 5.0 is dropped and one at
				// 4.9 is kept. Headers are kept or dropped by their own distance.
				if(dataList.get(i).getDistance() < filterValue)
				{
					nDataList.add(dataList.get(i));
				}
			}

			results.values = nDataList;
			return results;
		}

		
		
		
		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results)
		{
			// Runs on the main thread; the shared list is cleared and refilled before the change
			// is notified.
			data.clear();
			fitems = (List<AngebotItem>) results.values;

			int count = fitems.size();

			for(int i = 0; i < count; i++)
			{
				data.add(fitems.get(i));
			}

			// Collections.sort is stable, so rows with equal segment ids keep the order they had
			// in original.
			Collections.sort(data, new AngebotComparator());
			notifyDataSetChanged();
		}
	}
	
	
	
	
	
	private class AngebotComparator implements Comparator<AngebotItem>
	{
	    @Override
	    public int compare(AngebotItem t1, AngebotItem t2) 
	    {
	    	// Orders rows by ascending segment id, using compareTo on the boxed values.
	    	return t1.getSegmentId().compareTo(t2.getSegmentId());
	    }

	}
	
	

	
	static class ViewHolder 
	{
		TextView 		name;
		TextView 		distance;
		RelativeLayout segmentHint;
	}

}

/*
 * Adapts NewsItem objects to list rows, choosing a header, item or digicard layout by type id.
 * getView builds a fresh view on every call and fills in the title; item rows also get a teaser
 * and start a LoadImage task for their thumbnail. The image view's tag carries the thumbnail URL
 * from getView to the task, which shows the downloaded bitmap or hides the view when nothing was
 * decoded. getBitmapFromURL downloads an image synchronously and returns null on an I/O error.
 */
package com.melvotro.rwecard.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvotro.rwecard.R;
import com.melvotro.rwecard.models.NewsItem;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class NewsItemAdapter extends ArrayAdapter<NewsItem>
{
	private String LogName			= "SuggestionItemAdapter";
	
	private LayoutInflater inflater;
	private List<NewsItem> data;

	public NewsItemAdapter(Context context, List<NewsItem> objects)
	{
		super(context, R.layout.news_list_item, objects);
		this.inflater 		= LayoutInflater.from(context);
		this.data 			= objects;
	}

	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A new view is inflated on every call, so convertView is never reused and each holder
		// belongs to one view.
		View view;
		System.out.println("getView " + position + " " + convertView + " " + this.data.get(position).getTypeId());
		int type = this.data.get(position).getTypeId();
		ViewHolder holder = new ViewHolder();
		
		// Type 0 gives a header, 1 an item and 2 a digicard row; any other type falls back to the
		// item layout.
		switch (type)
		{
			case 0:
				Log.i(LogName,"0");
				view = this.inflater.inflate(R.layout.news_list_header, null);
				break;
			case 1:
				Log.i(LogName,"1");
				view = this.inflater.inflate(R.layout.news_list_item, null);
				break;
			case 2:
				Log.i(LogName,"2");
				view = this.inflater.inflate(R.layout.news_list_item_digicard, null);
				break;
			default:
				Log.i(LogName,"default");
				view = this.inflater.inflate(R.layout.news_list_item, null);
				break;
		}
		
		// teaser and image are null when a layout lacks them; name is used without a check.
		holder.name 	= (TextView) view.findViewById(R.id.titleText);
		holder.teaser 	= (TextView) view.findViewById(R.id.teaserText);
		holder.image 	= (ImageView) view.findViewById(R.id.imageIcon);

		view.setTag(holder);

		holder.name.setText(this.data.get(position).getTitle());
			
		Log.i(LogName, this.data.get(position).getTitle() + " - " + this.data.get(position).getTypeId());
		
		if(this.data.get(position).getTypeId() == 1)
		{
			
			if(holder.teaser != null)
			{
				holder.teaser.setText(this.data.get(position).getDescription());
			}
			
			// The image view's tag holds the URL the loaded image belongs to
			if(this.data.get(position).getThumbnailUrl() != null)
			{
				holder.image.setTag(this.data.get(position).getThumbnailUrl());
				new LoadImage(holder.image).execute();
			}
			else if(holder.image != null)
			{
				// With the tag cleared, a task holding an earlier URL no longer matches this view
				// and leaves it alone.
				holder.image.setTag(null);
			}
		}
		
		
		if(this.data.get(position).getTypeId() == 2)
		{
			this.data.get(position).hasThumbnail();
		}

		
		return view;
	}
	


	
	
	private class LoadImage extends AsyncTask<Object, Void, Bitmap> 
	{
		private ImageView  	imv;
		private String 		path;
		
		
		public LoadImage(ImageView image) 
		{
			this.imv 	= image;
			// The tag must be set before the task is constructed, because the URL is captured
			// here, before the task runs.
			this.path 	= image.getTag().toString();
		}


		@Override
		protected Bitmap doInBackground(Object... params)
		{
			Bitmap bitmap = null;
			
			// Only spaces are escaped, in the address that is fetched; path stays equal to the tag.
			String url = this.path.replace(" ", "%20");
			
			try 
			{
				// For an image URL, getContent yields an InputStream. On a malformed URL or an I/O
				// error, the bitmap stays null.
				InputStream input = (InputStream)new URL(url).getContent();
				// decodeStream returns null for data it cannot decode.
				bitmap = BitmapFactory.decodeStream(input);
				input.close();
			}
			catch (MalformedURLException e) 
			{
				e.printStackTrace();
			} 
			catch (IOException e)
			{
				e.printStackTrace();
			}

			return bitmap;
		}
		

		
		@Override
		protected void onPostExecute(Bitmap result)
		{
			if(this.imv.getTag() != null)
			{
				Log.i(LogName, "12: " + this.imv.getTag().toString());
			}
			
			// Only show the image if the view still belongs to this URL
			if(this.imv.getTag() != null && this.imv.getTag().toString().equals(this.path))
			{
				if(result != null && this.imv != null)
				{
					this.imv.setVisibility(ImageView.VISIBLE);
					this.imv.setImageBitmap(result);
				}
				else
				{
					// A failed download or decode hides the image view instead of leaving an empty
					// space.
					this.imv.setVisibility(ImageView.GONE);
				}
			}
		}
	}
	

	
	/**
	 * Blocks until the download ends, so it has to run off the main thread. MalformedURLException
	 * is a subclass of IOException, so a bad address also yields null.
	 */
	public Bitmap getBitmapFromURL(String src)
	{
		Bitmap myBitmap = null;
		
		try
		{
			Log.i(LogName, src);
			URL url = new URL(src);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			myBitmap = BitmapFactory.decodeStream(input);
			input.close();
			connection.disconnect();
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		
		return myBitmap;
	}

	
		
		
	
	static class ViewHolder 
	{
		TextView 		name;
		TextView 		teaser;
		ImageView 		image;
	}

}

/*
 * Data holder for one news entry, whose thumbnail bitmap is either decoded from an app resource or
 * downloaded. setThumbnailFromWeb starts an AsyncTask that calls getBitmapFromURL off the main
 * thread; onPostExecute then stores the bitmap and updates hasThumbnail on the main thread. Until
 * that happens, both thumbnail and hasThumbnail keep their earlier values. setType derives typeId
 * from the type name.
 */
package com.melvotro.rwecard.models;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NewsItem {
	
	private String title;
	private String description;
	private String link;
	private String pubDate;
	private Bitmap thumbnail;
	private String thumbnailUrl;
	private String type;
	private Integer typeId;
	private boolean hasThumbnail = false;
	private String LogName = "NewsItem";
	
	public void setType(String type){
		// Maps headline to 0, news to 1 and digicard to 2, ignoring case. Other names leave typeId
		// unchanged, and a null type throws before the type field is stored.
		if(type.equalsIgnoreCase("headline"))
			this.typeId = 0;
		if(type.equalsIgnoreCase("news"))
			this.typeId = 1;
		if(type.equalsIgnoreCase("digicard"))
			this.typeId = 2;
		this.type = type;
	}
	
	public Integer getTypeId(){
		return this.typeId;
	}
	
	public void setTitle(String title){
		this.title = title;
	}
	
	public String getTitle(){
		return this.title;
	}
	
	public void setDescription(String description){
		this.description = description;
	}
	
	public String getDescription(){
		return this.description;
	}
	
	public void setLink(String link){
		this.link = link;
	}
	
	public String getLink(){
		return this.link;
	}
	
	public void setDate(String date){
		this.pubDate = date;
	}
	
	public String getDate(){
		return this.pubDate;
	}
	
	public void setThumbnailFromWeb(String imageUrl){
		// Returns at once; the thumbnail is filled in later. Each call starts a new task, and when
		// several overlap, the one that finishes last wins.
		new DownloadImage().execute(imageUrl);
	}
	
	public void setThumbnailUrl(String url){
		this.thumbnailUrl = url;
	}
	public String getThumbnailUrl(){
		return this.thumbnailUrl;
	}
	
	public void setThumbnailFromResource(Resources res, int id){
		this.thumbnail = BitmapFactory.decodeResource(res,id);
		this.hasThumbnail = true;
	}
	
	public Bitmap getThumbnail(){
		return this.thumbnail;
	}
	public boolean hasThumbnail(){
		return this.hasThumbnail;
	}
	
	/**
	 * Blocks on network I/O, so it has to run off the main thread, as DownloadImage does. It
	 * returns null when an IOException occurs or when the stream cannot be decoded.
	 */
	public Bitmap getBitmapFromURL(String src) {
		Bitmap bitmap = null;
	    try {
	    	Log.i(this.LogName, src);
	        URL url = new URL(src);
	        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	        connection.setDoInput(true);
	        connection.connect();
	        InputStream input = connection.getInputStream();
	        bitmap = BitmapFactory.decodeStream(input);
	        input.close();
	        connection.disconnect();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	    return bitmap;
	}
	
	
	private class DownloadImage extends AsyncTask<String, Void, Bitmap> {

		        @Override
		        protected Bitmap doInBackground(String... URL) {

		            return getBitmapFromURL(URL[0]);
		        }

		        @Override
		        protected void onPostExecute(Bitmap result) {
		        	Log.i(LogName, "" + title);
		        	thumbnail = result;
		        	// A failed download sets thumbnail to null and hasThumbnail to false,
		        	// replacing any thumbnail that setThumbnailFromResource had set.
		        	hasThumbnail = result != null;
		        }
		}

}

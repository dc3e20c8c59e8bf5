/*
 * Holds one navigation menu entry: its title, its target, and whether it opens a web page. When it
 * does, getUrlWebactivity returns the stored URL with fixed query parameters appended.
 */
package com.melvotro.rwecard.models;

public class LeftNavigation{
    
    private String target;
    private String title;
    private boolean isWebactivity = false;
    private String urlWebactivity;
    
    public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getTarget() {
		return this.target;
	}
	public void setTarget(String target) {
		this.target = target;
	}
	
	public boolean isWebactivity() {
		return this.isWebactivity;
	}
	public void setIsWebactivity(boolean isWebactivity) {
		this.isWebactivity = isWebactivity;
	}
	
	public void setUrlWebactivity(String urlWebactivity){
		this.urlWebactivity = urlWebactivity;
	}
	public String getUrlWebactivity(){
		String urlReturn = urlWebactivity;
		// "page" becomes "page?d=android&v=2", and "page?x=1" becomes "page?x=1&d=android&v=2". If
		// no URL was set, this throws a NullPointerException.
		if(urlReturn.contains("?")){
			urlReturn += "&d=android";
		}
		else{
			urlReturn += "?d=android";
		}
		urlReturn += "&v=2";
		return urlReturn;
	}
    
    @Override
    public String toString() {
      return "Item [title=" + title + ", target=" + target + "]";
    }
}

/*
 * Data holder for one listing entry with coordinates and a distance. Two setters also derive ids:
 * setType maps a type name to typeId, and setSegmentalias maps a fixed set of alias strings to
 * segmentId. A later setTypeId call overrides the typeId that setType derived. The distance
 * formatters read the stored distance, so setDistance must be called first, or unboxing the null
 * field throws.
 */
package com.melvotro.rwecard.models;

import java.text.DecimalFormat;

public class AngebotItem {
	
	/**
	 * setType sets 1 for "angebot" and 2 for "headline"; the field stays null until one of the
	 * setters assigns it.
	 */
	private Integer typeId;
	private String type;
	private Integer segmentId;
	private String segmentalias;
	private String jsonurl;
	private String segment;
	private String title;
	private String partner;
	private String address;
	private String ort;
	private String url;
	private Integer id;
	private Boolean shareOnFacebook;
    private Double latitude;
    private Double longitude;
    private Double distance;

	public void setTypeId(Integer typeId){
		this.typeId = typeId;
	}
	
	public Integer getTypeId(){
		return this.typeId;
	}

    public void setType(String type){
        this.type = type;
        // Case is ignored. Any other type leaves typeId at its previous value, and a null type
        // throws before anything is stored.
        if(type.equalsIgnoreCase("angebot")){
            typeId = 1;
        }
        if(type.equalsIgnoreCase("headline")){
            typeId = 2;
        }
    }

    public String getType(){
        return this.type;
    }
	
	public void setAddress(String address){
		this.address = address;
	}
	
	public String getAddress(){
		return this.address;
	}
	
	public void setSharing(Boolean sharing){
		this.shareOnFacebook = sharing;
	}
	
	public Boolean getSharing(){
		return this.shareOnFacebook;
	}
	
	public void setTitle(String title){
		this.title = title;
	}
	
	public String getTitle(){
		return this.title;
	}
	
	public void setId(Integer id){
		this.id = id;
	}
	
	/**
	 * Returns the value that setId stores.
	 */
	public Integer getAngebotId(){
		return this.id;
	}
	
	public void setSegmentalias(String segmentalias){
		this.segmentalias = segmentalias;
		
		// Known aliases map to 1, 5, 10 and so on in steps of five up to 50. An unknown alias
		// keeps the previous segmentId, and a null alias throws a NullPointerException after the
		// field has already been assigned.
		if(segmentalias.equalsIgnoreCase("freizeiteinrichtungen"))
			this.segmentId = 1;
		else if(segmentalias.equalsIgnoreCase("sport_wellness"))
			this.segmentId = 5;
		else if(segmentalias.equalsIgnoreCase("buehnen_kinos"))
			this.segmentId = 10;
		else if(segmentalias.equalsIgnoreCase("museen"))
			this.segmentId = 15;
		else if(segmentalias.equalsIgnoreCase("gastro"))
			this.segmentId = 20;
		else if(segmentalias.equalsIgnoreCase("events"))
			this.segmentId = 25;
		else if(segmentalias.equalsIgnoreCase("reisen_touristik"))
			this.segmentId = 30;
		else if(segmentalias.equalsIgnoreCase("auto_transport"))
			this.segmentId = 35;
		else if(segmentalias.equalsIgnoreCase("bildung_unterricht"))
			this.segmentId = 40;
		else if(segmentalias.equalsIgnoreCase("dienstleistungen"))
			this.segmentId = 45;
		else if(segmentalias.equalsIgnoreCase("sonstiges"))
			this.segmentId = 50;
	}
	
	public String getSegmentalias(){
		return this.segmentalias;
	}
	
	public Integer getSegmentId(){
		return this.segmentId;
	}
	
	public void setUrl(String url){
		this.url = url;
	}
	
	public String getUrl(){
		return this.url;
	}
	
	public void setJsonurl(String jsonurl){
		this.jsonurl = jsonurl;
	}
	
	public String getJsonUrl(){
		return this.jsonurl;
	}
	
	public void setSegment(String segment){
		this.segment = segment;
	}
	
	public String getSegment(){
		return this.segment;
	}
	
	public void setPartner(String partner){
		this.partner = partner;
	}
	
	public String getPartner(){
		return this.partner;
	}
	
	public void setOrt(String ort){
		this.ort = ort;
	}
	
	public String getOrt(){
		return this.ort;
	}
    public void setLatitude(Double latitude){
        this.latitude = latitude;
    }

    public Double getLatitude(){
        return this.latitude;
    }

    public void setLongitude(Double longitude){
        this.longitude = longitude;
    }

    public Double getLongitude(){
        return this.longitude;
    }

    public void setDistance(Double distance){
        this.distance = distance;
    }

    public Double getDistance(){
        return this.distance;
    }

    public String getDistanceCeiled(){
        // format ceiled distance
        DecimalFormat dFormat = new DecimalFormat("#");
        // Rounds up to a whole number: 2.01 gives "3" and 2.0 gives "2".
        return dFormat.format(Math.ceil(this.distance));
    }

	public String getDistanceFormatted(){

        // format distance to km
        DecimalFormat dFormat = new DecimalFormat("#.##");
		// Keeps up to two decimals and drops trailing zeros: 2.5 gives "2.5 km" and 3.14159 gives
		// "3.14 km". The decimal separator follows the default locale, so a German locale gives
		// "2,5 km".
		return dFormat.format(this.distance) + " km";
	}

}

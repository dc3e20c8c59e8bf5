/*
 * Plain data holder for a search suggestion, written through setters and read through getters.
 * setType stores the raw type string and derives the numeric typeId from it, and isAngebot is
 * answered from that derived id. count and zipcode can be set but have no getters here.
 */
package com.melvotro.rwecard.models;

/**
 * Search suggestion: an offer ("angebot", type id 1) or a place ("location", type id 2).
 */
public class SuggestionItem {

	private String title;
	private String type;
	/**
	 * Stays null until setType receives a type it knows.
	 */
	private Integer typeId;
	private String city;
	private Double latitude;
	private Double longitude;
	private Integer count;
	private Integer angebotId;
	private String url;
	private String jsonUrl;
	private String address;
	private String zipcode;
	/**
	 * A Boolean object, so it is null when never set and callers that unbox it must allow for
	 * that.
	 */
	private Boolean sharing;

	/**
	 * "angebot" gives 1 and "location" gives 2, ignoring case; other types keep the previous
	 * typeId.
	 */
	public void setType(String type) {
		this.type = type;
		// A null type throws NullPointerException here, because equalsIgnoreCase is called on it.
		if (type.equalsIgnoreCase("angebot"))
			this.typeId = 1;
		if (type.equalsIgnoreCase("location"))
			this.typeId = 2;
	}

	public String getType() {
		return this.type;
	}

	public Integer getTypeId() {
		return this.typeId;
	}

	public boolean isAngebot() {
		// The null check comes first because comparing a null Integer with 1 would unbox it and
		// throw. For example, an item whose type was "event" or was never set gives false.
		return this.typeId != null && this.typeId == 1;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return this.title;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCity() {
		return this.city;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLatitude() {
		return this.latitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public Double getLongitude() {
		return this.longitude;
	}

	public void setCount(Integer count) {
		this.count = count;
	}

	public void setAngebotId(Integer angebotId) {
		this.angebotId = angebotId;
	}

	public Integer getAngebotId() {
		return this.angebotId;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return this.url;
	}

	public void setJsonUrl(String jsonUrl) {
		this.jsonUrl = jsonUrl;
	}

	public String getJsonUrl() {
		return this.jsonUrl;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAddress() {
		return this.address;
	}

	public void setZipcode(String zipcode) {
		this.zipcode = zipcode;
	}

	public void setSharing(Boolean sharing) {
		this.sharing = sharing;
	}

	public Boolean getSharing() {
		return this.sharing;
	}
}

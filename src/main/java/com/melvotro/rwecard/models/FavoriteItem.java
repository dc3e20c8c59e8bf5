package com.melvotro.rwecard.models;

/**
 * Cell of the search screen's grid: the own position ("position", type id 1), the favorites hint
 * ("favHint", 2) or a stored favorite ("favorit", 3).
 */
public class FavoriteItem {

	private String type;
	private Integer typeId;
	private String text;
	private Double latitude;
	private Double longitude;
	private String favId;
	private String url;
	private String address;
	private String ort;

	/**
	 * "position" gives 1, "favHint" 2 and "favorit" 3, ignoring case; other types keep the
	 * previous typeId.
	 */
	public void setType(String type) {
		this.type = type;
		if (type.equalsIgnoreCase("position"))
			this.typeId = 1;
		if (type.equalsIgnoreCase("favHint"))
			this.typeId = 2;
		if (type.equalsIgnoreCase("favorit"))
			this.typeId = 3;
	}

	public String getType() {
		return this.type;
	}

	public Integer getTypeId() {
		return this.typeId;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return this.text;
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

	public void setFavId(String favId) {
		this.favId = favId;
	}

	public String getFavId() {
		return this.favId;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return this.url;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAddress() {
		return this.address;
	}

	public void setOrt(String ort) {
		this.ort = ort;
	}

	public String getOrt() {
		return this.ort;
	}
}

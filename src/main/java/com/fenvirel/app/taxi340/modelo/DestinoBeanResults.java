package com.fenvirel.app.taxi340.modelo;

/**
 * One result of a Places text search, read with Gson; the field names are the JSON names.
 */
public class DestinoBeanResults {

	private String formatted_address;
	private String name;
	private DestinoBeanResultsGeometry geometry;

	public String getFormatted_address() {
		return formatted_address;
	}

	public String getName() {
		return name;
	}

	public DestinoBeanResultsGeometry getGeometry() {
		return geometry;
	}
}

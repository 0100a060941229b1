package com.fenvirel.app.taxi340.modelo;

/**
 * The point of a search result.
 */
public class DestinoBeanResultsGeometryLocation {

	private double lat;
	private double lng;

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}
}

package com.fenvirel.app.taxi340.modelo;

/**
 * Northeast corner of a result's viewport.
 */
public class DestinoBeanResultsGeometryViewportNortheast {

	private double lat;
	private double lng;

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}
}

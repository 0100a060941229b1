package com.fenvirel.app.taxi340.modelo;

/**
 * Southwest corner of a result's viewport.
 */
public class DestinoBeanResultsGeometryViewportSouthwest {

	private double lat;
	private double lng;

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}
}

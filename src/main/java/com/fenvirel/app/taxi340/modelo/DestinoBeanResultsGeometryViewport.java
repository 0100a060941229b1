/*
 * Holds a viewport as two corners, southwest and northeast, each of its own type, through plain
 * getters and setters with no checks, so either corner stays null until set.
 */
package com.fenvirel.app.taxi340.modelo;

public class DestinoBeanResultsGeometryViewport {

	private DestinoBeanResultsGeometryViewportSouthwest southwest;
	private DestinoBeanResultsGeometryViewportNortheast northeast;

	public DestinoBeanResultsGeometryViewportSouthwest getSouthwest() {
		return southwest;
	}

	public void setSouthwest(DestinoBeanResultsGeometryViewportSouthwest southwest) {
		this.southwest = southwest;
	}

	public DestinoBeanResultsGeometryViewportNortheast getNortheast() {
		return northeast;
	}

	public void setNortheast(DestinoBeanResultsGeometryViewportNortheast northeast) {
		this.northeast = northeast;
	}
}

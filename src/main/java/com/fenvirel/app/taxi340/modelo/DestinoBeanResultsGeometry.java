/*
 * Holds the geometry of one search result: a location point, which DestinoBean.getResultados reads
 * for latitude and longitude, and a viewport, which that method does not read.
 */
package com.fenvirel.app.taxi340.modelo;

public class DestinoBeanResultsGeometry {

	private DestinoBeanResultsGeometryViewport viewport;

	private DestinoBeanResultsGeometryLocation location;

	public DestinoBeanResultsGeometryViewport getViewport() {
		return viewport;
	}

	public void setViewport(DestinoBeanResultsGeometryViewport viewport) {
		this.viewport = viewport;
	}

	public DestinoBeanResultsGeometryLocation getLocation() {
		return location;
	}

	public void setLocation(DestinoBeanResultsGeometryLocation location) {
		this.location = location;
	}
}

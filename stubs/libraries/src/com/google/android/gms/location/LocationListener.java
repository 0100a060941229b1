// Stand-in for Google Play services' fused LocationListener: Play services needs a host these machines lack.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}

// Stand-in for Google Play services' ConnectionResult: Play services needs a host these machines lack.
package com.google.android.gms.common;

/** The outcome of a failed connection; the stand-in client never fails, so none is made. */
public final class ConnectionResult {

    private ConnectionResult() {
    }
}

// Stand-in for Google Play services' Api: Play services needs a host these machines lack.
package com.google.android.gms.common.api;

/** Names an API a GoogleApiClient is built with. */
public final class Api {
}

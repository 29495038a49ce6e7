// Stand-in for Google Play services Api (device side): names an API a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api {
}

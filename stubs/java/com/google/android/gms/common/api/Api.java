// Stand-in for Play services' Api: the token a GoogleApiClient.Builder is given (LocationServices.API).
package com.google.android.gms.common.api;

public final class Api {
}

// Stand-in for Play services' ConnectionResult: only the type of OnConnectionFailedListener's
// argument; the location relay never fails to connect, so none is ever made.
package com.google.android.gms.common;

public final class ConnectionResult {
}

// Stand-in for Google Play services (see README): a listener that Android's LocationManager can
// call directly.
package com.google.android.gms.location;

public interface LocationListener extends android.location.LocationListener {
}

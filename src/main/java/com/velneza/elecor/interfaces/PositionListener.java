/*
 * Callback that hands each new location fix to its listener.
 */
package com.velneza.elecor.interfaces;

import android.location.Location;

public interface PositionListener {
    void onPositionUpdate(Location location);
}

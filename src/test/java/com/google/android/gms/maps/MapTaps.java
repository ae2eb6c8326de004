/*
 * Helpers that act on a GoogleMap in Robolectric tests. They get the map from a fragment, read its
 * markers, and tap markers or info windows. The tap helpers pass straight through to the map's
 * performMarkerClick and performInfoWindowClick.
 */
package com.google.android.gms.maps;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** What a user does on a drawn map, done on the stand-in map for the tests. */
public final class MapTaps {
    private MapTaps() {
    }

    public static GoogleMap map(SupportMapFragment fragment) {
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(ready -> map[0] = ready);
        // getMapAsync answers through the main looper; idling it runs the callback before map[0]
        // is read, and map[0] stays null if no map is delivered.
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    @SuppressWarnings("unchecked")
    public static List<Marker> markers(GoogleMap map) throws ReflectiveOperationException {
        Field markers = GoogleMap.class.getDeclaredField("markers");
        markers.setAccessible(true);
        // Reads the private markers field and copies it, so later changes to the map do not alter
        // the returned list.
        return new ArrayList<>((List<Marker>) markers.get(map));
    }

    /** Taps the marker; returns the info window it opens, or null. */
    public static View tapMarker(GoogleMap map, Marker marker) {
        return map.performMarkerClick(marker);
    }

    public static void tapInfoWindow(GoogleMap map, Marker marker) {
        map.performInfoWindowClick(marker);
    }
}

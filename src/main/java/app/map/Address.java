/*
 * Holds the postal address fields and optional map position of one mooring spot.
 */
package app.map;

import com.google.android.gms.maps.model.LatLng;

public class Address {
    String postcode;
    String extra;
    String city;
    String street;
    String houseNumber;
    String note;
    LatLng position;
}

/*
 * Holds the address parts and map position parsed from columns 5 to 11 of a Marrekrite row.
 */
package de.valrovan.navship.progressing;

import com.google.android.gms.maps.model.LatLng;

public class MarrekriteGeo
{
    String      city;
    String      city_district;
    String      postcode;
    String      road;
    String      house_number;
    String      type;
    LatLng      coordinates;
}

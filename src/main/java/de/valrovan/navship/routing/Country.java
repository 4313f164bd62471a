package de.valrovan.navship.routing;

import de.valrovan.navship.progressing.Geocoding;

import java.util.ArrayList;
import java.util.Scanner;

/**
 * This class contains all Countries concerned by the suggested route
 */
public class Country {

    private static final String DELIMITER = ",";
    private ArrayList<CountryCode> countryCodes;

    /**
     * Extract matching Names for given Countries String
     * Result is the set of variable names for Country List
     */
    private void parseString(final String countryString) {

        Scanner s = new Scanner(countryString);
        s.useDelimiter(DELIMITER);
        while (s.hasNext()) {
            CountryCode country = Geocoding.getCountryCode(s.next());
            if (country != null) {
                addCountry(country);
            }
        }
        s.close();
    }

    /**
     * Simple getter for countries
     */
    public ArrayList<CountryCode> getCountries() {
        return countryCodes;
    }

    /**
     * Constructor of Country
     */
    public Country(final String countryString) {
        parseString(countryString);
    }

    /**
     * Adding Country
     */
    private void addCountry(final CountryCode country) {
        if (countryCodes == null) {
            countryCodes = new ArrayList<>();
        }
        if (country != null) {
            countryCodes.add(country);
        }
    }
}

/*
 * Holds a city name, float coordinates and an optional population, all parsed from strings.
 */
package de.valrovan.navship.progressing;

public class City {
    public String name;
    public float lat, lng;
    public int population;

    public City(String name, String lat, String lng) {
        this.name = name;
        this.lat = Float.parseFloat(lat);
        this.lng = Float.parseFloat(lng);
    }

    public City(String name, String lat, String lng, String pop) {
        this.name = name;
        this.lat = Float.parseFloat(lat);
        this.lng = Float.parseFloat(lng);

        // An unparsable population becomes 0, the same value the three-argument constructor
        // leaves.
        try {
            population = Integer.parseInt(pop);
        } catch(Exception e) {
            population = 0;
            e.printStackTrace();
        }
    }
}

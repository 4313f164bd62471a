package app.map;

public class CityPlace {
    public String name;
    public float x, y;
    public int count;

    /**
     * Latitude and longitude must parse as floats or the constructor throws. Population stays 0.
     */
    public CityPlace(String name, String lat, String lng) {
        this.name = name;
        this.x = Float.parseFloat(lat);
        this.y = Float.parseFloat(lng);
    }

    public CityPlace(String name, String lat, String lng, String pop) {
        this.name = name;
        this.x = Float.parseFloat(lat);
        this.y = Float.parseFloat(lng);

        // An unparsable population is logged and stored as 0 instead of failing the constructor.
        try {
            count = Integer.parseInt(pop);
        } catch(Exception e) {
            count = 0;
            e.printStackTrace();
        }
    }
}

/*
 * Mutable weather record, filled through setters and read through getters. Temperatures are stored
 * in Kelvin and returned in Celsius, and wind direction is reduced modulo 360 when set. The
 * constructor zeroes most fields and sets the description to "Clear"; humidity and pressure keep
 * Java's default of 0.0.
 */
package app.map;

public class WeatherData {
    private double windSpeed;
    private double gust;
    private String description;
    private double temperatureKelvin;
    private double minTemperatureKelvin;
    private long timestamp;
    private double rain;
    private double snow;
    private double windDirection;
    private double humidity;
    private double pressure;

    public WeatherData() {
        this.description = "Clear";
        this.temperatureKelvin = 0.0d;
        this.minTemperatureKelvin = 0.0d;
        this.windSpeed = 0.0d;
        this.gust = 0.0d;
        this.timestamp = 0;
        this.rain = 0.0d;
        this.snow = 0.0d;
        this.windDirection = 0.0d;
    }

    public double getWindSpeed() {
        return this.windSpeed;
    }

    public double getGust() {
        return this.gust;
    }

    /**
     * Subtracts 273.15: 288.15 K gives about 15 °C, and the default 0 K gives about −273.15.
     */
    public double getTemperatureCelsius() {
        return this.temperatureKelvin - 273.15f;
    }

    /**
     * Same conversion as getTemperatureCelsius, applied to the minimum.
     */
    public double getMinTemperatureCelsius() {
        return this.minTemperatureKelvin - 273.15f;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public String getDescription() {
        return this.description;
    }

    public double getWindDirection() {
        return this.windDirection;
    }

    public double getSnow() {
        return this.snow;
    }

    public double getHumidity() {
        return this.humidity;
    }

    public double getPressure() {
        return this.pressure;
    }

    public double getRain() {
        return this.rain;
    }

    public void setWindSpeed(double s) {
        this.windSpeed = s;
    }

    public void setGust(double d) {
        this.gust = d;
    }

    public void setTemperatureKelvin(double t) {
        this.temperatureKelvin = t;
    }

    public void setMinTemperatureKelvin(double d) {
        this.minTemperatureKelvin = d;
    }

    public void setTimestamp(long t) {
        this.timestamp = t;
    }

    public void setDescription(String d) {
        this.description = d;
    }

    /**
     * Java's % keeps the sign: 370 becomes 10, 720 becomes 0, and −30 stays −30.
     */
    public void setWindDirection(double d) {
        this.windDirection = d % 360.0d;
    }

    public void setSnow(double d) {
        this.snow = d;
    }

    public void setRain(double d) {
        this.rain = d;
    }

    public void setHumidity(double d) {
        this.humidity = d;
    }

    public void setPressure(double d) {
        this.pressure = d;
    }
}

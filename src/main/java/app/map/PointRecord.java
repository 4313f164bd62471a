/*
 * Holds a named point with float coordinates and an optional integer count, all parsed from
 * strings. A non-numeric coordinate throws. A bad count is logged and left at 0, and the
 * three-argument constructor leaves it at 0 too.
 */
package app.map;

public class PointRecord {

    public String name;
    public float x, y;
    public int count;

    public PointRecord(String tmName, String sx, String sy) {

        name = tmName;
        x = Float.parseFloat(sx);
        y = Float.parseFloat(sy);
    }

    public PointRecord(String tmName, String sx, String sy, String scount) {

        name = tmName;
        x = Float.parseFloat(sx);
        y = Float.parseFloat(sy);

        try {
            count = Integer.parseInt(scount);
        } catch(Exception e) {
            count = 0;
            e.printStackTrace();
        }
    }
}

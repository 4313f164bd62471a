/*
 * Holds the details of one place as public fields that callers read and write directly, with no
 * methods and no checks, so each text starts null, each flag false and each count 0 until a caller
 * sets it.
 */
package app.map;

public class Facilities
{
    public boolean containerWinterOpen            = false;
    public String  areaNumber                   = null;
    public String  municipality                    = null;
    public String  remark            = null;
    public String  summary                            = null;
    /**
     * Fields without an initializer still start at 0, the same as the ones that set 0 explicitly.
     */
    public int     mooringPosts;
    public int     canoeSpots;
    public int     mooringLength                   = 0;
    public int     quayLength;
    public int     quays                     = 0;
    public boolean shoreConnection                   = false;
    public boolean connection              = false;
    public boolean hikingNetwork       = false;
    public boolean cycling               = false;
    public boolean cyclingNetwork        = false;
    public boolean camping                        = false;
    public boolean roads               = false;
    public boolean bucket                       = false;
    public boolean birdSanctuary                 = false;
}

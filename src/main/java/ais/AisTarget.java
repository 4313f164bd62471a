/*
 * Holds one vessel's static and voyage data, built in a single constructor call by AisDecoder for
 * message types 5 and 24. The mmsi field is inherited from AisMessage. All fields except lastSeen
 * are final.
 */
package ais;

import java.sql.Timestamp;

/**
 * Static and voyage data of a vessel (message types 5 and 24).
 */
public class AisTarget extends AisMessage {

    /** When the report was last received, in epoch milliseconds. */
    public long lastSeen;

    private final int messageId;
    private final int imo;
    private final String callSign;
    private final String name;
    private final int shipType;
    /**
     * Distances in metres from the position reference to the hull sides. The ship's length is
     * toBow + toStern, e.g. 100 + 20 = 120.
     */
    private final int toBow, toStern, toPort, toStarboard;
    /**
     * AisDecoder passes new Timestamp(0) here in both of its calls.
     */
    private final Timestamp eta;
    private final double draught;
    private final String destination;
    private final int fixType;
    /**
     * AisDecoder always passes 0.
     */
    private final int source;

    /**
     * Almost all parameters are positional ints, so swapping two of them in a caller still
     * compiles. The argument order in AisDecoder must match this one.
     */
    public AisTarget(int messageId, int imo, int mmsi, String callSign, String name, int shipType,
                     int toBow, int toStern, int toPort, int toStarboard, Timestamp eta,
                     double draught, String destination, int fixType, int source) {
        this.messageId = messageId;
        this.imo = imo;
        this.mmsi = mmsi;
        this.callSign = callSign;
        this.name = name;
        this.shipType = shipType;
        this.toBow = toBow;
        this.toStern = toStern;
        this.toPort = toPort;
        this.toStarboard = toStarboard;
        this.eta = eta;
        this.draught = draught;
        this.destination = destination;
        this.fixType = fixType;
        this.source = source;
    }

    public String getName() {
        return name;
    }

    public int getShipType() {
        return shipType;
    }

    public int getToBow() {
        return toBow;
    }

    public int getToStern() {
        return toStern;
    }

    public int getToPort() {
        return toPort;
    }

    public int getToStarboard() {
        return toStarboard;
    }

    /** Draught in metres. */
    public double getDraught() {
        return draught;
    }

    /** Type of the position fixing device, 1 for GPS. */
    public int getFixType() {
        return fixType;
    }
}

package ais;

/**
 * One decoded AIS message. Every message names the vessel that sent it by its MMSI.
 */
public abstract class AisMessage {

    protected int mmsi;

    public int getMmsi() {
        return mmsi;
    }
}

package ais;

/**
 * Position report of a class A transponder (message types 1, 2 and 3).
 */
public class AisClassAReport extends AisPositionReport {

    int navigationStatus;

    /** Navigational status: 0 under way using engine, 1 at anchor, 5 moored, 15 not defined. */
    public int getDirectionIndex() {
        return navigationStatus;
    }
}

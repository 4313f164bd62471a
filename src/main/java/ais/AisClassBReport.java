package ais;

/**
 * Position report of a class B transponder (message types 18 and 19).
 */
public class AisClassBReport extends AisPositionReport {
}

/*
 * Declares no members of its own; it only implements W1.b_2.
 */
package app.parcel;

public final class NoOpCallback implements W1.b_2 {
}

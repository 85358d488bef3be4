/*
 * Declares five strategy constants, with no fields or behaviour of their own.
 */
package app.backpressure;

public enum OverflowStrategy {

    MISSING,

    ERROR,

    BUFFER,

    DROP,

    LATEST

}

/*
 * Declares a checked exception with no message or fields of its own.
 */
package uk.co.braleria.commander;

public class NotSupportedException extends Exception {
}

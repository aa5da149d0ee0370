/*
 * Extends Throwable directly, so a catch block for Exception does not catch it.
 */
package uk.co.braleria.commander;

public class CannotSaveStateException extends Throwable {
}

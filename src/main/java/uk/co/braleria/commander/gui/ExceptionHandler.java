/*
 * Callback contract that hands an exception to the implementing class to deal with.
 */
package uk.co.braleria.commander.gui;

public interface ExceptionHandler {
    void handleException(Exception e);
  }

package uk.co.braleria.commander.treeplugin;

/**
 * This operation isn't supported.
 */
public class NotSupportedException extends Exception {
	
}

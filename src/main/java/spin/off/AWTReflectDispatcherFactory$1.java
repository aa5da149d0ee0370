/*
 * Declares an empty package-private class with no members or behaviour.
 */
package spin.off;

class AWTReflectDispatcherFactory$1 {
}

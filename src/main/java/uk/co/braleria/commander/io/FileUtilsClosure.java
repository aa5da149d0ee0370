/*
 * Empty package-private class with no members or behavior.
 */
package uk.co.braleria.commander.io;

class FileUtilsClosure {}

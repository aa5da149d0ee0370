/*
 * Declares a single callback method that implementers receive a path string through.
 */
package com.rc.retroweaver.event;

public interface WeaveListener
	{
	public void weavingPath(String path);
	}

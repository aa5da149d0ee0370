/*
 * Detects once, when the class loads, whether the JVM runs on Mac OS X. On a Mac, the constructor
 * loads a platform support class by reflection and registers the supplied callbacks with it. Any
 * reflection failure is rethrown wrapped in CouldntSetupMacException, and on other systems the
 * constructor does nothing.
 */
package ns;

import java.io.File;
import java.util.logging.Logger;

public class MacApp 
{
	private static Logger log = Logger.getLogger( MacApp.class.getName() );
	private static final boolean mac = System.getProperty("os.name").toLowerCase().startsWith( "mac os x" );
	public static boolean isMac()
	{
		return mac;
	}
	
	public static interface MacImplementation
	{
		public boolean hasPrefsDialog();
		public void about();
		public void preferences();
		public void openFile( File f );
		public boolean quit();
		public void printFile( File f );
		public void reOpenApplication();
		public void openApplication();
	}
	
	public static class CouldntSetupMacException extends Exception
	{
		public CouldntSetupMacException( Throwable cause )
		{
			super( cause );
		}
	}
	
	public MacApp( MacImplementation mi ) throws CouldntSetupMacException
	{
	    try
	    {
	        // the mac support class is loaded by reflection
	    	if (!isMac()) return;
	    	
	    	log.info( "registering mac app" );
	        Class c = Class.forName( "uk.co.braleria.mac.MacApplication" );
	        Object o = c.newInstance();
	        // The loaded class must have a public no-argument constructor and a public register
	        // method taking a MacImplementation.
	        c.getMethod( "register", MacImplementation.class ).invoke( o, mi );
	    }
	    catch( Exception e ) { throw new CouldntSetupMacException(e); }
	}
}

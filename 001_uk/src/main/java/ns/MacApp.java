package ns;

import com.rc.retroweaver.runtime.ClassLiteral;

import java.io.File;
import java.lang.reflect.Method;
import java.util.logging.Logger;

/**convenience class that wraps mac handling code for the special events such as cmd-q quit, about, preferences etc.
To use, implement <code>MacImplementation</code> in your app, and then instantiate this class by passing your implementation object.
 On a mac it reflectively registers that object with <code>uk.co.braleria.mac.MacApplication</code>, which informs it of the events.
 <br>
 <br>
NB remember to call System.exit in your implementation of <code>quit()</code>, for both the mac and non mac version.<br>
*/
public class MacApp {
	private static Logger log = Logger.getLogger(ClassLiteral.getClass("ns/MacApp").getName());
	  private static final boolean mac = System.getProperty("os.name").toLowerCase().startsWith("mac os x");
	  
	public static boolean isMac() {
		return mac;
	}
	
	public static interface MacImplementation {
		boolean hasPrefsDialog();
		void about();
		void preferences();
		void openFile(File f);
		/**called when attempting to quit the application. call system.exit to exit, return
		false if you want osx to abort exit(mac gui standard is system.exit in quit) */
		boolean quit();
		void printFile(File f);
		void reOpenApplication();
		void openApplication();
		}
	
	public static class CouldntSetupMacException extends Exception {
		public CouldntSetupMacException(Throwable c) {
			super(c);
			}
		}
	
	public MacApp(MacImplementation mi) throws CouldntSetupMacException {
		if (!isMac()) {
			return;
			}
		
		log.info("registering mac app");
		try {
			Class c = Class.forName("uk.co.braleria.mac.MacApplication");
			Object o = c.newInstance();
			Method m = c.getMethod("register",ClassLiteral.getClass("ns/MacApp$MacImplementation"));
			m.invoke(o,mi);
		} catch (Exception e) {
			throw new CouldntSetupMacException(e);
		}
	}
}

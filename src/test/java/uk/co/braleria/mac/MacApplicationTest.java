package uk.co.braleria.mac;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

import ns.MacApp.MacImplementation;

public class MacApplicationTest {

	/** the lookup ns.MacApp makes on macOS, short of calling register (which needs the Mac's Desktop) */
	@Test
	public void macAppFindsTheClassAndItsRegisterMethod() throws Exception {
		Class<?> c = Class.forName("uk.co.braleria.mac.MacApplication");
		// The public no-argument constructor must work without macOS, and register must take a
		// MacImplementation.
		c.getConstructor().newInstance();
		assertNotNull(c.getMethod("register", MacImplementation.class));
	}
}

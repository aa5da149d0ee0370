/*
 * Singleton that loads ImageIcons from the classpath by resource name and keeps each one in a map,
 * so later requests for the same name return the same icon object. getImage unwraps the cached
 * icon's Image.
 */
package uk.co.braleria.commander.io;

import java.awt.Image;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;

public class ImageProvider {
    private static Logger log = Logger.getLogger(ImageProvider.class.getName());
    private static ImageProvider ourInstance = new ImageProvider();

    public static ImageProvider getInstance() {
        return ourInstance;
    }

    private ImageProvider() {}

    private Map<String, ImageIcon> cache = new HashMap<String, ImageIcon>();

    public ImageIcon getIcon(String name) {
        // Any exception while loading is logged and gives null. Nothing is cached in that case, so
        // the next call tries again.
        try {
            if (!cache.containsKey(name)) {
                URL systemResource = ImageProvider.class.getClassLoader().getResource(name);
                cache.put(name, new ImageIcon(systemResource));
            }
            return cache.get(name);
        } catch (Exception e) {
            log.log(Level.WARNING, "couldn't load image name=" + name, e);
            return null;
        }
    }

    public Image getImage(String name) {
        ImageIcon ii = getIcon(name);
        if (ii == null) {
            return null;
        }
        return ii.getImage();
    }
}

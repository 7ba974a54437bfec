// Stand-in for the framework's ResourceManager, which no package registry serves: loads an icon
// from the class path.
package torn.util;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class ResourceManager {
    public static Icon getIcon(String path) {
        return new ImageIcon(ResourceManager.class.getClassLoader().getResource(path));
    }
}

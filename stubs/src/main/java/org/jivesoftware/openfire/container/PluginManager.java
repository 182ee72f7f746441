// Stand-in for Openfire: loads a plugin jar the way the server does, and unloads it.
package org.jivesoftware.openfire.container;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.dom4j.io.SAXReader;

public class PluginManager {
    private final File pluginsDirectory;
    /**
     * Holds only one plugin, and a second loadPlugin overwrites it, unlike Openfire's manager,
     * which keeps every loaded plugin by name.
     */
    private Plugin plugin;
    private URLClassLoader classLoader;

    public PluginManager(File pluginsDirectory) {
        this.pluginsDirectory = pluginsDirectory;
    }

    /**
     * Expands the jar into a folder of the plugins folder named after the jar, creates the class
     * that its plugin.xml names from the folder's classes/ and lib/*.jar, and initializes it.
     */
    public Plugin loadPlugin(File jar) throws Exception {
        File folder = new File(pluginsDirectory, jar.getName().replaceFirst("\\.jar$", ""));
        try (JarFile jarFile = new JarFile(jar)) {
            for (JarEntry entry : Collections.list(jarFile.entries())) {
                File target = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (InputStream in = jarFile.getInputStream(entry)) {
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        String className = new SAXReader().read(new File(folder, "plugin.xml")).getRootElement().elementTextTrim("class");

        List<URL> urls = new ArrayList<>();
        urls.add(new File(folder, "classes").toURI().toURL());
        File[] libs = new File(folder, "lib").listFiles((dir, name) -> name.endsWith(".jar"));
        if (libs != null) {
            for (File lib : libs) {
                urls.add(lib.toURI().toURL());
            }
        }
        classLoader = new URLClassLoader(urls.toArray(new URL[0]), getClass().getClassLoader());
        plugin = (Plugin) classLoader.loadClass(className).getDeclaredConstructor().newInstance();
        plugin.initializePlugin(this, folder);
        return plugin;
    }

    public void unloadPlugin() throws Exception {
        plugin.destroyPlugin();
        classLoader.close();
        plugin = null;
    }
}

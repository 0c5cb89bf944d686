/*
 * Loads a web application's classes from WEB-INF/classes and from the jar and zip files in
 * WEB-INF/lib, asking the loader of this class first, and records the same locations as a
 * class-path string.
 */
package org.telteria.seagragon;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

public class SeaGragonClassLoader extends URLClassLoader {
    private StringBuilder builder = new StringBuilder ();

    public SeaGragonClassLoader (File basedir) throws IOException {
        super (new URL[0], SeaGragonClassLoader.class.getClassLoader ());

        File classes = new File (basedir, "WEB-INF/classes");
        addURL (new File (classes.getCanonicalPath ()).toURI ().toURL ());
        // The string starts with the classes directory plus a trailing name separator, and each
        // archive adds a path separator and its absolute path, e.g.
        // /app/WEB-INF/classes/:/app/WEB-INF/lib/a.jar on Unix.
        builder.append (classes.getCanonicalPath ()).append (File.separatorChar);

        File libs = new File (basedir, "WEB-INF/lib");
        File[] jars = libs.listFiles (new FileFilter () {
            @Override
            public boolean accept (File pathname) {
                String name = pathname.getName ().toLowerCase ();

                return name.endsWith (".jar") || name.endsWith (".zip");
            }
        });

        // WEB-INF/lib may not exist
        if (jars != null) {
            for (File jar : jars) {
                addURL (jar.toURI ().toURL ());
                builder.append (File.pathSeparatorChar).append (jar.getAbsoluteFile ());
            }
        }
    }

    public String getClassPath () {
        return builder.toString ();
    }
}

package org.telteria.misc;

import java.net.URLConnection;

public class MimeTypeManager {
    /** MIME type for the file name's extension, or null when it is unknown. */
    public static String getType (String fileName) {
        // Only the extension matters; for example "a.png" gives "image/png".
        return URLConnection.getFileNameMap ().getContentTypeFor (fileName);
    }
}

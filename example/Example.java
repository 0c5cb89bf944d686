/*
 * Runs /hello twice through a Runtime over the example folder's servlet context, printing each
 * body and session id; passing the first id back makes both calls share one session.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;

import org.telteria.seagragon.Runtime;
import org.telteria.seagragon.filesystem.FSServletContext;

/** A caller: runs the example folder's page twice in one session. */
public class Example {
    public static void main (String[] args) throws Exception {
        FSServletContext context = new FSServletContext ("example", new File ("example"));
        Runtime runtime = Runtime.getRuntime (context);

        ByteArrayOutputStream out = new ByteArrayOutputStream ();
        String sessionId = runtime.executeWebPage ("/hello?name=Ada", out, null);
        System.out.print (out.toString ("UTF-8"));
        System.out.println ("session " + sessionId);

        // Clears the first body so the second print shows only the second page.
        out.reset ();
        sessionId = runtime.executeWebPage ("/hello?name=Grace", out, sessionId);
        System.out.print (out.toString ("UTF-8"));
        System.out.println ("session " + sessionId);
    }
}

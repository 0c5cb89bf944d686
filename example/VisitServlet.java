/*
 * Answers a GET with a plain-text greeting built from the greeting init parameter and the name
 * query parameter, and counts calls per session in its visits attribute.
 */
import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/** Greets the name in the query and counts the visits of its session. */
public class VisitServlet extends HttpServlet {
    protected void doGet (HttpServletRequest request, HttpServletResponse response) throws IOException {
        HttpSession session = request.getSession ();
        Integer visits = (Integer) session.getAttribute ("visits");
        // A new session has no attribute yet, so the first visit counts 1.
        visits = visits == null ? 1 : visits + 1;
        session.setAttribute ("visits", visits);

        // Set before getWriter so the writer encodes in UTF-8.
        response.setContentType ("text/plain; charset=UTF-8");
        response.getWriter ().println (getInitParameter ("greeting") + ", " + request.getParameter ("name") + "! Visit " + visits + " of this session.");
    }
}

/*
 * Adapts a jakarta HttpServletResponse to the agent's Response and ResponseHeaders interfaces, so
 * agent code can read the status and headers, write a text or HTML message, redirect, or set a
 * client-id cookie. The write and redirect methods catch any Throwable, log it with a code, and
 * return false instead of throwing.
 */
package valvadex.xtra.jakarta;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletResponse;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.Response;
import valvadex.agent.api.trace.ResponseHeaders;
import valvadex.agent.api.util.IteratorEnumeration;
import valvadex.agent.conf.ConfThrottle;
import valvadex.agent.conf.ConfUser;
import valvadex.util.Hexa32;

public class ResponseWrap implements Response, ResponseHeaders {

    HttpServletResponse res;

    public ResponseWrap(HttpServletResponse res) {
        this.res = res;
    }

    /**
     * Static, so it is shared by every instance: once one call finds getStatus missing, later
     * calls skip it and report 200 without trying again.
     */
    private static boolean isOldServlet = false;
    public int getStatus() {
        try {
            if (isOldServlet)
                return 200;
            else
                return res.getStatus();
        } catch (NoSuchMethodError t) {
            // getStatus()가 없는 구버전 서블릿 대응
            isOldServlet = true;
            return 200;
        } catch (Throwable t) {
            // Any other failure also yields 200 but leaves the flag unset, so the next call tries
            // getStatus again.
            return 200;
        }
    }

    public boolean sendMessage(String text) {
        try {
            java.io.PrintWriter pw = res.getWriter();
            pw.println(text);
        } catch (Throwable e) {
            Logger.println("A500", 10, e.getMessage());
            return false;
        }
        return true;
    }

    public boolean sendHtml(String html) {
        try {
            // The content type comes from the throttle configuration rather than being fixed here,
            // and the encoding is set after it.
            res.setContentType(ConfThrottle.throttle_rejected_html_content_type);
            res.setCharacterEncoding("UTF8");
            res.getWriter().println(html);
        } catch (Throwable e) {
            Logger.println("A500", 10, e.getMessage());
            return false;
        }
        return true;
    }

    public boolean sendRedirect(String url) {
        try {
            res.sendRedirect(url);
        } catch (Throwable e) {
            Logger.println("A501", 10, e.getMessage());
            return false;
        }
        return true;
    }

    public boolean setNewClientCookie(long wclientid) {
        // The value is the client id encoded by Hexa32.toString32. Integer.MAX_VALUE as max age
        // keeps the cookie for as long as a browser allows, and path "/" sends it for every path.
        // The domain is set only when the configuration flag says one was given.
        Cookie c = new Cookie("VALVADEX", Hexa32.toString32(wclientid));
        c.setMaxAge(Integer.MAX_VALUE);
        c.setPath("/");
        if (ConfUser._has_wclient_cookie_domain)
            c.setDomain(ConfUser.wclient_cookie_domain);
        res.addCookie(c);
        return true;
    }

    public String getHeader(String key) {
        return res.getHeader(key);
    }

    public java.util.Enumeration getResponseHeaderNames() {
        try {
            java.util.Collection names = res.getHeaderNames();
            // Returns null rather than an empty enumeration, both when the container gives null
            // and on any error, so callers must check for null.
            if (names == null)
                return null;
            return new IteratorEnumeration(names.iterator());
        } catch (Throwable e) {
            return null;
        }
    }
}

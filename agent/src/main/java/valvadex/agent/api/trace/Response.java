/*
 * Lets agent code read a response's status and answer it with a text message, HTML, a redirect or
 * a client-id cookie, without depending on either servlet API.
 */
package valvadex.agent.api.trace;

/**
 * The agent's view of an HTTP response, implemented by ResponseWrap of the javax and jakarta jars.
 */
public interface Response {
	int getStatus();

	boolean sendMessage(String text);

	boolean sendHtml(String html);

	boolean sendRedirect(String url);

	boolean setNewClientCookie(long wclientid);
}

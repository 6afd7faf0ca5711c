/*
 * Starts the web app in an embedded Jetty server, posts form data to /diploma and checks the
 * reply. Both tests share the static server and port set by start(), and the second one briefly
 * points the JVM-wide proxy port at a closed socket.
 */
package edu.mit.jug.diploma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Posts to the servlet in the real web app, whose own /www/ serves the flourishes through the proxy setting.
 */
public class DiplomaTest
{

    private static Server server;
    private static String port;

    @BeforeClass
    public static void start() throws Exception
    {
        // Port 0 lets the OS pick a free port, which is read back from the first connector after
        // start.
        server = new Server(0);
        server.setHandler(new WebAppContext("src/main/webapp", "/"));
        server.start();
        port = String.valueOf(((ServerConnector) server.getConnectors()[0]).getLocalPort());
        // These properties are global to the JVM, so they route the server's own HTTP fetches
        // through itself.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", port);
    }

    @AfterClass
    public static void stop() throws Exception
    {
        server.stop();
    }

    private static HttpURLConnection post(String body) throws IOException
    {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/diploma").openConnection();
        // Enabling output makes this a POST.
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes("UTF-8"));
        return c;
    }

    @Test
    public void postAnswersLandscapePdfNamingPersonAndLevel() throws Exception
    {
        HttpURLConnection c = post("name=Ada+Lovelace&title=Expert");
        assertEquals(200, c.getResponseCode());
        assertEquals("application/pdf", c.getContentType());
        PdfReader reader = new PdfReader(c.getInputStream());
        Rectangle page = reader.getPageSizeWithRotation(1);
        // Width greater than height on page 1, rotation included, means landscape.
        assertTrue(page.getWidth() > page.getHeight());
        String text = new PdfTextExtractor(reader).getTextFromPage(1);
        assertTrue(text, text.contains("Ada Lovelace!"));
        assertTrue(text, text.contains("level of Expert"));
    }

    @Test
    public void unreachableFlourishFailsWithoutPdf() throws Exception
    {
        // Binding then closing yields a port with no listener, so proxied connections are refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        try
        {
            HttpURLConnection c = post("name=Ada&title=Expert");
            assertEquals(500, c.getResponseCode());
            assertNotEquals("application/pdf", c.getContentType());
        }
        finally
        {
            // Restoring in finally keeps a failed assertion from breaking later tests.
            System.setProperty("http.proxyPort", port);
        }
    }
}

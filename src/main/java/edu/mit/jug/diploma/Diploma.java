/*
 * Builds a landscape letter-size PDF certificate for each POST and returns it as the response
 * body. doPost lays out a header image, a centered bold message from getMessage and a footer image
 * into an in-memory buffer, then sends that buffer with its exact length. The message text comes
 * from the request's name and title parameters.
 */
package edu.mit.jug.diploma;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Diploma extends HttpServlet
{

    private static final long serialVersionUID = 1L;

    protected void doPost(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException
    {
        try
        {
            // Create the document.
            Document document =
                new Document(PageSize.LETTER.rotate());
            // Margins are given as left, right, top and bottom, in points.
            document.setMargins(25, 25, 35, 5);

            // Setup output stream.
            ByteArrayOutputStream baos =
                new ByteArrayOutputStream();
            // The writer fills an in-memory buffer rather than the response, so the whole PDF size
            // is known before any response header is set.
            PdfWriter.getInstance(document, baos);

            // Open the document.
            document.open();

            // -------- Document content.

            // Header flourish.
            Image header = Image
                    .getInstance(new URL(
                        "http://diploma.example/www/header_flourish.png"));
            header.setAlignment(Element.ALIGN_CENTER);
            document.add(header);

            // Message text.
            Paragraph p = new Paragraph(getMessage(request), new Font(
                Font.TIMES_ROMAN, 35, Font.BOLD));
            p.setAlignment(Element.ALIGN_CENTER);
            document.add(p);

            // Footer flourish.
            Image footer = Image
                    .getInstance(new URL(
                        "http://diploma.example/www/footer_flourish.png"));
            footer.setAlignment(Element.ALIGN_CENTER);
            document.add(footer);

            // Close the document.
            document.close();

            response.setContentType("application/pdf");
            // The size is only complete here because close has already written the rest of the PDF
            // into the buffer.
            response.setContentLength(baos.size());
            ServletOutputStream out = response.getOutputStream();
            baos.writeTo(out);
            out.flush();
        }
        catch (Exception e)
        {
            // Any failure, such as an unreachable image URL or a layout error, reaches the
            // container as a ServletException carrying the original message.
            throw new ServletException(e.getMessage());
        }
    }

    private String getMessage(HttpServletRequest request)
    {
        String person = request.getParameter("name");
        String level = request.getParameter("title");

        StringBuilder sb = new StringBuilder();

        // A missing parameter shows up as the text "null", since StringBuilder appends a null
        // string that way; the leading and doubled newlines space the lines within the one
        // paragraph.
        sb.append("\n")
            .append("Congratulations,\n")
            .append(person).append("!\n\n")
            .append("You have achieved the level of ").append(level).append(" in the MIT Java Users Group Maven 2 Workshop!\n\n");
        return sb.toString();
    }
}

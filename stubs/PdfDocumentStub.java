/*
 * STAND-IN for the native PDF renderer behind android.graphics.pdf.PdfDocument, which
 * Robolectric's default (legacy) graphics do not have. A Robolectric shadow, installed on the
 * host side only (src/test/resources/robolectric.properties); the app's code runs unchanged. It
 * keeps the page sizes and writes a valid PDF with that many blank pages: what the app draws on
 * the page canvas is not rendered.
 */

import android.graphics.pdf.PdfDocument;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PdfDocument.class)
public class PdfDocumentStub {
    private static final List<int[]> PAGES = new ArrayList<>();

    @Implementation
    protected long nativeCreateDocument() {
        PAGES.clear();
        return 1;
    }

    @Implementation
    protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) {
        PAGES.add(new int[]{width, height});
        return PAGES.size();
    }

    @Implementation
    protected void nativeFinishPage(long document) { }

    @Implementation
    protected void nativeClose(long document) { }

    /** A PDF 1.4 file: catalog, page tree and one empty page per started page. */
    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < PAGES.size(); i++) kids.append(3 + i).append(" 0 R ");
        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + PAGES.size() + " >>");
        for (int[] page : PAGES) objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + page[0] + " " + page[1] + "] >>");
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int table = pdf.length();
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format("%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(table).append("\n%%EOF\n");
        out.write(pdf.toString().getBytes(StandardCharsets.US_ASCII));
    }
}

/*
 * Turns a CSV history export into a landscape A4 PDF table of 842 by 595 points and returns its
 * bytes. create picks fixed column widths for the trips, fuel or default layout and checks the
 * header row against them. It then stretches the widths across the page and draws each page as a
 * title block, the header row, a slice of data rows and a footer. drawRow draws one row as
 * bordered cells, with each cell's text wrapped and clipped to that cell.
 */
package cz.seldavik.teslahlas;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.util.List;

final class HistoryPdf {
    static byte[] create(String csv, String type, String month) throws Exception {
        List<List<String>> rows = HistoryFormat.parseCsv(csv);
        int[] widths;
        boolean trips = "trips".equals(type);
        boolean fuel = "fuel".equals(type);
        if (trips) widths = new int[]{65, 40, 65, 64, 64, 84, 60, 56, 56, 40, 55, 65, 40};
        else if (fuel) widths = new int[]{90, 50, 45, 60, 65, 100, 110, 160, 65};
        else widths = new int[]{75, 45, 85, 85, 85, 85, 45, 85, 85};
        // Only the header row is checked against the layout. An empty parse result makes
        // rows.get(0) throw.
        if (rows.get(0).size() != widths.length) throw new IllegalArgumentException("Neznámé sloupce serverového exportu.");
        String[] expected = {"Datum", "Čas", "Konec", "Odkud", "Kam", "Účel", "Řidič", "Stav tachometru zač", "Stav tachometru konec", "Km", "Zdroj", "Kvalita", "Podpis"};
        if (trips) {
            for (int i = 0; i < expected.length; i++) {
                if (!expected[i].equals(rows.get(0).get(i))) throw new IllegalArgumentException("Neznámé pořadí sloupců jízd.");
            }
        }
        int widthSum = 0; for (int width : widths) widthSum += width;
        float[] scaled = new float[widths.length];
        // Scales the widths so they sum to 794, which is the 842-point page minus a 24-point
        // margin on each side. The trips widths sum to 754, so the 65-wide first column becomes
        // about 68.5 points.
        for (int i = 0; i < widths.length; i++) scaled[i] = widths[i] * 794f / widthSum;
        int rowsPerPage = HistoryFormat.pageRows(595, 135, 60, 56);
        int dataCount = rows.size() - 1;
        // Ceiling division with a floor of one page, so a header-only export still gives one page.
        // For example, 15 data rows at 7 per page give 3 pages.
        int pages = Math.max(1, (dataCount + rowsPerPage - 1) / rowsPerPage);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        PdfDocument document = new PdfDocument();
        // The document is closed in finally even when drawing or writing throws. writeTo runs only
        // after every page has been finished.
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            for (int pageNo = 0; pageNo < pages; pageNo++) {
                PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(842, 595, pageNo + 1).create());
                Canvas canvas = page.getCanvas();
                paint.setTextSize(17);
                canvas.drawText(trips ? "Podklad pro knihu jízd" : fuel ? "PHM referenčního vozidla" : "Historie nabíjení", 24, 30, paint);
                paint.setTextSize(10);
                canvas.drawText("Odhady, manuální záznamy, ověřte účel a chybějící hodnoty", 24, 49, paint);
                canvas.drawText("Měsíc: " + (month.isEmpty() ? "vše" : month) + " | Serverový export: " + dataCount + " záznamů, limit 2000 | Časy Praha", 24, 65, paint);
                canvas.drawText("Dlouhé buňky jsou zkrácené; úplné texty v CSV. Bez ověření GPS, podpisu či daňové správnosti.", 24, 80, paint);
                paint.setTextSize(8);
                // The header sits at y 91 and is 44 high, so it ends exactly at 135, where data
                // rows begin. It is drawn without the trips flag, so its signature label stays
                // visible.
                drawRow(canvas, paint, rows.get(0), scaled, 91, 44, false, false);
                // Starts at index 1 because row 0 is the header. Each page takes the next
                // rowsPerPage rows, 56 points apart, and the last page stops at the end of the
                // list.
                int first = 1 + pageNo * rowsPerPage;
                for (int row = first; row < Math.min(rows.size(), first + rowsPerPage); row++) {
                    drawRow(canvas, paint, rows.get(row), scaled, 135 + (row - first) * 56, 56, true, trips);
                }
                paint.setTextSize(9);
                canvas.drawText("Zdroj: manual = ruční, polling = vzorkování. Kvalita: estimated = odhad, partial = neúplné, corrected = oprava.", 24, 553, paint);
                canvas.drawText(fuel ? "PHM patří referenčnímu spalovacímu vozidlu, ne Tesle." : "Energie přidaná do baterie není odběr ze sítě; odhad ceny nezahrnuje ztráty ani poplatky.", 24, 568, paint);
                canvas.drawText("Seldavik Drive | " + (pageNo + 1) + " / " + pages, 24, 583, paint);
                document.finishPage(page);
            }
            document.writeTo(output);
            return output.toByteArray();
        } finally {
            document.close();
        }
    }

    private static void drawRow(Canvas canvas, Paint paint, List<String> cells,
                                float[] widths, float top, int height, boolean wrap, boolean trips) {
        float left = 24;
        for (int index = 0; index < widths.length; index++) {
            canvas.drawLine(left, top, left, top + height, paint);
            canvas.drawLine(left, top, left + widths[index], top, paint);
            canvas.drawLine(left, top + height, left + widths[index], top + height, paint);
            // The last trip column (signature) is always left blank.
            String text = trips && index == widths.length - 1 ? "" : cells.get(index);
            // Empty data cells get a placeholder so that blanks are visible. The header row and
            // the blank signature cell are never filled.
            if (wrap && text.isEmpty() && !(trips && index == widths.length - 1)) {
                text = "neznámé";
            }
            int saved = canvas.save();
            canvas.clipRect(left + 2, top + 2, left + widths[index] - 2, top + height - 2);
            // Text gets 8 points less than the cell width, matching the 4-point left padding. Data
            // rows allow 4 lines, with baselines 12 to 42 inside 56 points. The header allows 3
            // lines, with baselines 12 to 32 inside 44 points.
            List<String> lines = HistoryFormat.wrap(text, widths[index] - 8, wrap ? 4 : 3, paint::measureText);
            for (int line = 0; line < lines.size(); line++) {
                canvas.drawText(lines.get(line), left + 4, top + 12 + line * 10, paint);
            }
            canvas.restoreToCount(saved);
            left += widths[index];
        }
        canvas.drawLine(left, top, left, top + height, paint);
    }

    private HistoryPdf() {}
}

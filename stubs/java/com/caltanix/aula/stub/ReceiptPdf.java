// Stand-in for the school API's receipt documents: a minimal PDF writer (one A4 page of Helvetica text).
package com.caltanix.aula.stub;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

final class ReceiptPdf {
    private ReceiptPdf() {}

    /** One page: a bold heading, a rule, then one text line per entry. */
    static byte[] write(String heading, List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F2 18 Tf 56 780 Td (").append(escape(heading)).append(") Tj ET\n")
            .append("0.09 0.41 0.82 RG 1.5 w 56 766 m 539 766 l S\n")
            .append("BT /F1 12 Tf 56 740 Td 20 TL\n");
        for (String line : lines) text.append('(').append(escape(line)).append(") Tj T*\n");
        text.append("ET\n");
        String font = "<< /Type /Font /Subtype /Type1 /BaseFont /%s /Encoding /WinAnsiEncoding >>";
        List<String> objects = List.of(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R /F2 5 0 R >> >> /Contents 6 0 R >>",
            font.formatted("Helvetica"),
            font.formatted("Helvetica-Bold"),
            "<< /Length " + text.length() + " >>\nstream\n" + text + "endstream");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n".getBytes(ISO_8859_1));
        List<Integer> offsets = new ArrayList<>();
        for (int n = 0; n < objects.size(); n++) {
            offsets.add(out.size());
            out.writeBytes(((n + 1) + " 0 obj\n" + objects.get(n) + "\nendobj\n").getBytes(ISO_8859_1));
        }
        int xref = out.size();
        StringBuilder tail = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) tail.append(String.format("%010d 00000 n \n", offset));
        tail.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        out.writeBytes(tail.toString().getBytes(ISO_8859_1));
        return out.toByteArray();
    }

    /** Latin-1 text for WinAnsiEncoding: other characters become '?', and \ ( ) are escaped. */
    private static String escape(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '\\' || c == '(' || c == ')') b.append('\\').append(c);
            else b.append(c < 0x20 || (c >= 0x7f && c < 0xa0) || c > 0xff ? '?' : c);
        }
        return b.toString();
    }
}

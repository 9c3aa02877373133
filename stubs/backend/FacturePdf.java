/*
 * Stand-in for the app's back-end API server, which can't be had here: the invoice files that
 * payment/getbillticket/<file> serves. Each is a minimal, valid one-page PDF 1.4 (catalog, pages,
 * page, content stream, Helvetica font, xref table with the real byte offsets) holding one line
 * of text.
 */
package backend;

import java.nio.charset.StandardCharsets;

final class FacturePdf {

    private FacturePdf() {
    }

    /** A one-page PDF showing the line (ASCII text). */
    static byte[] creer(String ligne) {
        String texte = ligne.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
        String flux = "BT /F1 14 Tf 72 770 Td (" + texte + ") Tj ET";
        String[] objets = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>",
                "<< /Length " + flux.length() + " >>\nstream\n" + flux + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] positions = new int[objets.length];
        for (int i = 0; i < objets.length; i++) {
            positions[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objets[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objets.length + 1).append("\n0000000000 65535 f \n");
        for (int position : positions) {
            pdf.append(String.format("%010d 00000 n \n", position));
        }
        pdf.append("trailer\n<< /Size ").append(objets.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}

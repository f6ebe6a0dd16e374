/*
 * Adds a verification clause to an existing PDF, signs the result and writes it to a file, keeping
 * every intermediate result in memory in the field pdf. The constructor opens the input. addClause
 * builds the clause text, stamps it at the bottom of the last page (or of a new page) and records
 * the page and the rectangle beside the text. sign reopens those bytes and adds a detached CMS
 * signature there. The calls must run in the order addClause, sign, save: sign reads pages, date
 * and signatureRect, and pdf stays null until addClause has run.
 */
package sollerex;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.CertificateInfo;
import com.itextpdf.text.pdf.security.DigestAlgorithms;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PrivateKeySignature;
import com.itextpdf.text.pdf.security.TSAClient;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;

/**
 * Ověřovací doložka konverze: vloží text doložky do PDF, podepíše jej
 * kvalifikovaným certifikátem ověřující osoby s časovým razítkem a uloží.
 */
public class Dolozka {
    /**
     * Page margin in PDF user units (1/72 inch), so 36 is half an inch. It is used on the left,
     * right and bottom of the clause box.
     */
    private static final float MARGIN = 36;

    /**
     * Opened in the constructor and consumed by the stamper in addClause. sign later opens a new
     * reader on the in-memory bytes.
     */
    private final PdfReader reader;
    private final PrivateKey key;
    /**
     * Element 0 must be the signer's X509 certificate: getCert casts it, and the subject getters
     * read from it. The whole chain goes into the signature.
     */
    private final Certificate[] chain;
    /**
     * Used only by sign, for the signature's location and its visible text. The clause text uses
     * the location argument of addClause.
     */
    private final String location;
    /* přírůstkové uložení, původní podpisy vstupu zůstanou platné */
    private final boolean append;

    /**
     * Current output bytes, null until addClause runs. addClause fills it with the stamped PDF and
     * sign replaces it with the signed PDF.
     */
    private byte[] pdf;
    private String legalNotice;
    private String date;
    /**
     * Number of the page that carries the clause, which is also the sheet count printed in the
     * clause text.
     */
    private int pages;
    /**
     * Area to the right of the clause text, reserved for the visible signature.
     */
    private Rectangle signatureRect;

    /**
     * The input file is read at construction, so an unreadable path fails here with IOException
     * rather than later.
     */
    public Dolozka(String inputPDF, KeyStore ks, PrivateKey key,
                   Certificate[] chain, String location, boolean append)
    throws IOException {
        this.reader = new PdfReader(inputPDF);
        this.key = key;
        this.chain = chain;
        this.location = location;
        this.append = append;
    }

    private X509Certificate getCert() {
        return (X509Certificate) chain[0];
    }

    /**
     * Reads the e-mail attribute E from the signer's subject as parsed by iText's CertificateInfo.
     */
    public String getEmail() {
        return CertificateInfo.getSubjectFields(getCert()).getField("E");
    }

    public String getLegalizer() {
        return CertificateInfo.getSubjectFields(getCert()).getField("CN");
    }

    public String getLegalizerSerial() {
        // BigInteger.toString gives the serial number in decimal.
        return getCert().getSerialNumber().toString();
    }

    public String getLegalizerIssuer() {
        // The issuer DN is re-parsed with Bouncy Castle's X500Name, so the string follows Bouncy
        // Castle's formatting rather than that of X500Principal.toString.
        return X500Name.getInstance(
            getCert().getIssuerX500Principal().getEncoded()).toString();
    }

    /**
     * Autoboxed from the int field, so it is 0, not null, before addClause.
     */
    public Integer getPages() {
        return pages;
    }

    public String getLegalNotice() {
        return legalNotice;
    }

    public String getDate() {
        return date;
    }

    /**
     * Uses Helvetica with the CP1250 (Central European) encoding so the Czech letters of the
     * clause can be shown. NOT_EMBEDDED leaves the font to the viewer. A new Font is built on each
     * call.
     */
    private static Font font(float size) throws Exception {
        return new Font(BaseFont.createFont(BaseFont.HELVETICA,
            BaseFont.CP1250, BaseFont.NOT_EMBEDDED), size);
    }

    /**
     * Složí text doložky a vloží jej na konec poslední stránky, nebo se
     * separateClause na novou poslední stránku.
     */
    public void addClause(LegalVerifier.Detail elDetail, String guid,
                          String legalizer, String office, String extra,
                          String location, boolean demo,
                          boolean separateClause)
    throws Exception {
        // The clause page is the last page: the current count, or one more when a separate page is
        // added. For example, a 2-page input gives 2, or 3 with separateClause.
        pages = reader.getNumberOfPages() + (separateClause ? 1 : 0);
        // The date is kept in a field so the visible signature in sign prints the same date as the
        // clause.
        date = new SimpleDateFormat("dd.MM.yyyy").format(new Date());

        StringBuilder text = new StringBuilder();
        if (demo) {
            text.append("DEMO: TATO DOLOŽKA NENÍ PLATNÁ\n");
        }
        // A null detail selects the wording for conversion into an electronic document. A non-null
        // detail selects conversion to paper form, and its text is appended after the statement
        // below.
        if (elDetail == null) {
            text.append("Ověřovací doložka konverze do dokumentu obsaženého"
                + " v datové zprávě\n");
        }
        else {
            text.append("Ověřovací doložka konverze z dokumentu obsaženého"
                + " v datové zprávě do listinné podoby\n");
        }
        text.append("Pořadové číslo ověřovací doložky: " + guid + "\n");
        text.append("Ověřuji pod pořadovým číslem ověřovací doložky, že tento"
            + " dokument, který se skládá z " + pages + " listů, se doslovně"
            + " shoduje s obsahem vstupu.\n");
        if (elDetail != null) {
            text.append(elDetail.toString());
        }
        text.append("Vystavil: " + office + "\n");
        text.append("Ověřující osoba: " + legalizer + "\n");
        // This line has no trailing newline, so extra starts on a line of its own.
        text.append(location + " dne " + date);
        if (extra != null) {
            text.append("\n" + extra);
        }
        legalNotice = text.toString();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stamper writes into the memory buffer. '\0' keeps the input's PDF version, and with
        // append the clause is written as an incremental update.
        PdfStamper stamper = new PdfStamper(reader, out, '\0', append);
        if (separateClause) {
            // Inserts a page at position pages, just after the old last page, with that page's
            // size. After the insert the reader sees the new page, so getPageSize(pages) below
            // reads it.
            stamper.insertPage(pages, reader.getPageSize(pages - 1));
        }
        Rectangle page = reader.getPageSize(pages);
        float right = page.getRight() - MARGIN;
        // The text column spans 65% of the distance from the left edge to the right margin. For
        // example, on a page 595 wide: right = 559 and split = 363.35, so the signature gets
        // roughly the right third.
        float split = page.getLeft() + (right - page.getLeft()) * 0.65f;

        // nejdřív změřit výšku textu, pak jej vysázet u spodního okraje
        Phrase phrase = new Phrase(legalNotice, font(8));
        // A ColumnText without a canvas is only laid out. go(true) simulates the layout from the
        // page top down to 0 and leaves the Y line where the text ended.
        ColumnText column = new ColumnText(null);
        column.setSimpleColumn(phrase, MARGIN, 0, split, page.getHeight(),
            10, Element.ALIGN_LEFT);
        column.go(true);
        // Height used = page height minus the final Y line, and the box top is that height above
        // the margin plus 2. For example, a height of 842 and a Y line of 782 give 36 + 60 + 2 =
        // 98.
        float top = MARGIN + page.getHeight() - column.getYLine() + 2;

        // Over-content is drawn above the page, so the white box hides whatever lies under the
        // clause. The box reaches 4 units past the text on the left, bottom and top.
        PdfContentByte canvas = stamper.getOverContent(pages);
        Rectangle box = new Rectangle(MARGIN - 4, MARGIN - 4, right, top + 4);
        box.setBackgroundColor(BaseColor.WHITE);
        box.setBorder(Rectangle.BOX);
        box.setBorderWidth(0.5f);
        canvas.rectangle(box);
        column = new ColumnText(canvas);
        // This uses the same phrase, width and leading as the measuring pass, so the lines wrap as
        // measured and end inside the box.
        column.setSimpleColumn(phrase, MARGIN, MARGIN, split, top,
            10, Element.ALIGN_LEFT);
        column.go();
        // Closing the stamper writes the complete PDF into out, so the bytes must be read only
        // after this call.
        stamper.close();

        pdf = out.toByteArray();
        // The signature box starts 8 units right of the text column and ends 4 inside the right
        // margin. It shares the clause box's bottom and top.
        signatureRect = new Rectangle(split + 8, MARGIN, right - 4, top);
    }

    /**
     * Podepíše PDF s doložkou (SHA-256, CMS) s časovým razítkem z tsaClient;
     * visible umístí viditelný podpis vedle doložky.
     */
    public void sign(TSAClient tsaClient, boolean visible) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // createSignature with append adds the signature as a new revision on top of the stamped
        // bytes. Earlier signatures in the input stay intact.
        PdfStamper stamper = PdfStamper.createSignature(new PdfReader(pdf),
            out, '\0', null, append);
        PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
        appearance.setReason("Autorizovaná konverze dokumentu");
        appearance.setLocation(location);
        if (visible) {
            appearance.setLayer2Font(font(7));
            appearance.setLayer2Text("Elektronicky podepsal: " + getLegalizer()
                + "\n" + location + " dne " + date);
            // Field name null lets iText name the field. Without visible, no rectangle is set and
            // the signature has no appearance on the page.
            appearance.setVisibleSignature(signatureRect, pages, null);
        }
        // SHA-256 detached CMS with no CRL or OCSP data. An estimated size of 0 lets iText choose
        // the reserved space, and a null tsaClient yields a signature without a time stamp.
        MakeSignature.signDetached(appearance, new BouncyCastleDigest(),
            new PrivateKeySignature(key, DigestAlgorithms.SHA256, null),
            chain, null, null, tsaClient, 0, MakeSignature.CryptoStandard.CMS);
        pdf = out.toByteArray();
    }

    public void save(String outputPDF) throws IOException {
        try (FileOutputStream out = new FileOutputStream(outputPDF)) {
            out.write(pdf);
        }
    }
}

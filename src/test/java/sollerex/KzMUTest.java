/*
 * Runs the command line through StandIn, which starts the server process and checks exit codes,
 * and then inspects the printed output and the PDFs produced. The tests cover login, LE conversion
 * with signature and time stamp, the separate clause page, EL conversion of an already converted
 * file, and the demo user. Several tests share the single LE result from StandIn.le.
 */
package sollerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sollerex.StandIn.BASE;
import static sollerex.StandIn.LE_PDF;
import static sollerex.StandIn.SKEN;
import static sollerex.StandIn.convert;
import static sollerex.StandIn.main;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;

public class KzMUTest {
    @BeforeClass
    public static void provider() {
        // ověření podpisu iTextem potřebuje BC, jako v LegalVerifier
        Security.addProvider(new BouncyCastleProvider());
    }

    private static String lastPage(PdfReader reader) throws Exception {
        // The clause is always on the last page, so each test reads only that page's text.
        return PdfTextExtractor.getTextFromPage(reader, reader.getNumberOfPages());
    }

    private static boolean visibleSignature(AcroFields fields) {
        // Looks only at the first signature. An invisible signature's widget has a zero-size
        // rectangle, so a width above 0 means a visible one.
        String name = fields.getSignatureNames().get(0);
        return fields.getFieldPositions(name).get(0).position.getWidth() > 0;
    }

    @Test
    public void signInAnswersWithReferentOrRegistryError() throws Exception {
        String output = main(0, "login", "referent", "heslo", "vca.p12", "heslo", "LE");
        assertTrue(output.contains("Přihlášení referenta referent se podařilo."));
        // The printed output is the assertion message, so a failure shows what was printed in
        // place of the password element.
        assertTrue(output, !output.contains("heslo</password>"));
        // A wrong password must give exit code 1 and the registry message followed by its code
        // 403.
        assertTrue(main(1, "login", "referent", "spatne", "vca.p12", "heslo", "EL")
            .contains("Chyba: Neplatné uživatelské jméno nebo heslo 403"));
        assertTrue(main(1, "login", "referent").contains("Použití:"));
    }

    @Test
    public void leConversionIsSignedStampedRegisteredAndSaved() throws Exception {
        String output = StandIn.le();
        assertTrue(output, output.contains("konverze=LE"));
        assertTrue(output.contains("email=jan.novak@priklad.example"));
        assertTrue(output.contains("nazev_subjektu=Městský úřad Příklad"));

        PdfReader reader = new PdfReader(LE_PDF);
        AcroFields fields = reader.getAcroFields();
        assertEquals(1, fields.getSignatureNames().size());
        String name = fields.getSignatureNames().get(0);
        // The single signature must cover the whole file, so nothing was appended after signing.
        assertTrue(fields.signatureCoversWholeDocument(name));
        assertTrue(fields.verifySignature(name).verify());
        assertTrue(fields.verifySignature(name).getTimeStampToken() != null);
        assertTrue(visibleSignature(fields));
        // The clause is placed on the existing last page here, so the page count equals that of
        // the scan.
        assertEquals(2, reader.getNumberOfPages());
        String clause = lastPage(reader);
        assertTrue(clause, clause.contains(
            "Ověřovací doložka konverze do dokumentu obsaženého v datové zprávě"));
        assertTrue(clause.matches("(?s).*Pořadové číslo ověřovací doložky: "
            + "\\p{XDigit}{8}-(\\p{XDigit}{4}-){3}\\p{XDigit}{12}.*"));
        assertTrue(clause.contains("V Praze dne"));
    }

    @Test
    public void separateClauseAddsPageAlsoForOfficesNamedInKzMU() throws Exception {
        String asked = BASE + "/target/separate.pdf";
        convert("LE", "referent", "heslo", "qca.p12", SKEN, asked, "separate");
        PdfReader reader = new PdfReader(asked);
        assertEquals(3, reader.getNumberOfPages());
        assertTrue(lastPage(reader).contains("Pořadové číslo ověřovací doložky"));

        // ApiKzmuTst: samostatná stránka bez žádosti a podpis bez vzhledu
        String office = BASE + "/target/podatelna.pdf";
        // No "separate" argument is given, yet a third page and an invisible signature are
        // expected for this user.
        convert("LE", "podatelna", "heslo", "qca.p12", SKEN, office);
        reader = new PdfReader(office);
        assertEquals(3, reader.getNumberOfPages());
        assertTrue(!visibleSignature(reader.getAcroFields()));
    }

    @Test
    public void elConversionVerifiesInputAndIsConfirmedAfterIssue() throws Exception {
        StandIn.le();
        String el = BASE + "/target/el.pdf";
        assertTrue(convert("EL", "referent", "heslo", "qca.p12", LE_PDF, el)
            .contains("konverze=EL"));
        PdfReader reader = new PdfReader(el);
        // The EL output keeps the input's signature and adds its own, which works because Dolozka
        // saves incrementally.
        assertEquals(2, reader.getAcroFields().getSignatureNames().size());
        String clause = lastPage(reader);
        assertTrue(clause, clause.contains("do listinné podoby"));
        assertTrue(clause.contains("Dokument na vstupu je podepsán"));

        // An unsigned scan as EL input must be refused before conversion, with exit code 1.
        assertTrue(main(1, "convert", "EL", "referent", "heslo", "vca.p12", "heslo",
            "qca.p12", "heslo", SKEN, el).contains("Chyba: Dokument není platně podepsán."));
    }

    @Test
    public void demoReferentGoesToDemoHostWithDemoPlaceAndMark() throws Exception {
        String demo = BASE + "/target/demo.pdf";
        convert("LE", "demoreferent", "demo", "qca.p12", SKEN, demo);
        String clause = lastPage(new PdfReader(demo));
        assertTrue(clause, clause.contains("DEMO: TATO DOLOŽKA NENÍ PLATNÁ"));
        assertTrue(clause.contains("V Brně dne"));
    }

    @Test
    public void mainPrintsHello() throws Exception {
        assertEquals("Hello", StandIn.output(() -> KzMU.main(new String[0])).trim());
    }
}

/*
 * Checks LegalVerifier on PDFs produced by the conversion and on PDFs signed here with
 * certificates built by Bouncy Castle. Valid files must give details such as the signer CN, the
 * CRL date and the time stamp. Unsigned, altered, revoked or foreign-signed files must throw with
 * a given message prefix. The list and verify commands are checked through StandIn.main.
 */
package sollerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static sollerex.StandIn.BASE;
import static sollerex.StandIn.LE_PDF;
import static sollerex.StandIn.SKEN;
import static sollerex.StandIn.main;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

public class LegalVerifierTest {
    private static void refused(String pdf, String message) throws Exception {
        try {
            // fail throws AssertionError, an Error, so it passes through the catch block below,
            // and only a rejection by verify is checked for its message.
            new LegalVerifier().verify(pdf);
            fail(pdf + " neměl projít");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(message));
        }
    }

    /* certifikát bez rozšíření, vydaný klíčem issuerKey */
    private static X509Certificate certificate(X500Name issuer, PrivateKey issuerKey,
            String subject, BigInteger serial, PublicKey key) throws Exception {
        // Validity runs from one day before to one day after now (86400000 ms each way), so the
        // certificate is valid while the tests run.
        long now = System.currentTimeMillis();
        return new JcaX509CertificateConverter().getCertificate(
            new JcaX509v3CertificateBuilder(issuer, serial,
                new Date(now - 86400000L), new Date(now + 86400000L),
                new X500Name(subject), key).build(
                new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
    }

    /* sken s doložkou, podepsaný bez časového razítka */
    private static String signed(String file, PrivateKey key, Certificate... chain)
    throws Exception {
        // The KeyStore argument is not read by Dolozka. The clause is stamped without a separate
        // page, and sign gets no TSA client and an invisible appearance, so the file has no time
        // stamp.
        Dolozka dolozka = new Dolozka(SKEN, null, key, chain, "V Praze", true);
        dolozka.addClause(null, "1", "Cizí podpis", "Cizí úřad", null, "V Praze",
            false, false);
        dolozka.sign(null, false);
        String pdf = BASE + "/target/" + file;
        dolozka.save(pdf);
        return pdf;
    }

    @Test
    public void verifiesConvertedPdfAgainstAuthorityAndCrl() throws Exception {
        StandIn.le();
        LegalVerifier.Detail detail = new LegalVerifier().verify(LE_PDF);
        assertNotNull(detail.getCRLDate());
        assertEquals("Ing. Jan Novák", detail.getSubjectCN());
        assertTrue(detail.hasStamp());
        assertNull(detail.getWarning()); // razítko odpovídá podpisu
        assertTrue(detail.toString().contains("byla ověřena dne "
            + new SimpleDateFormat("dd.MM.yyyy").format(new Date())));
        String output = main(0, "verify", LE_PDF);
        assertTrue(output.contains("není v seznamu zneplatněných certifikátů"));
        assertTrue(output.contains("Varování: "));
    }

    @Test
    public void refusesRevokedCertificate() throws Exception {
        String revoked = BASE + "/target/revokovany.pdf";
        // The certificate in qca_revokovany.p12 is on the CRL served with the server, so
        // verification must fail with the revocation message.
        StandIn.convert("LE", "referent", "heslo", "qca_revokovany.p12", SKEN, revoked);
        refused(revoked, "Závažná chyba: Certifikát byl dne");
    }

    @Test
    public void reportsSignerOfChainWithLongSerialAndNoCrlPoint() throws Exception {
        StandIn.le();
        KeyStore ca = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("ca.p12")) {
            ca.load(in, "heslo".toCharArray());
        }
        X509Certificate caCert = (X509Certificate) ca.getCertificate("klic");
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // kratší certifikát podepisujícího stojí v podpisu před autoritou
        X509Certificate cert = certificate(
            X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded()),
            (PrivateKey) ca.getKey("klic", "heslo".toCharArray()), "CN=Krátký",
            new BigInteger("0102030405060708090A", 16), pair.getPublic());
        String pdf = signed("retez.pdf", pair.getPrivate(), cert, caCert);
        LegalVerifier.Detail detail = new LegalVerifier().verify(pdf);
        assertEquals("Krátký", detail.getSubjectCN());
        assertTrue(detail.toString(), detail.toString().contains(
            "číslo certifikátu 01 02 03 04 05 06 07 08 09 0A,"));
        assertTrue(main(0, "list", pdf).contains("\tKrátký\t"));
    }

    @Test
    public void refusesUnsignedModifiedAndUntrustedPdf() throws Exception {
        StandIn.le();
        refused(SKEN, "Dokument není platně podepsán.");

        byte[] bytes = Files.readAllBytes(Path.of(LE_PDF));
        bytes[10] ^= 1; // binární komentář v hlavičce, uvnitř podepsaného rozsahu
        String modified = BASE + "/target/zmeneny.pdf";
        Files.write(Path.of(modified), bytes);
        refused(modified, "Dokument byl modifikován.");

        // podpis certifikátem, který žádná uznávaná autorita nevydala
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X509Certificate cert = certificate(new X500Name("CN=Cizí podpis"),
            pair.getPrivate(), "CN=Cizí podpis", BigInteger.ONE, pair.getPublic());
        refused(signed("cizi.pdf", pair.getPrivate(), cert),
            "Certifikát není podepsán uznávanou certifikační autoritou.");
    }

    @Test
    public void listPrintsOneRowPerPdf() throws Exception {
        StandIn.le();
        String output = main(0, "list", LE_PDF, SKEN);
        // Each row is tab-separated, and the third column holds the signature count: 1 for the
        // converted file and 0 for the scan.
        assertTrue(output, output.contains(LE_PDF + "\t\t1\t"));
        assertTrue(output.contains("\tIng. Jan Novák\tMěstský úřad Příklad"));
        assertTrue(output.contains(SKEN + "\t\t0\t"));
    }

    @Test
    public void testPdfChecksIntegrityOfNamedSignature() throws Exception {
        StandIn.le();
        AcroFields fields = new PdfReader(LE_PDF).getAcroFields();
        String name = fields.getSignatureNames().get(0);
        // testPdf prints its result, so the check runs on captured standard output.
        assertTrue(StandIn.output(() -> new LegalVerifier().testPdf(fields, name, null))
            .contains("Integrity check OK? true"));
    }
}

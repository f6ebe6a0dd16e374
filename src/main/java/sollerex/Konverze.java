/*
 * Provides the exception type for errors of the KzMU API and builds the summary map that a caller
 * receives after a conversion, keyed by fixed Czech field names.
 */
package sollerex;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.HashMap;

public class Konverze {
    /* chyba vrácená API serveru KzMU */
    public static class APIException extends Exception {
    }

    /* údaje o provedené autorizované konverzi pro volajícího */
    public static HashMap<String, String> authInfo(
        Certificate qcaCert, Certificate vcaCert, boolean LE,
        String inputPDF, String office, String sequence, String email
    ) {
        HashMap<String, String> info = new HashMap<String, String>();
        // Both certificates must be X509: each is cast to give its subject DN as a string. The
        // boolean is stored as "LE" or "EL".
        info.put("certifikat_podpisu",
            ((X509Certificate) qcaCert).getSubjectX500Principal().toString());
        info.put("certifikat_pristupu",
            ((X509Certificate) vcaCert).getSubjectX500Principal().toString());
        info.put("konverze", LE ? "LE" : "EL");
        info.put("vstup", inputPDF);
        info.put("nazev_subjektu", office);
        info.put("cislo_dotazu", sequence);
        info.put("email", email);
        return info;
    }

    private Konverze() {}
}

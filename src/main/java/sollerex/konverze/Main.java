/*
 * Command-line entry point. run picks one of four actions (verify, list, login, convert) by the
 * first argument and checks that the argument count fits that action. Anything else prints the
 * usage. run returns 0 on success and 1 on bad usage or any exception, whose message is printed
 * after "Chyba: ". main passes that code to System.exit. Keeping run separate lets callers run a
 * command without ending the JVM.
 */
package sollerex.konverze;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.HashMap;

import sollerex.KzMU;
import sollerex.LegalVerifier;

/**
 * Příkazová řádka autorizované konverze: ověření a výpis podpisů,
 * přihlášení referenta a konverze LE/EL.
 */
public class Main {
    private static final String USAGE = "Použití:\n"
        + "  verify SOUBOR.pdf\n"
        + "  list SOUBOR.pdf...\n"
        + "  login UZIVATEL HESLO VCA.pfx HESLO_VCA LE|EL\n"
        + "  convert LE|EL UZIVATEL HESLO VCA.pfx HESLO_VCA"
        + " QCA.pfx HESLO_QCA VSTUP.pdf VYSTUP.pdf [separate]";

    public static void main(String[] args) {
        System.exit(run(args));
    }

    /* provede příkaz, vrací návratový kód programu */
    public static int run(String... args) {
        // With no arguments the command is the empty string, which matches nothing and falls
        // through to the usage text.
        String command = args.length > 0 ? args[0] : "";
        try {
            // A known command with the wrong argument count also reaches the usage branch. For
            // example, "login referent" has 3 arguments, not 6, and returns 1.
            if (command.equals("verify") && args.length == 2) {
                LegalVerifier.Detail detail = new LegalVerifier().verify(args[1]);
                String warnings = detail.getWarning();
                System.out.println(detail);
                System.out.println("Varování: "
                    + (warnings == null ? "žádná" : warnings));
            }
            else if (command.equals("list") && args.length > 1) {
                LegalVerifier verifier = new LegalVerifier();
                for (int i = 1; i < args.length; i++) {
                    verifier.list(args[i]);
                }
            }
            else if (command.equals("login") && args.length == 6
                     && args[5].matches("LE|EL")) {
                KeyStore vca = keyStore(args[3], args[4]);
                // Only the first alias of the PKCS#12 file is used, and the key is unlocked with
                // the keystore password.
                String alias = vca.aliases().nextElement();
                KzMU.trySignIn(args[1], args[2],
                    (PrivateKey) vca.getKey(alias, args[4].toCharArray()),
                    vca.getCertificate(alias), args[5].equals("LE"));
                System.out.println("Přihlášení referenta " + args[1]
                    + " se podařilo.");
            }
            else if (command.equals("convert") && args.length >= 10
                     && args.length <= 11 && args[1].matches("LE|EL")
                     && (args.length == 10 || args[10].equals("separate"))) {
                boolean LE = args[1].equals("LE");
                KeyStore vca = keyStore(args[4], args[5]);
                String vcaAlias = vca.aliases().nextElement();
                KeyStore qca = keyStore(args[6], args[7]);
                String qcaAlias = qca.aliases().nextElement();
                // EL: vstup se nejdřív ověří, výsledek jde do doložky
                LegalVerifier.Detail elDetail =
                    LE ? null : new LegalVerifier().verify(args[8]);

                HashMap<String, String> authInfo = KzMU.convert(args[2], args[3],
                    vca, (PrivateKey) vca.getKey(vcaAlias, args[5].toCharArray()),
                    vca.getCertificate(vcaAlias),
                    LE, args.length == 11,
                    qca, (PrivateKey) qca.getKey(qcaAlias, args[7].toCharArray()),
                    qca.getCertificate(qcaAlias), qca.getCertificateChain(qcaAlias),
                    elDetail, args[8], args[9]);
                System.out.println(authInfo);
            }
            else {
                System.out.println(USAGE);
                return 1;
            }
        } catch (Exception e) {
            // A message of null prints as "Chyba: null".
            System.out.println("Chyba: " + e.getMessage());
            return 1;
        }
        return 0;
    }

    private static KeyStore keyStore(String file, String password)
    throws Exception {
        KeyStore ks = KeyStore.getInstance("pkcs12");
        try (FileInputStream in = new FileInputStream(file)) {
            ks.load(in, password.toCharArray());
        }
        return ks;
    }
}

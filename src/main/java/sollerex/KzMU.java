/*
 * Logs an officer in to a remote conversion service with an XML-DSig-signed request and keeps the
 * server's XML reply in one JDOM document that later requests extend, send and replace. The static
 * convert method drives the flow: login, building a clause from reply data, signing with time
 * stamps fetched through the same service, recording the conversion with commit, and saving the
 * PDF. Every request goes through call_api, which posts the current document, replaces it with the
 * parsed response and throws when the response has an errors element. The getters only work once
 * login has filled the document, and commit with LE reads the token that tsa stored earlier on the
 * same instance.
 */
package sollerex;

import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.PdfPKCS7;
import com.itextpdf.text.pdf.security.TSAClient;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.DOMBuilder;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class KzMU {
    /**
     * Holds the request being built or the last server reply; call_api overwrites it on each round
     * trip, so the getters read whatever the latest response contained.
     */
    private Document xml = null;
    /**
     * Set by tsa and read by getTSADate and by the LE branch of commit; it stays null until a time
     * stamp has been fetched.
     */
    private TimeStampToken tsaToken = null;
    /**
     * Set by login from the username alone; it selects the default host, the fixed location and
     * name, and whether a client key store is loaded.
     */
    private boolean demo;

    /**
     * Runs only the login round trip on a throwaway instance, so a rejected login or a connection
     * failure reaches the caller as the thrown exception.
     */
    static public void trySignIn(String refUser, String refPass,
                                 PrivateKey vcaKey, Certificate vcaCert,
                                 boolean LE)
    throws Exception {
        KzMU kzmu = new KzMU();
        kzmu.login(refUser, refPass, vcaKey, vcaCert, LE);
    }

    /**
     * The order below is required: login fills the reply the later getters read, signing fetches
     * the time stamp that commit reads for LE, and commit must succeed before the PDF is saved.
     */
    static public HashMap<String, String> convert(
        String refUser, String refPass,
        KeyStore vca_ks, PrivateKey vca_key, Certificate vca_cert,
        boolean LE, boolean separateClause,
        KeyStore qca_ks, PrivateKey qca_key,
        Certificate qca_cert, Certificate[] qca_chain,
        LegalVerifier.Detail elDetail,
        String inputPDF, String outputPDF
    ) throws Exception, Konverze.APIException {
        KzMU kzmu = new KzMU();
        kzmu.login(refUser, refPass, vca_key, vca_cert, LE);

        // The location comes from the login reply (or the fixed demo value), so this constructor
        // cannot run before login.
        Dolozka dolozka = new Dolozka(inputPDF,
            qca_ks, qca_key, qca_chain, kzmu.getLocation(), true);

        // The sequence is the query_seq attribute of the login response, not the value that was
        // sent.
        HashMap<String, String> authInfo = Konverze.authInfo(qca_cert,
            vca_cert, LE, inputPDF,
            kzmu.getOffice(), kzmu.getSequence(), dolozka.getEmail());

        // separateClause may replace the caller's flag: it forces true for two office
        // abbreviations and passes the argument through otherwise.
        dolozka.addClause(elDetail, kzmu.getGUID(), dolozka.getLegalizer(),
            kzmu.getOffice(), null, kzmu.getLocation(),
            kzmu.isDemo(), kzmu.separateClause(separateClause));

        TSAClient tsaClient = kzmu.getTSAClient();

        // The client routes every token request back through kzmu.tsa, so each time stamp is
        // another round trip that replaces xml and sets tsaToken; signEL is false for the same two
        // offices.
        dolozka.sign(tsaClient, kzmu.signEL());

        // The GUID is passed in the seqNo position, so it is what commit writes as poradove_cislo
        // in both the clause and the evidence records.
        kzmu.commit(dolozka.getPages(), dolozka.getLegalNotice(),
            dolozka.getLegalizerSerial(), dolozka.getLegalizerIssuer(),
            dolozka.getDate(), kzmu.getGUID(), LE);
        System.out.println("Saving to " + outputPDF);
        dolozka.save(outputPDF);

        return authInfo;
    }

    /**
     * Timestamp TSP client.
     */
    class KzMUTSAClient implements TSAClient {
        /**
         * The session whose document and connection settings carry the time-stamp requests.
         */
        private KzMU kzmu = null;

        public KzMUTSAClient(KzMU kzmu) {
            this.kzmu = kzmu;
        }

        /**
         * Return preferred digest algorithm for time stamp token.
         */
        public MessageDigest getMessageDigest()
        throws GeneralSecurityException {
            System.out.println("KzMUTSAClient.getMessageDigest() called");
            // A fresh SHA-256 digest on each call; getTimeStampToken uses only its algorithm name,
            // to pick the hash OID.
            return new BouncyCastleDigest().
                getMessageDigest("SHA-256");
        }

        /**
         * Maps "SHA-256" to the NIST OID; any other name is handed to ASN1ObjectIdentifier as a
         * dotted OID string, which rejects text that is not in that form.
         */
        private ASN1ObjectIdentifier getHashObjectIdentifier(
            String algorithm) {
            if (algorithm.equals("SHA-256"))
                return NISTObjectIdentifiers.id_sha256;
            return new ASN1ObjectIdentifier(algorithm);
        }

        /**
         * Call kzmu tsa
         */
        public byte[] getTimeStampToken(byte[] imprint)
        throws Exception {
            boolean fake = false;
            if (fake) {
                TimeStampToken tsToken = kzmu.tsa(
                    "27fedc9b87c422443bc8c29f6ef47a86" +
                    "e381e4171ba29f99fb0459ed303df7170");
                return tsToken.getEncoded();
            }

            MessageDigest digest = getMessageDigest();
            digest.reset();
            // The imprint is already the SHA-256 hash of the signed data, so it is used as is
            // rather than digested again.
            byte[] hash = imprint; // iText už předává otisk SHA-256

            SecureRandom random = new SecureRandom();
            int nonce = random.nextInt();

            TimeStampRequestGenerator tsaGenerator =
                    new TimeStampRequestGenerator();
            tsaGenerator.setCertReq(true);
            ASN1ObjectIdentifier oid =
                    getHashObjectIdentifier(digest.getAlgorithm());
            tsaGenerator.generate(
                    oid, hash, BigInteger.valueOf(nonce));

            // The raw hash travels as Base64 text in the tsa element; a 32-byte SHA-256 imprint
            // becomes 44 characters (11 four-character groups, the last padded with one "=").
            String hashB64 = new String(
                    Base64.getEncoder().encode(hash));
            TimeStampToken token = kzmu.tsa(hashB64);

            if (token == null)
                throw new IOException("Response does not "
                    + "have a time stamp token");

            // Returns the DER-encoded token that iText embeds in the signature.
            return token.getEncoded();
        }

        /**
         * TSAClient interface method implementation. 
         */
        public byte[] getTimeStampToken(PdfPKCS7 caller, byte[] imprint)
        throws Exception {
            // The PdfPKCS7 caller is ignored; only the imprint matters.
            return getTimeStampToken(imprint);
        }

        public int getTokenSizeEstimate() {
            // iText reserves space in the signature placeholder from this estimate, so a token
            // larger than 4096 bytes would not fit.
            return 4096;
        }
    }

    public TSAClient getTSAClient() {
        // A new client on each call, bound to this instance so its requests share the session
        // document.
        return new KzMUTSAClient(this);
    }

    public String getGUID() {
        // Reads dolozka/guid from the current reply; a reply without the dolozka element throws
        // NullPointerException.
        return xml.getRootElement().getChild("dolozka").getChildText("guid");
    };

    public String getSequence() {
        // getAttribute returns null when query_seq is missing, so this throws instead of returning
        // null.
        return xml.getRootElement().getAttribute("query_seq").getValue();
    }

    public String getLocation() {
        // Demo sessions always get a fixed place name; otherwise referent/misto from the reply is
        // used, which may be null.
        return isDemo() ? "V Brně" :
            xml.getRootElement().getChild("referent").getChildText("misto");
    };

    /**
     * The referent element and both title fields are read before the demo check, so a reply
     * without referent throws even in demo mode.
     */
    public String getReferent() {
        Element referent = xml.getRootElement().getChild("referent");
        String titpred = referent.getChildText("titpredjm");
        String titza = referent.getChildText("titzajm");

        // Titles are optional: with titpredjm "Ing.", jmeno "X", prijmeni "Y" and no titzajm the
        // result is "Ing. X Y"; a missing first name or surname appears as the text "null".
        return isDemo() ? "Alice Pomocná" :
            (titpred == null ? "" : titpred + " ") +
                referent.getChildText("jmeno") + " " +
                referent.getChildText("prijmeni") +
                (titza == null ? "" : " " + titza);
    };

    public boolean isDemo() {
        return this.demo;
    }

    public String getOfficeShort() {
        Element referent = xml.getRootElement().getChild("referent");
        // May return null, and signEL and separateClause call equals on this value, so a missing
        // zkratka_uradu makes them throw NullPointerException.
        return referent.getChildText("zkratka_uradu");
    };

    public String getOffice() {
        Element root = xml.getRootElement();
        Element referent = root.getChild("referent");
        return referent.getChildText("urad_nazev");
    };

    /**
    * Vrání true, pokud se má napodepisovat el. doložka
    */
    public boolean signEL() {
        // Exact, case-sensitive comparison; only these two abbreviations turn signing off.
        String zkratka = getOfficeShort();
        if (zkratka.equals("MrslvHrlnd"))
            return false;
        if (zkratka.equals("ApiKzmuTst"))
            return false;
        return true;
    }

    /**
    * Zkusím natvrdo vyřešit kanceláře s problémy
    */
    public boolean separateClause(boolean arg) {
        // Same two abbreviations as signEL; for every other office the caller's choice stands.
        String zkratka = getOfficeShort();
        if (zkratka.equals("MrslvHrlnd"))
            return true;
        if (zkratka.equals("ApiKzmuTst"))
            return true;
        return arg;
    }

    private void call_api()
    throws Exception, Konverze.APIException {
        // A url attribute in the current document wins; because xml is replaced by each reply, a
        // url sent back by the server is used for the next request.
        String url = xml.getRootElement().getAttributeValue("url");
        if (url == null) {
            url = "https://";
            url += (demo ? "cert.edu" : "www") +
                ".czechpoint.cz/czechpoint/downloadTemplate.do";
        }
        System.out.println(url);

        // query_seq is incremented before every request, so "4" in the last reply goes out as "5";
        // a non-numeric value throws NumberFormatException.
        String seqNo = xml.getRootElement().getAttributeValue("query_seq");
        if (seqNo != null)
            xml.getRootElement().setAttribute("query_seq",
                Integer.toString(Integer.parseInt(seqNo) + 1));

        // Trust manager accepting the known server certificates,
        // any other certificate must pass the default validation
        TrustManager[] trustKnownCerts = new TrustManager[] {
            new X509TrustManager() {
                @Override
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    System.out.println("getAcceptedIssuers");
                    return null;
                }
                @Override
                public void checkClientTrusted(
                        X509Certificate[] certs, String authType) {
                    System.out.println("checkClientTrusted");
                }
                @Override
                public void checkServerTrusted(X509Certificate[] certs,
                        String authType) throws CertificateException {
                    System.out.println("checkServerTrusted");
                    byte [] ostrysign = {33, -99, 8, 1, -71, -51, -86, -49, -108, 35, -75, 24, 106, 66, -46, 92, 24, 104, -78, -70, -80, -42, -21, 98, -52, 78, 93, 1, 86, -43, 70, -10, -95, 92, 86, -107, 35, -80, -60, -87, 123, -20, -112, -100, 85, -126, 39, -6, 125, 74, -54, 107, -115, 37, 55, -87, 105, 114, -28, 92, 84, -83, 108, 55, -20, -5, 35, -88, -87, 81, 7, -74, -42, -19, -73, -103, -107, -3, -54, -54, 14, -63, 24, 116, 66, -123, 16, -74, 51, 106, 85, 91, 3, 46, -55, -88, 15, 101, 115, -69, 125, -41, -69, 14, 19, 17, 86, -127, -121, -11, 4, 53, -54, -81, -62, -117, 68, -82, -47, 121, 82, 76, 16, -46, -15, -37, -1, 20, 67, 72, 79, 82, -102, -58, -31, 125, 84, -41, -22, -94, 51, -124, -2, -114, 46, -66, -63, 74, 81, 94, -36, -11, -11, 18, 5, 30, -52, -49, 124, -35, 7, -62, -43, 5, 23, 127, 84, -57, 0, -3, -120, 27, 25, -38, -1, 89, -33, 121, -39, 69, -69, 117, 84, -72, -62, -112, -74, 25, -13, -95, -73, -91, 56, 60, -51, -124, -17, -38, -55, 109, 35, -121, 0, 0, 105, -4, 119, 25, -86, 79, -3, 69, -14, -18, 72, 125, 111, 10, 108, -101, 31, -7, 29, 22, 7, -104, 40, 46, 118, -22, -85, 70, -77, -62, 61, -90, 49, 72, -49, 25, -101, -9, -47, -65, -87, -33, -34, 10, 51, 92, -76, 59, -110, 70, -71, 31};
                    // Only certs[0], the server's own certificate, is compared, and only by its
                    // signature bytes.
                    if (Util.byteequals(ostrysign, certs[0].getSignature())) {
                        return;
                    }
                    byte [] edusign = {93, 116, -37, -1, 23, 115, 39, 45, 41, 35, -54, 54, 96, -16, 39, 11, -39, -68, -42, -36, -128, -40, 35, -105, -87, -116, -66, -80, 33, -31, 14, -126, -21, 21, 87, -61, -63, -64, -126, -43, -103, 119, -85, -74, -97, 82, 36, -12, 81, 116, 45, -36, 50, 73, 32, 53, 119, -67, 120, 59, -50, -76, -18, 96, -71, 67, 52, -45, -47, 124, 73, -70, 80, -4, -110, -72, -80, -127, 82, 115, 98, -63, -30, -76, -20, -106, 1, -97, 20, 62, 49, 81, -80, 88, -55, -54, -100, -39, -82, 79, 113, 48, 13, -115, -59, -72, -98, 122, 40, 10, -33, 21, 53, 78, -44, 5, 42, 114, 117, 57, 67, -31, -98, -62, -69, 103, 25, 70, -98, 64, 39, -117, -85, -44, -77, -98, 114, -26, -79, -101, -43, 18, -57, 106, -46, 89, 68, -42, 78, -102, -59, -1, -121, -98, -127, -48, -91, 41, 37, -125, 21, 18, 96, 76, -41, 111, 75, -9, 1, 105, 35, 76, -5, -19, 0, -35, -9, 10, -1, -121, -16, -38, -43, -73, 89, 102, -64, -30, -80, 122, -123, -63, 43, -66, 18, -52, 68, -76, -87, 86, 90, 6, -64, -60, 109, 112, -60, 51, -61, -45, 96, 87, 11, -21, -44, 115, 64, -101, 40, 97, -119, 109, -23, -93, -26, 112, 7, 29, -56, 84, -106, 31, -128, -29, -34, -71, -75, -6, 88, -3, 21, -69, 102, 9, 66, -31, -126, 124, 91, -13, 62, -41, 19, -3, 53, -44};
                    if (Util.byteequals(edusign, certs[0].getSignature())) {
                        return;
                    }
                    // For an unrecognised certificate, prints the leaf signature in the same
                    // brace-delimited byte form as the arrays above before running the default
                    // validation.
                    System.out.println("checkServerTrusted() authType=" + authType);
                    System.out.println("    certs[] " + certs.length);
                    byte [] sign = certs[0].getSignature();
                    System.out.print("cert = { ");
                    for (int i = 0; i < sign.length; i++)
                        System.out.print(sign[i] + ", ");
                    System.out.println(" };");

                    // unknown certificate: validate against the default trust store
                    X509TrustManager defaultTrust = null;
                    try {
                        TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                            TrustManagerFactory.getDefaultAlgorithm());
                        // A null KeyStore makes the factory load the JVM's default trust store.
                        tmf.init((KeyStore) null);
                        for (TrustManager tm : tmf.getTrustManagers())
                            if (tm instanceof X509TrustManager) {
                                defaultTrust = (X509TrustManager) tm;
                                break;
                            }
                    } catch (GeneralSecurityException e) {
                        throw new CertificateException(e);
                    }
                    // With no X509 manager available the connection is refused rather than
                    // accepted.
                    if (defaultTrust == null)
                        throw new CertificateException("No default trust manager");
                    defaultTrust.checkServerTrusted(certs, authType);
                }
            }};

        // The cast assumes an https URL; an http url attribute would throw ClassCastException.
        HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();

        conn.setDoInput(true);
        // Output is enabled because the request document is sent as the POST body.
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setRequestProperty("Content-Type",
            "application/x-www-form-urlencoded");

        KeyManagerFactory keyManagerFactory = null;
        // Only demo sessions present a client certificate, loaded from demo_vca.pfx in the working
        // directory; the same password opens the store and its key.
        if (demo) {
            keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
            KeyStore ks = KeyStore.getInstance("pkcs12");
            String ksPass = "KEYSTORE_PASSWORD";
            ks.load(new FileInputStream("demo_vca.pfx"), ksPass.toCharArray());
            keyManagerFactory.init(ks, ksPass.toCharArray());
        }

        // Install the trust manager
        SSLContext sc = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered; the custom trust manager
        // replaces the default server check for this connection only.
        sc.init((keyManagerFactory != null ?
            keyManagerFactory.getKeyManagers() : null)
            , trustKnownCerts, null);
        conn.setSSLSocketFactory(sc.getSocketFactory());

        try {
            // Echoes the outgoing XML to stdout with password contents masked; the raw document,
            // password included, is what goes to the server.
            System.out.print(new XMLOutputter().outputString(xml).replaceAll(
                "<password>[^<]*</password>", "<password>***</password>"));
            // Opening the output stream is where the host is resolved, so an unknown host is
            // reported here as a Czech message asking the user to check the connection.
            new XMLOutputter().output(xml, conn.getOutputStream());
        } catch(UnknownHostException e) {
            throw new Exception("Nepovedlo se připojit k " +
                e.getMessage() + ", zkontrolujte připojení k internetu.");
        }

        // The whole document is replaced by the response, so anything not sent back by the server
        // is gone for later getters and requests.
        xml = new SAXBuilder().build(conn.getInputStream());
        Element errors = xml.getRootElement().getChild("errors");
        if (errors != null) {
            new XMLOutputter().output(errors, System.out);
            // Only the first error is reported; an errors element with no error child throws
            // NullPointerException instead.
            Element error = errors.getChild("error");
            throw new Exception(error.getChildText("message") +
                " " + error.getChildText("code"));
        }
    }

    /**
     * Builds an enveloping XML signature over a referent element holding the username and
     * password, then wraps it in a root element whose register attribute is "201" for LE and "202"
     * otherwise.
     */
    Document sign_login_xml(String username, String password,
                            PrivateKey key, Certificate cert, boolean LE)
    throws Exception {
        // Create a DOM XMLSignatureFactory that will be used to
        // generate the enveloping signature.
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");

        // Create a Reference to the Object (w/a "#" and the Id of
        // the Object to be signed); use SHA256 as the digest method.
        Reference ref = fac.newReference
            ("#object", fac.newDigestMethod("http://www.w3.org/2001/04/xmlenc#sha256", null));

        // Build the <referent> content to be signed
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // XML signature processing needs a namespace-aware DOM.
        dbf.setNamespaceAware(true);
        org.w3c.dom.Document doc = dbf.newDocumentBuilder().newDocument();

        org.w3c.dom.Element
            userNode = doc.createElement("username");
        userNode.appendChild(doc.createTextNode(username));
        org.w3c.dom.Element
            passNode = doc.createElement("password");
        passNode.appendChild(doc.createTextNode(password));
        org.w3c.dom.Element
            referentElem = doc.createElement("referent");
        referentElem.appendChild(userNode);
        referentElem.appendChild(passNode);

        XMLStructure content = new DOMStructure(referentElem);
        XMLObject obj = fac.newXMLObject(Collections.singletonList(content),
            "object", "text/xml", null);

        // Create the SignedInfo
        SignedInfo si = fac.newSignedInfo
            (fac.newCanonicalizationMethod("http://www.w3.org/2001/10/xml-exc-c14n#",
             (C14NMethodParameterSpec) null),
             fac.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null),
             Collections.singletonList(ref));

        // Create the KeyInfo containing the certificate
        KeyInfoFactory kif = fac.getKeyInfoFactory();
        X509Data xd = kif.newX509Data(Collections.singletonList(cert));
        KeyInfo ki = kif.newKeyInfo(Collections.singletonList(xd));

        // Create the Signature
        XMLSignature signature = fac.newXMLSignature
            (si, ki, Collections.singletonList(obj), null, null);

        // Marshal, generate (and sign) the enveloping signature
        DOMSignContext dsc = new DOMSignContext(key, doc);
        dsc.setDefaultNamespacePrefix("dsig");
        signature.sign(dsc);

        // Cut signature from doc and insert into <root>
        org.w3c.dom.Element
            sign_elem = doc.getDocumentElement();
        doc.removeChild(sign_elem);
        org.w3c.dom.Element
            root_elem = doc.createElement("root");
        root_elem.setAttribute("register", (LE ? "201" : "202"));
        root_elem.appendChild(sign_elem);
        doc.appendChild(root_elem);

        // Transform to JDOM
        DOMBuilder builder = new DOMBuilder();
        // call_api and the getters work on JDOM, so the signed DOM is converted before returning.
        return builder.build(doc);
    }

    /* přihlásí referenta podepsaným požadavkem */
    public void login(String username, String password,
                      PrivateKey vca_key, Certificate vca_cert,
                      boolean LE)
    throws Exception, Konverze.APIException {
        // Demo mode depends only on this exact username and must be set before call_api, which
        // uses it to choose the host and client certificate.
        demo = username.equals("demoreferent");

        xml = sign_login_xml(username, password, vca_key, vca_cert, LE);
        call_api();
    }

    /* same with plain file */
    public void login(String username, String password,
                      FileInputStream vca_file, String vca_password,
                      boolean LE)
    throws Exception, Konverze.APIException {
        KeyStore ks = KeyStore.getInstance("pkcs12");
        ks.load(vca_file, vca_password.toCharArray());

        // Only the first alias is used; an empty store throws NoSuchElementException, and only a
        // missing certificate is checked, not a missing key.
        String alias = ks.aliases().nextElement();
        PrivateKey key = (PrivateKey) ks.getKey(alias, vca_password.toCharArray());
        Certificate cert = ks.getCertificate(alias);
        if (cert == null) {
            throw new Exception("VCA bez certifikatu");
        }
        login(username, password, key, cert, LE);
    }

    public Date getTSADate() {
        // Null until tsa has run on this instance.
        if (tsaToken == null) {
            return null;
        }
        return tsaToken.getTimeStampInfo().getGenTime();
    }

    /* časové razítko ze serveru: text jde v elementu tsa, odpověď v něm
       vrací razítko (RFC 3161) v base64 */
    public TimeStampToken tsa(String sha) throws Exception {
        // The request is the current reply plus a tsa element carrying the hash; the response must
        // return the Base64 token in its own tsa element, and a missing element makes decoding
        // fail.
        Element tsa = new Element("tsa");
        tsa.setText(sha);
        xml.getRootElement().addContent(tsa);
        call_api();
        tsaToken = new TimeStampToken(new CMSSignedData(Base64.getDecoder().
            decode(xml.getRootElement().getChildText("tsa"))));
        return tsaToken;
   }

    private static void add_element(Element el, String name, String value) {
        // A null value produces an empty element, which the evidence record uses for duvod and
        // cislo_dokladu.
        Element child = new Element(name);
        if (value != null) {
            child.setText(value);
        }
        el.addContent(child);
    }

    /* zaeviduje konverzi na serveru, odpověď je v xml */
    public void commit(
        Integer pages, String legalNotice,
        String pfxSerial, String pfxIssuer, // from certificate
        String datum, String seqNo,
        boolean LE
    ) throws Exception {
        // Needs a reply that contains dolozka, referent and priloha_pdf; any of them missing
        // throws NullPointerException.
        Element root = xml.getRootElement();
        Element dolozka = root.getChild("dolozka");
        Element referent = root.getChild("referent");
        add_element(dolozka, "zkratka", referent.getChildText("zkratka_uradu"));
        add_element(dolozka, "nazev_subjektu", referent.getChildText("urad_nazev"));
        add_element(dolozka, "typ_konverze", "z moci úřední");
        add_element(dolozka, "konverze", (LE ? "LE" : "EL"));
        add_element(dolozka, "poradove_cislo", seqNo);
        add_element(dolozka, "overovaci_dolozka",
            "Ověřovací doložka konverze do dokumentu obsaženého v datové zprávě");
        add_element(dolozka, "pocet_listu", pages.toString());
        add_element(dolozka, "jmeno_osoby", referent.getChildText("jmeno"));
        add_element(dolozka, "prijmeni_osoby", referent.getChildText("prijmeni"));
        add_element(dolozka, "misto", referent.getChildText("misto"));
        add_element(dolozka, "datum_vyhotoveni_overovaci_dolozky", datum);
        add_element(dolozka, "overeni", legalNotice);

        // LE uses the serial number, issuer and generation time of the stored token, so tsa must
        // have run first; EL writes a fixed serial and issuer with the current time instead. Both
        // use the pattern day.month.year hour:minute.
        if (LE) {
            SignerId signer_id = tsaToken.getSID();
            add_element(dolozka, "identita_casoveho_razitka_seriove_cislo",
                signer_id.getSerialNumber().toString());
            add_element(dolozka, "identita_casoveho_razitka_vystavitel",
                signer_id.getIssuer().toString());
            TimeStampTokenInfo tstInfo = tsaToken.getTimeStampInfo();
            add_element(dolozka, "identita_casoveho_razitka_datum_cas",
                new SimpleDateFormat("dd.MM.yyyy HH:mm").
                    format(tstInfo.getGenTime()));
        }
        else {
            add_element(dolozka, "identita_casoveho_razitka_seriove_cislo", "1042771");
            add_element(dolozka, "identita_casoveho_razitka_vystavitel", "CN=PostSignum Qualified CA 2,O=Česká pošta, s.p. [IČ 47114983],C=CZ"); 
            add_element(dolozka, "identita_casoveho_razitka_datum_cas",
                new SimpleDateFormat("dd.MM.yyyy HH:mm").
                    format(new Date()));
        }
        add_element(dolozka, "identita_autora_podpisu_seriove_cislo", pfxSerial);
        add_element(dolozka, "identita_autora_podpisu_vystavitel", pfxIssuer);

        Element evidence = new Element("evidence_provedenych_konverzi");
        add_element(evidence, "zkratka", referent.getChildText("zkratka_uradu"));
        add_element(evidence, "nazev_subjektu", referent.getChildText("urad_nazev"));
        add_element(evidence, "typ_konverze", "z moci úřední");
        add_element(evidence, "konverze", (LE ? "LE" : "EL"));
        add_element(evidence, "poradove_cislo", seqNo);
        add_element(evidence, "datum_provedeni_konverze", datum);
        add_element(evidence, "oznaceni_vstupu", "nezadáno");
        add_element(evidence, "datum_sepsani", datum);
        add_element(evidence, "spravni_poplatek", "30");
        add_element(evidence, "osvobozeno", "NE");
        add_element(evidence, "duvod", null);
        add_element(evidence, "cislo_dokladu", null);

        // The tsa element left from the time-stamp reply is removed so the token is not sent back
        // with the record.
        Element tsa = root.getChild("tsa");
        // detach tsa before sending
        if (tsa != null) {
            tsa.detach();
        }
        // The page count is written both here and in pocet_listu of the clause.
        root.getChild("priloha_pdf").getChild("pocet_stran").setText(pages.toString());
        root.addContent(evidence);

        // LE commits in one request; EL sets query_seq to "1", which call_api raises to "2" before
        // sending, then marks stav_rizeni/vydano as "1" and sends again with the sequence taken
        // from that reply plus one.
        if (LE) {
            call_api();
        }
        else {
            xml.getRootElement().setAttribute("query_seq", "1");
            call_api();
            xml.getRootElement().getChild("stav_rizeni").getChild("vydano").setText("1");
            call_api();
        }
        // The last reply must have stav_rizeni/potvrzeno equal to "1"; any other value throws, and
        // a missing element throws NullPointerException.
        if (!xml.getRootElement().getChild("stav_rizeni").getChildText("potvrzeno").equals("1")) {
            throw new Exception("Evidence doložky nebyla potvrzena");
        }
    }

    /**
     * Instances are created only inside this class, by the static entry points.
     */
    private KzMU() {}

    public static void main(String[] args) {
        // Prints a greeting and nothing else; the conversion flow is reached only through the
        // static methods.
        System.out.println("Hello");
    }
}

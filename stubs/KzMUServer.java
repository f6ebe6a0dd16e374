/*
 * NÁHRADA (stand-in): zastupuje registr KzMU (www.czechpoint.cz a demo
 * cert.edu.czechpoint.cz), jeho certifikační autoritu s CRL a autoritu
 * časových razítek, které tu nejsou k mání. Jen pro zkoušky a testy.
 *
 * Z kořene projektu po "mvn package", jako root (port 443):
 *   java -cp "target/lib/*" stubs/KzMUServer.java target/stub
 * Ve složce vytvoří, co v ní chybí (autoritu czech/1000.pem, truststore.jks,
 * PKCS#12 vca.p12, qca.p12, qca_revokovany.p12 s heslem "heslo" a
 * demo_vca.pfx), referenty čte ze stubs/referenti.txt.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Loads or creates PKCS#12 stores in dir through keyStore, ca.p12 first, so caCert is still null
 * and that certificate comes out self-signed, while each store created later is signed by caKey;
 * the CA is also written as PEM and into a JKS truststore. A loopback HTTP server on 8089 serves a
 * fresh CRL revoking the qca_revokovany.p12 certificate, and a loopback HTTPS server on 443 passes
 * requests to handle. Handle picks evidence, stamp or login from the root's children and returns
 * the XML or an errors element with the Refusal code or 500. Login records a clause guid as vydana
 * in clauses, which evidence then advances.
 */
public class KzMUServer {
    static final String PASSWORD = "heslo";
    /* heslo, se kterým KzMU otevírá ./demo_vca.pfx */
    static final String DEMO_PASSWORD = "KEYSTORE_PASSWORD";
    static final String CA = "Autorita KzMU (náhradní)";
    static final String CRL_URL = "http://localhost:8089/ca.crl";
    static final String[] REFERENT = {"titpredjm", "jmeno", "prijmeni",
        "titzajm", "misto", "zkratka_uradu", "urad_nazev"};

    static final SecureRandom random = new SecureRandom();
    static final Map<String, String[]> referents = new HashMap<>();
    /* guid doložky -> vydana | zaevidovana | potvrzena */
    static final Map<String, String> clauses = new HashMap<>();
    static Path dir;
    static PrivateKey caKey;
    static X509Certificate caCert;
    static KeyStore tsa;
    static X509Certificate revoked;

    /* odmítnutí požadavku chybou registru */
    static class Refusal extends Exception {
        final String code;

        Refusal(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static void main(String[] args) throws Exception {
        dir = Path.of(args.length > 0 ? args[0] : "target/stub");
        Files.createDirectories(dir.resolve("czech"));
        for (String line : Files.readAllLines(Path.of("stubs/referenti.txt"))) {
            String[] fields = line.split("\t");
            if (!line.startsWith("#")) {
                referents.put(fields[0], fields);
            }
        }

        KeyStore ca = keyStore("ca.p12", PASSWORD, "CN=" + CA
            + ",O=Náhradní certifikační autorita,C=CZ",
            ext(Extension.basicConstraints, new BasicConstraints(true)),
            ext(Extension.keyUsage,
                new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign)));
        caKey = (PrivateKey) ca.getKey("klic", PASSWORD.toCharArray());
        caCert = (X509Certificate) ca.getCertificate("klic");
        Files.writeString(dir.resolve("czech/1000.pem"),
            "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64,
            new byte[] {'\n'}).encodeToString(caCert.getEncoded())
            + "\n-----END CERTIFICATE-----\n");
        KeyStore trust = KeyStore.getInstance("JKS");
        trust.load(null, null);
        trust.setCertificateEntry("ca", caCert);
        try (OutputStream out = Files.newOutputStream(dir.resolve("truststore.jks"))) {
            trust.store(out, PASSWORD.toCharArray());
        }

        KeyStore tls = keyStore("tls.p12", PASSWORD, "CN=www.czechpoint.cz",
            ext(Extension.subjectAlternativeName, new GeneralNames(new GeneralName[] {
                new GeneralName(GeneralName.dNSName, "www.czechpoint.cz"),
                new GeneralName(GeneralName.dNSName, "cert.edu.czechpoint.cz")})));
        tsa = keyStore("tsa.p12", PASSWORD, "CN=Časová razítka KzMU (náhradní),"
            + "O=Náhradní certifikační autorita,C=CZ", new Extension(
            Extension.extendedKeyUsage, true, new ExtendedKeyUsage(
                KeyPurposeId.id_kp_timeStamping).getEncoded()));
        keyStore("vca.p12", PASSWORD,
            "CN=Jan Novák (přístup do KzMU),O=Městský úřad Příklad,C=CZ");
        keyStore("demo_vca.pfx", DEMO_PASSWORD,
            "CN=Demoreferent (přístup do KzMU),O=Demonstrační úřad,C=CZ");
        Extension crl = ext(Extension.cRLDistributionPoints,
            new CRLDistPoint(new DistributionPoint[] {new DistributionPoint(
                new DistributionPointName(new GeneralNames(new GeneralName(
                    GeneralName.uniformResourceIdentifier, CRL_URL))), null, null)}));
        keyStore("qca.p12", PASSWORD, "CN=Ing. Jan Novák,O=Městský úřad Příklad,"
            + "E=jan.novak@priklad.example,C=CZ", crl);
        revoked = (X509Certificate) keyStore("qca_revokovany.p12", PASSWORD,
            "CN=Petr Zrušený,O=Městský úřad Příklad,"
            + "E=petr.zruseny@priklad.example,C=CZ", crl).getCertificate("klic");

        HttpServer crlServer = HttpServer.create(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), 8089), 0);
        crlServer.createContext("/ca.crl", exchange -> {
            try {
                answer(exchange, crl());
            } catch (Exception e) {
                exchange.sendResponseHeaders(500, -1);
            }
        });
        crlServer.start();

        SSLContext ssl = SSLContext.getInstance("TLS");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(tls, PASSWORD.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(trust);
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsServer server = HttpsServer.create(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters parameters = ssl.getDefaultSSLParameters();
                parameters.setWantClientAuth(true);
                params.setSSLParameters(parameters);
            }
        });
        server.createContext("/czechpoint/downloadTemplate.do", KzMUServer::handle);
        server.start();
        System.out.println("KzMU náhradní server připraven: https://www.czechpoint.cz,"
            + " https://cert.edu.czechpoint.cz, CRL " + CRL_URL + ", složka " + dir);
    }

    static Extension ext(ASN1ObjectIdentifier oid, ASN1Encodable value)
    throws Exception {
        return new Extension(oid, false, value.toASN1Primitive().getEncoded());
    }

    /* načte PKCS#12 ze složky, chybí-li, vydá autoritou nový klíč a certifikát */
    static KeyStore keyStore(String file, String password, String subject,
                             Extension... extensions) throws Exception {
        Path path = dir.resolve(file);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        if (Files.exists(path)) {
            try (InputStream in = Files.newInputStream(path)) {
                ks.load(in, password.toCharArray());
            }
            return ks;
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X500Name name = new X500Name(subject);
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
            caCert == null ? name : X500Name.getInstance(
                caCert.getSubjectX500Principal().getEncoded()),
            BigInteger.valueOf(1000000 + random.nextInt(9000000)),
            new Date(now - 86400000L),
            new Date(now + 3650 * 86400000L), name, pair.getPublic());
        for (Extension extension : extensions) {
            builder.addExtension(extension);
        }
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
            builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(
                caCert == null ? pair.getPrivate() : caKey)));
        ks.load(null, null);
        ks.setKeyEntry("klic", pair.getPrivate(), password.toCharArray(),
            new Certificate[] {cert});
        try (OutputStream out = Files.newOutputStream(path)) {
            ks.store(out, password.toCharArray());
        }
        return ks;
    }

    /* aktuální CRL autority, obsahuje certifikát z qca_revokovany.p12 */
    static byte[] crl() throws Exception {
        long now = System.currentTimeMillis();
        X509v2CRLBuilder builder = new JcaX509v2CRLBuilder(caCert, new Date(now - 60000));
        builder.setNextUpdate(new Date(now + 86400000L));
        builder.addCRLEntry(revoked.getSerialNumber(), revoked.getNotBefore(),
            CRLReason.keyCompromise);
        return builder.build(new JcaContentSignerBuilder("SHA256withRSA")
            .build(caKey)).getEncoded();
    }

    static void answer(HttpExchange exchange, byte[] body) throws java.io.IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /* požadavek KzMU: celé XML, odpovědí je nové XML */
    static void handle(HttpExchange exchange) throws java.io.IOException {
        byte[] request = exchange.getRequestBody().readAllBytes();
        Document doc;
        try {
            doc = new SAXBuilder().build(new ByteArrayInputStream(request));
            Element root = doc.getRootElement();
            if (root.getChild("evidence_provedenych_konverzi") != null) {
                evidence(root);
            }
            else if (root.getChild("tsa") != null) {
                stamp(root);
            }
            else {
                doc = login(request, (HttpsExchange) exchange);
            }
        } catch (Exception e) {
            Element error = new Element("error");
            error.addContent(new Element("message").setText(e.getMessage()));
            error.addContent(new Element("code").setText(
                e instanceof Refusal ? ((Refusal) e).code : "500"));
            doc = new Document(new Element("root").addContent(
                new Element("errors").addContent(error)));
        }
        answer(exchange, new XMLOutputter().outputString(doc)
            .getBytes(StandardCharsets.UTF_8));
    }

    /* přihlášení: podpis XML certifikátem autority, jméno a heslo referenta */
    static Document login(byte[] request, HttpsExchange exchange) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        org.w3c.dom.Document dom = dbf.newDocumentBuilder().parse(
            new ByteArrayInputStream(request));
        org.w3c.dom.Node signature = dom.getElementsByTagNameNS(
            XMLSignature.XMLNS, "Signature").item(0);
        if (signature == null) {
            throw new Refusal("400", "Požadavek není podepsán");
        }
        X509Certificate[] signer = new X509Certificate[1];
        DOMValidateContext context = new DOMValidateContext(new KeySelector() {
            @Override
            public KeySelectorResult select(KeyInfo info, Purpose purpose,
                    AlgorithmMethod method, XMLCryptoContext ctx)
                    throws KeySelectorException {
                for (Object data : info.getContent()) {
                    for (Object item : ((X509Data) data).getContent()) {
                        signer[0] = (X509Certificate) item;
                        return signer[0]::getPublicKey;
                    }
                }
                throw new KeySelectorException("Podpis nenese certifikát");
            }
        }, signature);
        if (!XMLSignatureFactory.getInstance("DOM")
                .unmarshalXMLSignature(context).validate(context)) {
            throw new Refusal("401", "Podpis požadavku nesouhlasí");
        }
        try {
            signer[0].verify(caCert.getPublicKey());
            signer[0].checkValidity();
        } catch (Exception e) {
            throw new Refusal("401", "Certifikát podpisu nevydala autorita registru");
        }

        String user = dom.getElementsByTagName("username").item(0).getTextContent();
        String password = dom.getElementsByTagName("password").item(0).getTextContent();
        String[] referent = referents.get(user);
        if (referent == null || !referent[1].equals(password)) {
            throw new Refusal("403", "Neplatné uživatelské jméno nebo heslo");
        }
        // demoreferent patří na demo server a prokáže se klientským certifikátem
        boolean demo = exchange.getRequestHeaders().getFirst("Host").startsWith("cert.edu.");
        if (demo != user.equals("demoreferent")) {
            throw new Refusal("403", "Referent " + user + " na tento server nepatří");
        }
        if (demo) {
            try {
                exchange.getSSLSession().getPeerCertificates();
            } catch (Exception e) {
                throw new Refusal("403", "Demo server vyžaduje klientský certifikát");
            }
        }

        Element root = new Element("root").setAttribute("query_seq", "1");
        Element referentElem = new Element("referent");
        for (int i = 0; i < REFERENT.length; i++) {
            if (!referent[i + 2].equals("-")) {
                referentElem.addContent(new Element(REFERENT[i]).setText(referent[i + 2]));
            }
        }
        String guid = UUID.randomUUID().toString();
        clauses.put(guid, "vydana");
        root.addContent(referentElem);
        root.addContent(new Element("dolozka").addContent(
            new Element("guid").setText(guid)));
        root.addContent(new Element("priloha_pdf").addContent(
            new Element("pocet_stran").setText("0")));
        root.addContent(new Element("stav_rizeni")
            .addContent(new Element("vydano").setText("0"))
            .addContent(new Element("potvrzeno").setText("0")));
        return new Document(root);
    }

    static String state(Element root) throws Refusal {
        String guid = root.getChild("dolozka").getChildText("guid");
        if (!clauses.containsKey(guid)) {
            throw new Refusal("404", "Doložku " + guid + " registr nevydal");
        }
        return clauses.get(guid);
    }

    /* časové razítko (RFC 3161) na otisk SHA-256 v base64 z elementu tsa */
    static void stamp(Element root) throws Exception {
        state(root);
        Element text = root.getChild("tsa");
        TimeStampRequestGenerator request = new TimeStampRequestGenerator();
        request.setCertReq(true);
        TimeStampTokenGenerator generator = new TimeStampTokenGenerator(
            new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA",
                (PrivateKey) tsa.getKey("klic", PASSWORD.toCharArray()),
                (X509Certificate) tsa.getCertificate("klic")),
            new JcaDigestCalculatorProviderBuilder().build().get(
                new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
            new ASN1ObjectIdentifier("0.4.0.2023.1.1"));
        generator.addCertificates(new JcaCertStore(List.of(tsa.getCertificate("klic"))));
        TimeStampToken token = generator.generate(request.generate(TSPAlgorithms.SHA256,
            Base64.getDecoder().decode(text.getText())),
            new BigInteger(63, random), new Date());
        text.setText(Base64.getEncoder().encodeToString(token.getEncoded()));
    }

    /* evidence konverze: LE se potvrdí hned, EL po zaevidování a vydání */
    static void evidence(Element root) throws Exception {
        String state = state(root);
        Element dolozka = root.getChild("dolozka");
        String guid = dolozka.getChildText("guid");
        boolean LE = root.getChild("evidence_provedenych_konverzi")
            .getChildText("konverze").equals("LE");
        Element status = root.getChild("stav_rizeni");
        boolean issued = status.getChildText("vydano").equals("1");
        if (!issued && state.equals("vydana")) {
            state = LE ? "potvrzena" : "zaevidovana";
        }
        else if (issued && !LE && state.equals("zaevidovana")) {
            state = "potvrzena";
        }
        else {
            throw new Refusal("409", "Doložka " + guid + " je ve stavu " + state);
        }
        clauses.put(guid, state);
        status.getChild("potvrzeno").setText(state.equals("potvrzena") ? "1" : "0");
        System.out.println("Konverze " + (LE ? "LE " : "EL ") + guid + " " + state
            + ": " + dolozka.getChildText("pocet_listu") + " listů, "
            + dolozka.getChildText("jmeno_osoby") + " "
            + dolozka.getChildText("prijmeni_osoby") + ", "
            + dolozka.getChildText("nazev_subjektu"));
    }
}

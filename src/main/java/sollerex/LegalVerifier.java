/*
 * Verifies the electronic signatures of a PDF against a key store of recognised authorities built
 * from bundled PEM resources, and gathers the outcome in a Detail object. verify is the strict
 * path: integrity, validity window, chain trust and CRL revocation failures become exceptions,
 * while expiry and stale-CRL cases become warnings. verifyOne is a lenient variant that turns all
 * its findings into warnings and does no timestamp or CRL work; list uses it to print one
 * tab-separated summary row per PDF. CRLs are downloaded on demand and cached in a static map
 * shared by all instances, keyed by distribution point URL.
 */
package sollerex;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.security.CertificateInfo;
import com.itextpdf.text.pdf.security.CertificateVerification;
import com.itextpdf.text.pdf.security.PdfPKCS7;
import com.itextpdf.text.pdf.security.VerificationException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TimeZone;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TimeStampToken;

import sollerex.konverze.Main;

public class LegalVerifier {
	
	/**
	 * Shared by every instance and thread; all reads and writes happen inside the synchronized
	 * block in notRevokedBefore, so guard any new access the same way.
	 */
	private static Map<String, X509CRL> crlMap = new HashMap<String, X509CRL>();
	
	/**
	 * Holds every certificate found in the bundled PEM resources; it is the trust anchor set for
	 * chain checks and the search space for issuer lookup and CRL signature checks.
	 */
	KeyStore czechKeyStore;
	CertificateFactory certFactory;

	public LegalVerifier() throws Exception {
		// The BouncyCastle provider must be registered before the key store and certificate
		// factory are used.
		Security.addProvider(new BouncyCastleProvider());
		czechKeyStore= loadCzechKeyStore();
		certFactory = CertificateFactory.getInstance("X.509");
	}
	
	/*
	 * Seznam uznávaných autorit
	 */
	private static void importCerts(KeyStore ks, String pemFile)
			throws Exception {
		// The resource is looked up relative to Main's class loader, so the PEM files must be on
		// the same classpath as that class.
		InputStream is = Main.class.getResourceAsStream(pemFile);
		BufferedInputStream bis = new BufferedInputStream(is);

		CertificateFactory cf = CertificateFactory.getInstance("X.509");

		// Reads certificates back to back until the buffered stream reports no more bytes, so one
		// PEM file may hold several certificates.
		while (bis.available() > 0) {
			Certificate cert = cf.generateCertificate(bis);
			ks.setCertificateEntry(pemFile, cert);
		}
	}

	/**
	 * Builds an empty in-memory key store of the default type and fills it from resources named by
	 * four-digit numbers.
	 */
	public static KeyStore loadCzechKeyStore() throws Exception {
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		ks.load(null, null);
		// Probes every name from 1000.pem to 9998.pem; a missing or unreadable resource throws
		// inside importCerts, and the empty catch just skips that number.
		for (int i = 1000; i < 9999; i++) {
			try {
				// /czech/1000..9998.pem
				importCerts(ks, "/czech/" + i + ".pem");
			} catch (Exception e) {
			}
		}
		return ks;
	}

	/**
	 * Prints only whether the named signature's digest matches the signed bytes; the certificate
	 * chain is not examined.
	 */
	public void testPdf(AcroFields af, String name, String provider)
			throws Exception {

		PdfPKCS7 pkcs7 = af.verifySignature(name);
		System.out.println("Integrity check OK? " + pkcs7.verify());
	}

	public void list(String PDF) throws Exception {

		PdfReader reader = new PdfReader(PDF);
		AcroFields af = reader.getAcroFields();
		ArrayList<String> names = af.getSignatureNames();
		Date now = new Date();
		// One Detail is shared across all signatures, so a certificate set for an earlier
		// signature stays visible if a later one fails.
		Detail detail = new Detail(now);
		int row_Count = names.size();
		String row_SubjectCN = "";
		String row_SubjectO = "";
		Date expires;
		String row_Expires = "";

		for (int k = 0; k < names.size(); ++k) {
			String name = names.get(k);
			try {
				// Any exception from verifyOne is discarded, so the row is still printed using
				// whatever certificate was stored so far.
				verifyOne(af, detail, now, name);
			} catch (Exception e) {
			}

			X509Certificate cert = detail.getCert();

			if (cert != null) {
				expires = cert.getNotAfter();
				if (expires != null) {
					// Example: a certificate ending at 23:30 UTC on 31 December shows as the next
					// day's date, because formatting is done in CET.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					sdf.setTimeZone(TimeZone.getTimeZone("CET"));
					row_Expires = sdf.format(expires);
				} else {
					row_Expires = "";
				}
				row_SubjectCN = detail.getSubjectCN();
				row_SubjectO = detail.getSubjectO();
			}

		}
		reader.close();
		// Prints path, signature count, expiry date, subject CN and subject O, reflecting the last
		// signing certificate recorded; with no signatures the count is 0 and the other columns
		// are empty.
		System.out.println(PDF + "\t\t" + row_Count + "\t" + row_Expires + "\t"
				+ row_SubjectCN + "\t" + row_SubjectO);
	}

	/**
	 * Runs the same checks as verify but pushes every problem onto the warnings stack instead of
	 * throwing; it skips the timestamp and CRL steps.
	 */
	public void verifyOne(AcroFields af, Detail detail, Date now, String name)
			throws Exception {
		{
			// A signature that covers only part of the file still gets the rest of the checks; the
			// warning is the only consequence.
			if (!af.signatureCoversWholeDocument(name)) {
				detail.warnings.push("Certifikát " + name
						+ " nepodepisuje celý dokument.");
			}

			PdfPKCS7 pk = af.verifySignature(name);

			Calendar cal = pk.getSignDate();
			Certificate pkc[] = pk.getCertificates();

			if (!pk.verify()) {
				detail.warnings.push("Dokument byl modifikován.");
			}

			for (int i = 0; i < pkc.length; i++) {
				X509Certificate cert = (X509Certificate) pkc[i];

				// Platnost pro navesti startovaciho casu
				if (!cert.getNotBefore().before(now)) {
					detail.warnings.push("Platnost certifikátu ještě nenastala");
				}

				// Zapamatovat pro navestu konce platnosti
				if (cert.getNotAfter().before(now)) {
					detail.warnings.push("Platnost certifikátu vypršela "
							+ cert.getNotAfter().toLocaleString());
				}

				X509Certificate[] thiscert = new X509Certificate[1];
				thiscert[0] = cert;
				// Each chain certificate is checked alone against the Czech key store at the
				// claimed signing date, not at the current date.
				List<VerificationException> errors = CertificateVerification
						.verifyCertificates(thiscert, czechKeyStore, cal);

				if (errors != null) {
					for (VerificationException ve : errors) {
						String msg = "" + ve.getMessage();
						// Relies on the text of the library's verification message to tell expiry
						// apart from an untrusted issuer.
						if (msg.matches("certificate expired on .*")) {
							detail.warnings.push("Platnost certifikátu vypršela");
						} else {
							detail.warnings
									.push("Certifikát není podepsán uznávanou certifikační autoritou.\n ("
											+ msg + ")");
						}
					}
				}
				// Always records the signing certificate, not the chain member being looped over.
				detail.setCert(pk.getSigningCertificate());
			}// for
		}
	}

	/**
	 * Checks every signature in turn; the first hard failure aborts the whole verification with an
	 * exception whose message is meant for the user.
	 */
	public Detail verify(String PDF) throws Exception {

		PdfReader reader = new PdfReader(PDF);
		AcroFields af = reader.getAcroFields();
		ArrayList<String> names = af.getSignatureNames();

		Date now = new Date();

		Detail detail = new Detail(now);

		System.out.println("Pocet podpisu: " + names.size());
		for (int k = 0; k < names.size(); ++k) {
			String name = names.get(k);
			
			// Unlike the printed message suggests, the signature is not skipped; it goes on
			// through all remaining checks.
			if (!af.signatureCoversWholeDocument(name)) {
				detail.warnings.push("Certifikát " + name
						+ " nepodepisuje celý dokument.");
				System.out.println("Certifikat: " + name
						+ " nepodepisuje cely dokument, ignoruji.");
			}

			System.out.println("certifikat: " + name);
			PdfPKCS7 pk = af.verifySignature(name);

			// inspekce časového razítka certifikátu
			try {
				// Timestamp problems are printed and never stop verification; a mismatching
				// imprint only becomes a warning inside handleTimeStamp.
				handleTimeStamp(pk, detail);
			} catch (Exception e) {
				System.out.println("handleTimeStamp");
				e.printStackTrace();
			}

			Calendar cal = pk.getSignDate();
			Certificate pkc[] = pk.getCertificates();

			// A failed digest or signature check means the signed content changed, so verification
			// stops here.
			if (!pk.verify()) {
				throw new Exception("Dokument byl modifikován.");
			}

			for (int i = 0; i < pkc.length; i++) {
				X509Certificate cert = (X509Certificate) pkc[i];

				// Platnost pro navesti startovaciho casu
				if (!cert.getNotBefore().before(now)) {
					throw new Exception("Platnost certifikátu ještě nenastala");
				}

				// Zapamatovat pro navestu konce platnosti
				if (cert.getNotAfter().before(now)) {
					detail.pushWarning("Platnost certifikátu vypršela "
							+ cert.getNotAfter().toLocaleString());
				}

				X509Certificate[] thiscert = new X509Certificate[1];
				thiscert[0] = cert;
				// Chain trust is judged at the signature's own date, so a certificate that has
				// expired since signing is accepted with a warning.
				List<VerificationException> errors = CertificateVerification
						.verifyCertificates(thiscert, czechKeyStore, cal);

				if (errors != null) {
					for (VerificationException ve : errors) {
						String msg = "" + ve.getMessage();
						// Expiry reported by the chain check is only a warning; any other chain
						// error means the issuer is not a recognised authority and aborts.
						if (msg.matches("certificate expired on .*")) {
							detail.pushWarning("Platnost certifikátu vypršela");
						} else {
							throw new Exception(
									"Certifikát není podepsán uznávanou certifikační autoritou.\n ("
											+ msg + ")");
						}
					}
				}

				// inspekce revokace certifikátu
				String crlURL = getCRLURL(cert);
				System.out.println(crlURL);
				// Throws if no certificate in the key store verifies this one's signature, so an
				// unknown issuer fails here even when no CRL URL exists.
				X509Certificate issuerCert = getIssuerCert(cert, czechKeyStore);

				// Revocation is only checked when the certificate names an HTTP-style distribution
				// point that getCRLURL returns; otherwise the CRL date stays unset.
				try {
					// jen když je možné CRL nacvaknout
					if (crlURL != null) {
						notRevokedBefore(detail, cert, issuerCert, crlURL, now);
					}
				} catch (CRLException e) {
					// The CRLException message carries the revocation date, which is embedded in
					// the user-facing text.
					throw new Exception("Závažná chyba: Certifikát byl dne "
									+ e
									.toString()
									+ "\nrevokován -- majitel certifikátu zažádalo zrušení platnosti podpisu, např. z důvodu krádeže el. popisu!");
				}
				// Setting the certificate marks the document as validly signed; it happens only
				// after all checks for the chain passed.
				detail.setCert(pk.getSigningCertificate());
			}// for
		}

		// A null certificate here means the PDF has no signature fields, since every other failure
		// path already threw.
		if (detail.getCert() == null) {
			String warnings = detail.getWarning();
			throw new Exception(
					"Dokument není platně podepsán."
							+ (warnings != null ? " \n" + warnings : ""));
		}

		return detail;
	}

	/**
	 * Reads the RFC 3161 timestamp token embedded in the signature and records its time, issuer
	 * names and serial number in the Detail.
	 */
	private void handleTimeStamp(PdfPKCS7 pk, Detail detail) throws Exception {
		TimeStampToken tts = pk.getTimeStampToken();
		if (tts == null) {
			System.out.println("Dokument není opatřen časovým razítkem.");
			return;
		}

		SignerId sid = tts.getSID();
		if (sid == null) {
			System.out.println("No signer ID in timestamp.");
			return;
		}
		X500Name issuer = sid.getIssuer();
		// Takes the first CN and O of the token's signer issuer; if either is absent the index
		// throws and verify prints the stack trace and continues.
		RDN rdnCN = issuer.getRDNs(BCStyle.CN)[0];
		String issuerCN = IETFUtils.valueToString(rdnCN.getFirst().getValue());
		RDN rdnO = issuer.getRDNs(BCStyle.O)[0];
		String issuerO = IETFUtils.valueToString(rdnO.getFirst().getValue());
		System.out.println("CN: " + issuerCN + ", O: " + issuerO);

		BigInteger sn = sid.getSerialNumber();
		System.out.println("SerialNumber: " + sn);

		// Compares the token's message imprint with the signature; a mismatch is recorded as a
		// warning, not a failure.
		if (!pk.verifyTimestampImprint()) {
			System.out.println("Časové razítko neodpovídá dokumentu.");
			detail.warnings.push("Časové razítko neodpovídá dokumentu.");
		}

		Calendar stampDate = pk.getTimeStampDate();
		// Without a date the stamp is not stored, so hasStamp stays false.
		if (stampDate == null) {
			System.out.println("TimeStamp date NOT present in timestamp?");
			return;
		}

		System.out.println("TimeStamp value: " + stampDate.getTime());
		System.out.println("TimeStamp CN: " + issuerCN + ", O: " + issuerO
				+ ", sn: " + sn);
		detail.setStamp(stampDate.getTime(), issuerCN, issuerO, sn);
		if (detail.hasStamp()) {
			System.out.println("TimeStamp: " + detail.getStampDateCZE() + ", "
					+ detail.getStampSNHex() + ", " + detail.getStampIssuerCN()
					+ ", " + detail.getStampIssuerO());
		} else {
			System.out.println("NO TIMESTAMP");
		}
	}

	/**
	 * Linear search over certificate entries: returns the first one whose public key verifies the
	 * given certificate's signature.
	 */
	public X509Certificate getIssuerCert(X509Certificate cert, KeyStore ks)
			throws Exception {
		X509Certificate certStoreX509 = null;
		Enumeration<String> aliases = ks.aliases();
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			if (ks.isCertificateEntry(alias)) {
				certStoreX509 = (X509Certificate) ks.getCertificate(alias);
				try {
					// A failed verify throws, which the empty catch turns into "try the next
					// alias"; key entries are skipped by the preceding check.
					cert.verify(certStoreX509.getPublicKey());
					return certStoreX509;
				} catch (Exception e) {
				}
			}
		}
		throw new Exception("Nenalezen certifikát vydavatele.");
	}

	/**
	 * Inner class, so a Detail can only be created through a LegalVerifier instance; it collects
	 * one verification's result for display.
	 */
	public class Detail {
		Date now;
		Date crlDate;
		X509Certificate cert;
		/**
		 * Warnings keep insertion order when iterated, so getWarning joins them oldest first.
		 */
		Stack warnings = new Stack();

		Date stampDate;
		String stampIssuerCN;
		String stampIssuerO;
		BigInteger stampSN;

		/**
		 * Vrací všechna varování zřetězená mezerou, nebo null.
		 */
		public String getWarning() {
			// Nejsou-li varování, pak null;
			if (warnings.isEmpty()) {
				return null;
			}

			// Jsou-li varování, je zřetězí jejich výčet.
			Iterator<String> iter = warnings.iterator();
			// Safe to call next() unconditionally because the empty case returned above; two
			// warnings "A" and "B" yield "A B".
			StringBuffer buffer = new StringBuffer(iter.next());
			while (iter.hasNext()) {
				buffer.append(" ").append(iter.next());
			}
			return buffer.toString();
		}

		public void pushWarning(String msg) {
			if (msg != null) {
				warnings.push(msg);
			}
		}

		public String getNowDateCz() {
			return new java.text.SimpleDateFormat("dd.MM.yyyy").format(now);
		}

		public String getNowTimeCz() {
			return new java.text.SimpleDateFormat("HH:mm:ss").format(now);
		}

		public String getCRLDateCz() {
			// Shows a placeholder text when no CRL was consulted.
			return crlDate == null ? "nezjištěno"
					: new java.text.SimpleDateFormat("dd.MM.yyyy").format(crlDate);
		}

		public String getCRLTimeCz() {
			return crlDate == null ? ""
					: new java.text.SimpleDateFormat("HH:mm:ss").format(crlDate);
		}

		/**
		 * The subject and issuer getters require setCert to have been called; with a null
		 * certificate they fail.
		 */
		public String getSubjectCN() {
			return CertificateInfo.getSubjectFields(cert)
					.getField("CN");
		}

		public String getSubjectO() {
			return CertificateInfo.getSubjectFields(cert)
					.getField("O");
		}

		public String getIssuerCN() {
			return CertificateInfo.getIssuerFields(cert)
					.getField("CN");
		}

		public String getIssuerO() {
			return CertificateInfo.getIssuerFields(cert)
					.getField("O");
		}

		/* číslo šestnáctkově po bajtech oddělených mezerou, nejméně tři */
		private String hexBytes(BigInteger sn) {
			// Pads to at least six hex digits, giving at least three bytes after grouping.
			String hex = String.format("%06X", sn);
			// An odd digit count gets a leading zero, then a space is inserted after every pair
			// except the last: 0x1234567 gives "1234567", then "01234567", then "01 23 45 67"; 255
			// gives "00 00 FF".
			return (hex.length() % 2 == 0 ? hex : "0" + hex).replaceAll(
					"(..)(?!$)", "$1 ");
		}

		public String getSerialNumber() {
			return hexBytes(cert.getSerialNumber());
		}

		public boolean hasStamp() {
			return stampDate != null;
		}

		public String getStampDateCZE() {
			return new java.text.SimpleDateFormat("dd.MM.yyyy").format(stampDate)
					+ " "
					+ new java.text.SimpleDateFormat("HH:mm:ss")
							.format(stampDate);
		}

		public String getStampSNHex() {
			return hexBytes(stampSN);
		}

		public String getStampIssuerCN() {
			return stampIssuerCN;
		}

		public String getStampIssuerO() {
			return stampIssuerO;
		}

		public void setStamp(Date date, String issuerCN, String issuerO,
				BigInteger sn) {
			stampDate = date;
			stampIssuerCN = issuerCN;
			stampIssuerO = issuerO;
			stampSN = sn;
		}

		public void setCRLDate(Date crlDate) {
			this.crlDate = crlDate;
		}

		public Date getCRLDate() {
			return crlDate;
		}

		public void setCert(X509Certificate cert) {
			this.cert = cert;
		}

		public X509Certificate getCert() {
			return cert;
		}

		public Detail(Date now) {
			this.now = now;
		}

		@Override
		public String toString() {
			// Builds the confirmation text from the check time, the CRL issue date, the signer
			// certificate's serial number and the issuer CN and O; it needs a certificate to be
			// set.
			return "Dokument na vstupu je podepsán a platnost uznávaného elektronického podpisu\n"
					+ "(značky) byla ověřena dne "
					+ getNowDateCz()
					+ " v "
					+ getNowTimeCz()
					+ ". Certifikát elektronického\n"
					+ "podpisu (značky) není v seznamu zneplatněných certifikátů platném k datu\n"
					+ getCRLDateCz()
					+ " "
					+ getCRLTimeCz()
					+ ".\n\n"
					+ "Údaje o elektronickém podpisu: číslo certifikátu "
					+ getSerialNumber()
					+ ", obchodní firma\n"
					+ getIssuerCN()
					+ ", "
					+ getIssuerO()
					+ "\n";
		}
	}

	/**
	 * Ověří, že certifikát není v CRL; CRL se ukládá do cache a po next
	 * update se stahuje znovu. Revokovaný certifikát hlásí CRLException
	 * s datem revokace.
	 */
	public void notRevokedBefore(Detail detail, X509Certificate cert,
			X509Certificate issuerCert, String crlURL, Date now)
			throws Exception {
		X509CRL crlImpl = null;

		// Vezme CRL ze své paměti (cache), anebo jej stáhne
		synchronized (crlMap) {
			System.out.println("Downloading CRL from " + crlURL);
			// The log line prints on every call even when a cached CRL is reused.
			crlImpl = crlMap.get(crlURL);

			// A cached CRL past its next-update time is dropped so a fresh copy is downloaded
			// below.
			if (crlImpl != null && crlImpl.getNextUpdate().before(now)) {
				// prošlé CRL stornovat.
				crlMap.remove(crlURL);
				crlImpl = null;
			}
			if (crlImpl == null) {
				// získání CRL
				InputStream crlInputStream = new URL(crlURL).openConnection()
						.getInputStream();
				// Downloading inside the lock serialises all CRL fetches across threads, but
				// ensures each URL is fetched once per validity period.
				crlImpl = (X509CRL) certFactory.generateCRL(crlInputStream);
				crlInputStream.close();

				// The CRL is cached before its issuer and signature are checked, so a CRL that
				// fails checkCrlIntegrity stays in the cache until it goes stale.
				crlMap.put(crlURL, crlImpl);
			}
		}

		// Signature, issuer and time checks must pass before the CRL's contents are trusted.
		checkCrlIntegrity(detail, crlImpl, issuerCert, now);

		// thisUpdate becomes the "not on the revoked list as of" date shown in the report.
		detail.setCRLDate(crlImpl.getThisUpdate());

		// isRevoked decides; the loop below only looks up the matching entry to obtain its
		// revocation date.
		boolean revoked = crlImpl.isRevoked(cert);
		if (revoked) {
			Set s = crlImpl.getRevokedCertificates();
			if (s != null && !s.isEmpty()) {
				for (Iterator t = s.iterator(); t.hasNext();) {
					X509CRLEntry entry = (X509CRLEntry) t.next();
					// Serial numbers are compared as decimal strings; if no entry matches, the
					// method returns normally.
					if (entry.getSerialNumber().toString().equals(
							cert.getSerialNumber().toString())) {
						System.out.println("HIT " + entry.getRevocationDate());
						// Callers treat CRLException as "revoked" and read the date from its
						// message.
						throw new CRLException(entry.getRevocationDate()
								.toString());
					}
				}
			}
		}
	}

	/**
	 * Checks that the CRL was issued and signed by the issuer certificate and
	 * is valid at the given date.
	 */
	private void checkCrlIntegrity(Detail detail, X509CRL x509crl,
			X509Certificate issuerCertificate, Date validationDate)
			throws Exception {
		// The CRL must come from the same authority that issued the certificate, compared by X.500
		// principal.
		if (!x509crl.getIssuerX500Principal().equals(
				issuerCertificate.getSubjectX500Principal())) {
			throw new Exception(
					"Vydavatel CRL seznamu se liší od vydavatele certifikátu");
		}
		// verify is checking signature of CRL
		x509crl.verify(issuerCertificate.getPublicKey());

		// The CRL signature check just above throws on mismatch, so these time checks only run for
		// an authentic CRL.
		Date thisUpdate = x509crl.getThisUpdate();

		// A CRL issued after the validation moment cannot describe the state at that moment, so
		// this is fatal.
		if (thisUpdate.after(validationDate)) {
			throw new Exception("Stažený seznam CRL ještě není platný");
		}

		// An outdated CRL still gets used; it only adds a warning.
		if (validationDate.after(x509crl.getNextUpdate())) {
			detail.pushWarning("Stažený seznam CRL už není platný");
		}
	}

	public String getCRLURLFoo(X509Certificate cert) throws Exception {
		byte[] crldpExt = cert
				.getExtensionValue(X509Extensions.CRLDistributionPoints.getId());
		if (crldpExt == null) {
			return null;
		}

		org.bouncycastle.asn1.ASN1InputStream oct = new org.bouncycastle.asn1.ASN1InputStream(
				new ByteArrayInputStream(crldpExt));

		return null;
	}

	/**
	 * Returns the first URI from the first full-name distribution point that has one, or null when
	 * the extension or such a URI is absent.
	 */
	public String getCRLURL(X509Certificate certificate) throws Exception {
		byte[] bytes = certificate
				.getExtensionValue(X509Extensions.CRLDistributionPoints.getId());

		if (null == bytes) { // no extension present
			return null;
		}

		// get the crl distribution point extension
		org.bouncycastle.asn1.x509.CRLDistPoint distPoint = null;
		ASN1Sequence crlDistPointsExtensionSequence = null;
		// getExtensionValue returns the extension wrapped in an OCTET STRING, so the bytes are
		// decoded twice: once to unwrap, once to read the CRLDistributionPoints sequence.
		try {
			ASN1InputStream is = new ASN1InputStream(
					new ByteArrayInputStream(bytes));

			// now read the content of the extension
			DEROctetString dosCrlDistributionPoints = (DEROctetString) is
					.readObject();

			is = new ASN1InputStream(dosCrlDistributionPoints.getOctets());

			crlDistPointsExtensionSequence = (ASN1Sequence) is.readObject();
		} catch (IOException e) {
			throw new RuntimeException("IO error: " + e.getMessage(),
					e);
		}

		// Parses the raw sequence into distribution points for the walk below.
		distPoint = org.bouncycastle.asn1.x509.CRLDistPoint
				.getInstance(crlDistPointsExtensionSequence);

		// walk through all distribution points till we get a FULL NAME whose
		// URI we return
		for (org.bouncycastle.asn1.x509.DistributionPoint distributionPoint : distPoint
				.getDistributionPoints()) {
			org.bouncycastle.asn1.x509.DistributionPointName distributionPointName = distributionPoint
					.getDistributionPoint();

			// Distribution points named relative to the issuer are skipped; only full names carry
			// a usable URI.
			if (org.bouncycastle.asn1.x509.DistributionPointName.FULL_NAME == distributionPointName
					.getType()) {
				GeneralNames generalNames = (GeneralNames) distributionPointName
						.getName();

				GeneralName[] names = generalNames.getNames();
				for (GeneralName name : names) {
					// Any URI general name is returned as is, whatever its scheme.
					if (name.getTagNo() == GeneralName.uniformResourceIdentifier) {
						DERIA5String str = (DERIA5String) name.getName();
						return str.getString();
					}
				}
			}
		}

		return null;
	}
}

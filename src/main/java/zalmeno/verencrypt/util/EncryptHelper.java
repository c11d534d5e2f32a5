/*
 * Static helpers shared by the file and folder workers. buildRequest parses a CMS enveloped file
 * into one serial/issuer request per key-transport recipient. buildRecipientTable pairs the
 * service's responses with those requests to make nine-column rows, and can check each certificate
 * against a CRL through checkCRL. buildFileError makes a row for a file that could not be
 * processed, and cleanModel empties the shared table model.
 */
package zalmeno.verencrypt.util;

import zalmeno.verencrypt.client.entity.Data;
import zalmeno.verencrypt.client.entity.Request;
import zalmeno.verencrypt.client.entity.Response;
import zalmeno.verencrypt.exception.EncryptRecipientException;
import zalmeno.verencrypt.gui.VerEncryptUI;

import it.arubapec.ca.utils.logging.ArubaSignLogger;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.KeyTransRecipientId;
import org.bouncycastle.cms.RecipientId;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;

public class EncryptHelper {

    public static List<Request> buildRequest(FileInputStream fileIn) {
        List<Request> serviceRequest = null;
        CMSEnvelopedDataParser envDataParser = null;
        try {
            // A stream that is not CMS enveloped data fails here, and the failure becomes an
            // unchecked EncryptRecipientException.
            envDataParser = new CMSEnvelopedDataParser(fileIn);
        } catch (CMSException | IOException | IllegalArgumentException e) {
            ArubaSignLogger.get().error(e.getMessage(), e);
            throw new EncryptRecipientException("Il file selezionato non è un file cifrato", e);
        }

        RecipientInformationStore recipients = envDataParser.getRecipientInfos();
        if (recipients != null && !recipients.getRecipients().isEmpty()) {
            // The list exists only when the store has recipients, so null below means none were
            // found; other recipient kinds are skipped, so a file with no key-transport recipients
            // returns an empty list instead of throwing.
            serviceRequest = new ArrayList<>();
            for (RecipientInformation recipient : recipients.getRecipients()) {
                RecipientId recipientId = recipient.getRID();
                if (recipientId instanceof KeyTransRecipientId) {
                    String serial = ((KeyTransRecipientId) recipientId).getSerialNumber().toString();
                    String issuer = ((KeyTransRecipientId) recipientId).getIssuer().toString();
                    Request req = new Request();
                    req.setSn(serial);
                    req.setIssuer(issuer);
                    serviceRequest.add(req);
                }

            }
        }

        if (serviceRequest == null) {
            ArubaSignLogger.get().info("Destinatari non trovati nel file elaborato");
            throw new EncryptRecipientException("Destinatari non trovati nel file elaborato");
        }

        return serviceRequest;
    }

    public static String checkCRL(String serial, String issuer) {
        String result;
        try {
            String urlcrl = null;
            // Finds the CRL address by matching the issuer, ignoring case, against each property
            // value with its double quotes stripped; for a matching key K the URL is read from
            // K_CRL. With no match or no K_CRL entry, the result is the not-verifiable text.
            for (Object key : VerEncryptUI.prop.keySet()) {
                String value = VerEncryptUI.prop.getProperty((String) key).replace("\"", "");
                if (value.equalsIgnoreCase(issuer)) {
                    urlcrl = VerEncryptUI.prop.getProperty(key + "_CRL");
                    break;
                }
            }
            if (urlcrl != null) {
                CertificateFactory cf = CertificateFactory.getInstance("X509");
                X509CRLEntry revokedCertificate = null;
                X509CRL crl = null;
                URL url = new URL(urlcrl);
                URLConnection connection = url.openConnection();
                try (DataInputStream inStream = new DataInputStream(connection.getInputStream())) {
                    // The CRL is downloaded again on every call, with nothing cached between
                    // recipients.
                    crl = (X509CRL) cf.generateCRL(inStream);
                }
                // The serial must be a decimal string; a non-numeric serial, like any network or
                // parse error, is caught below and turned into one generic
                // EncryptRecipientException.
                revokedCertificate = crl.getRevokedCertificate(new BigInteger(serial));
                if (revokedCertificate != null) {
                    result = "REVOKED";
                } else {
                    result = "VALID";
                }
            } else {
                result = "CERTIFICATO NON VERIFICABILE";
            }

        } catch (Exception e) {
            ArubaSignLogger.get().error(e.getMessage());
            throw new EncryptRecipientException("Errore nella verifica della CRL");
        }
        return result;
    }

    public static void buildRecipientTable(File file, List<Response> responseList, List<Request> serviceRequest,
                                           Vector<Object[]> rows, boolean isCRL) {
        // index ties each response to the request at the same position, so the service must answer
        // in request order with one response per request.
        int index = 0;
        for (Response resp : responseList) {
            String statoCRL = "";
            String stato = "";
            String scadenza = "";
            String email = "";
            String nominativo = "";
            String issuer = "";
            String sn = "";
            // Only an OK response with data fills the certificate columns; otherwise the serial
            // and issuer come from the matching request and the status column shows the service's
            // message.
            if (resp.getData() != null && "OK".equals(resp.getResult().getStatus())) {
                Data data = resp.getData();
                sn = data.getSn();
                issuer = data.getIssuer();
                nominativo = data.getNome() + " " + data.getCognome();
                email = data.getEmail();
                scadenza = data.getScadenza();
                stato = data.getStato();
                if (isCRL) {
                    try {
                        statoCRL = EncryptHelper.checkCRL(sn, issuer);
                    } catch (EncryptRecipientException e) {
                        // A CRL failure is written into its own column instead of aborting the
                        // remaining recipients.
                        statoCRL = e.getMessage();
                    }
                }
            } else {
                sn = serviceRequest.get(index).getSn();
                issuer = serviceRequest.get(index).getIssuer();
                stato = resp.getResult().getMessage();
            }
            // Column order is file name, serial, name, email, expiry, status, issuer, CRL status
            // and full path, the same layout buildFileError uses.
            rows.add(new Object[]{file.getName(), sn, nominativo,
                    email, scadenza,
                    stato, issuer, statoCRL, file.getAbsolutePath()});
            index++;
        }
    }

    public static void buildFileError(File file, String stato, Vector<Object[]> rows) {
        String statoCRL = "";
        String scadenza = "";
        String email = "";
        String nominativo = "";
        String issuer = "";
        String sn = "";

        // Only the name, status and path columns carry values; the others stay empty strings.
        rows.add(new Object[]{file.getName(), sn, nominativo,
                email, scadenza,
                stato, issuer, statoCRL, file.getAbsolutePath()});

    }

    public static void cleanModel(VerEncryptUI parent) {
        DefaultTableModel model = parent.getModel();
        // The outer loop repeats the removal pass until the model reports zero rows.
        while (model.getRowCount() > 0) {
            for (int i = 0; i < model.getRowCount(); ++i) {
                model.removeRow(i);
            }
        }
        parent.disableTable();
    }
}

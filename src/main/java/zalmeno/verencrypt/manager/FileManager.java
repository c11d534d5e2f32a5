/*
 * Runs the same flow as the folder scan for a single chosen file on its own thread: it clears the
 * table, parses the recipients, queries the REST service and builds rows. Unlike the folder scan,
 * any failure is reported in an error dialog rather than as a row.
 */
package zalmeno.verencrypt.manager;

import zalmeno.verencrypt.client.ClientServiceFactory;
import zalmeno.verencrypt.client.entity.Request;
import zalmeno.verencrypt.client.entity.Response;
import zalmeno.verencrypt.exception.EncryptRecipientException;
import zalmeno.verencrypt.gui.VerEncryptUI;
import zalmeno.verencrypt.util.EncryptHelper;

import it.arubapec.ca.utils.logging.ArubaSignLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.apache.commons.io.IOUtils;

public class FileManager extends Thread{

    VerEncryptUI parent;
    File file;

    public FileManager(VerEncryptUI parent, File fileSelected) {
        this.parent = parent;
        file =  fileSelected;
    }

    @Override
    public void run() {
        EncryptHelper.cleanModel(parent);
        Vector<Object[]> rows = new Vector<>();
        try {
            parent.startProgressBar();
            try {
                FileInputStream fileInput = new FileInputStream(file.getAbsolutePath());
                try {
                    List<Request> serviceRequest = EncryptHelper.buildRequest(fileInput);
                    List<Response> dataResponse = ClientServiceFactory.getInstance().makeService(parent.getRestUrl()).invoke(serviceRequest);
                    EncryptHelper.buildRecipientTable(file, dataResponse,serviceRequest,rows, parent.getjCheckCRL().isSelected());
                } finally {
                    IOUtils.closeQuietly(fileInput);
                }
            } catch (FileNotFoundException e) {
                ArubaSignLogger.get().info(e.getMessage(),e);
                // Rewraps a missing file as the unchecked EncryptRecipientException, so the single
                // outer catch reports it in the dialog like every other failure.
                throw new EncryptRecipientException("Nessun file trovato nel path selezionato",e);
            }
        } catch (EncryptRecipientException e) {
            JOptionPane.showMessageDialog(parent,e.getMessage(), "ATTENZIONE", JOptionPane.ERROR_MESSAGE);
        } finally {
            // Rows are copied into the model only here; if parsing or the service call failed,
            // rows is empty and the table stays disabled from cleanModel.
            parent.stopProgressBar();
            if(!rows.isEmpty()) {
                for(Object[] row : rows)
                    parent.getModel().addRow(row);
                parent.enableTable();
            }
        }
    }
}

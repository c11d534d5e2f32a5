/*
 * Runs on its own thread to check every encrypted .p7e file under a chosen folder, subfolders
 * included. It clears the table, then for each file reads the recipients with EncryptHelper, sends
 * them to the REST service at the UI's URL, and collects table rows. A file that fails becomes an
 * error row and does not stop the scan. Rows reach the table only after the whole scan ends.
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

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class DirectoryManager extends Thread{

    VerEncryptUI parent;
    File folder;

    public DirectoryManager(VerEncryptUI parent, File selectedFolder) {
        this.parent = parent;
        folder = selectedFolder;
    }

    @Override
    public void run() {
        // Cleared before the progress bar starts, so the table is empty and disabled while the
        // scan runs.
        EncryptHelper.cleanModel(parent);
        Vector<Object[]> rows = new Vector<>();
        try {
            parent.startProgressBar();
            String[] extensions = new String[]{"p7e"};
            // The third argument true makes the search recurse into subfolders, and only names
            // ending in .p7e match.
            List<File> files = (List<File>) FileUtils.listFiles(folder, extensions, true);
            if(files.isEmpty())
                JOptionPane.showMessageDialog(parent,"Nessun file cifrato presente nella cartella selezionata");
            else {
                for(File file : files) {
                    try {
                        FileInputStream fileInput = new FileInputStream(file.getAbsolutePath());
                        try {
                            List<Request> serviceRequest = EncryptHelper.buildRequest(fileInput);
                            List<Response> dataResponse = ClientServiceFactory.getInstance().makeService(parent.getRestUrl()).invoke(serviceRequest);
                            EncryptHelper.buildRecipientTable(file, dataResponse,serviceRequest,rows, parent.getjCheckCRL().isSelected());
                        } catch (EncryptRecipientException e) {
                            // Handling errors per file keeps one unreadable or rejected file from
                            // aborting the rest, and its message lands in that row's status
                            // column.
                            EncryptHelper.buildFileError(file, e.getMessage(),rows);
                        } finally {
                            // Runs whether parsing and the service call succeeded or not, so each
                            // stream is closed before the next file is opened.
                            IOUtils.closeQuietly(fileInput);
                        }
                    } catch (FileNotFoundException e) {
                        ArubaSignLogger.get().info(e.getMessage(),e);
                        EncryptHelper.buildFileError(file, "File non trovato",rows);
                    }
                }
            }
        } catch (EncryptRecipientException e) {
            // Reached only by an EncryptRecipientException raised outside the per-file handling.
            JOptionPane.showMessageDialog(parent,e.getMessage(), "ATTENZIONE", JOptionPane.ERROR_MESSAGE);
        } finally {
            // Runs on success and failure alike, so rows gathered before an error are still shown,
            // and the table is enabled only when at least one row exists.
            parent.stopProgressBar();
            if(!rows.isEmpty()) {
                for(Object[] row : rows)
                    parent.getModel().addRow(row);
                parent.enableTable();
            }
        }
    }
}

/*
 * Drives FileManager and DirectoryManager against the lookup server from TestPki and checks the
 * rows they add to a VerEncryptUI table model. Calling run() directly means the rows are there
 * when it returns. By the assertions, column 0 holds the file name, 1 the serial, 2 the holder's
 * name, 3 the email, 4 the expiry, 5 the status or error, 6 the issuer, 7 the CRL result and 8 the
 * path. The CRL test writes into the static VerEncryptUI.prop, which stays set for later tests in
 * the same JVM.
 */
package zalmeno.verencrypt.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import zalmeno.verencrypt.TestPki;
import zalmeno.verencrypt.gui.VerEncryptUI;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.Test;

class ManagersTest {

	/**
	 * String.valueOf turns a null cell into "null", so an expected "" only matches a cell that
	 * really holds an empty string.
	 */
	private static List<String> row(DefaultTableModel model, int index) {
		List<String> row = new ArrayList<>();
		for (int col = 0; col < model.getColumnCount(); col++) {
			row.add(String.valueOf(model.getValueAt(index, col)));
		}
		return row;
	}

	/**
	 * Lists the files this process holds open under folder by reading the /proc/self/fd links, so
	 * it works only where that Linux folder exists; a handle closed between listing and reading is
	 * skipped.
	 */
	private static List<Path> openFilesUnder(File folder) throws IOException {
		List<Path> open = new ArrayList<>();
		try (DirectoryStream<Path> handles = Files.newDirectoryStream(Path.of("/proc/self/fd"))) {
			for (Path handle : handles) {
				try {
					Path target = Files.readSymbolicLink(handle);
					// Path.startsWith compares whole name elements, so a sibling such as cartella2
					// does not count as being under cartella.
					if (target.startsWith(folder.getAbsolutePath())) {
						open.add(target);
					}
				} catch (IOException closedMeanwhile) {
				}
			}
		}
		return open;
	}

	@Test
	void fileShowsTheKnownHolderAndTheUnknownRecipient() throws Exception {
		// ANNA is not in the lookup folder, so her recipient gives the not-found row with empty
		// holder fields.
		File p7e = TestPki.encrypted(new File(TestPki.DIR, "file/doc.p7e"), TestPki.MARIO, TestPki.ANNA);
		VerEncryptUI ui = new VerEncryptUI(null, TestPki.URL);
		new FileManager(ui, p7e).run();
		DefaultTableModel model = ui.getModel();
		assertEquals(2, model.getRowCount());
		List<String> mario = row(model, 0);
		assertEquals(List.of("doc.p7e", "1001", "Mario Rossi", "mario@example.it"), mario.subList(0, 4));
		assertEquals("VALIDO", mario.get(5));
		// The expiry is the lookup's dd/MM/yyyy date, which depends on the day the test runs, so
		// only its shape is checked.
		assertTrue(mario.get(4).matches("\\d\\d/\\d\\d/\\d{4}"));
		assertEquals(List.of("doc.p7e", "1003", "", "", "", "Certificato non trovato", TestPki.CA_ISSUER, "", p7e.getAbsolutePath()),
				row(model, 1));
	}

	@Test
	void folderFillsEveryFileRecursivelyWithAnErrorRowForAPlainFile() throws Exception {
		File folder = new File(TestPki.DIR, "cartella");
		TestPki.encrypted(new File(folder, "a.p7e"), TestPki.MARIO, TestPki.ANNA);
		TestPki.encrypted(new File(folder, "sotto/b.p7e"), TestPki.LUIGI);
		// c.p7e has the right extension but is not CMS, so it gets an error row with an empty
		// serial; d.txt gets no row at all.
		Files.write(new File(folder, "sotto/c.p7e").toPath(), "non cifrato".getBytes());
		Files.write(new File(folder, "sotto/d.txt").toPath(), "altro".getBytes());
		VerEncryptUI ui = new VerEncryptUI(null, TestPki.URL);
		new DirectoryManager(ui, folder).run();
		DefaultTableModel model = ui.getModel();
		List<String> found = new ArrayList<>();
		for (int i = 0; i < model.getRowCount(); i++) {
			// The empty serial of the error row yields the double space in "c.p7e  Il file...".
			found.add(model.getValueAt(i, 0) + " " + model.getValueAt(i, 1) + " " + model.getValueAt(i, 5));
		}
		// Sorting makes the check independent of the order in which the folder is walked.
		found.sort(null);
		assertEquals(List.of("a.p7e 1001 VALIDO", "a.p7e 1003 Certificato non trovato", "b.p7e 1002 VALIDO",
				"c.p7e  Il file selezionato non è un file cifrato"), found);
		// An empty list means every file the manager opened under the folder was closed again.
		assertEquals(List.of(), openFilesUnder(folder));
	}

	@Test
	void folderWithoutEncryptedFilesSaysSo() throws Exception {
		File empty = new File(TestPki.DIR, "vuota");
		empty.mkdirs();
		VerEncryptUI ui = new VerEncryptUI(null, TestPki.URL);
		DirectoryManager manager = new DirectoryManager(ui, empty);
		// start() runs the manager on its own thread, since the message it shows is modal and
		// would block a direct run().
		manager.start();
		JOptionPane pane = null;
		// Polls up to 200 × 50 ms = 10 s for a showing JDialog whose first content component is a
		// JOptionPane.
		for (int tries = 0; pane == null && tries < 200; tries++) {
			Thread.sleep(50);
			for (Window window : Window.getWindows()) {
				if (window.isShowing() && window instanceof JDialog
						&& ((JDialog) window).getContentPane().getComponent(0) instanceof JOptionPane) {
					pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
				}
			}
		}
		assertEquals("Nessun file cifrato presente nella cartella selezionata", pane.getMessage());
		// Setting the value closes the modal dialog and lets the manager thread end; join then
		// waits up to 5 s for it.
		pane.setValue(JOptionPane.OK_OPTION);
		manager.join(5000);
		assertEquals(0, ui.getModel().getRowCount());
	}

	@Test
	void crlCheckMarksTheRevokedRecipient() throws Exception {
		// The key PROVA holds the quoted issuer and PROVA_CRL the file URL of a CRL revoking
		// LUIGI, the pairing that checkCRL is expected to use.
		VerEncryptUI.prop.setProperty("PROVA", "\"" + TestPki.CA_ISSUER + "\"");
		VerEncryptUI.prop.setProperty("PROVA_CRL", TestPki.crl(new File(TestPki.DIR, "prova.crl"), TestPki.LUIGI).toURI().toString());
		File p7e = TestPki.encrypted(new File(TestPki.DIR, "crl/doc.p7e"), TestPki.MARIO, TestPki.LUIGI);
		VerEncryptUI ui = new VerEncryptUI(null, TestPki.URL);
		// The test expects column 7 to be filled from the CRL only with this box selected.
		ui.getjCheckCRL().setSelected(true);
		new FileManager(ui, p7e).run();
		assertEquals("1001 VALID", ui.getModel().getValueAt(0, 1) + " " + ui.getModel().getValueAt(0, 7));
		assertEquals("1002 REVOKED", ui.getModel().getValueAt(1, 1) + " " + ui.getModel().getValueAt(1, 7));
	}
}

/*
 * Swing dialog that lets the user pick one .p7e file or a folder, then hands the choice, with this
 * dialog, to FileManager or DirectoryManager. Its public methods expose the REST url, the CRL
 * check box, the results table model and the progress bar switches to other code. The model has
 * nine columns. The last one is removed from view and appears only as the tooltip of the first
 * column. start builds every component, so it must run, as the url constructor does, before the
 * other methods are used.
 */
package zalmeno.verencrypt.gui;

import zalmeno.verencrypt.exception.EncryptRecipientException;
import zalmeno.verencrypt.manager.DirectoryManager;
import zalmeno.verencrypt.manager.FileManager;

import it.arubapec.ca.utils.logging.ArubaSignLogger;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * Classe che gestisce l'interfaccia della libreria
 * Il costruttore riceve l'url del servizio REST
 *
 */
public class VerEncryptUI extends EscapeDialog{

	private static final long serialVersionUID = 1L;
	/**
	 * Address of the REST service, kept only to be returned by getRestUrl.
	 */
	private String restUrl=null;

	private JCheckBox jCheckCRL;
	private JLabel headerTitle;
	private JScrollPane jScrollPane;
	private JButton jbSelDir;
	JButton jbSelFile;
	private JTable jtCert;
	private JProgressBar jProgressBarRunning = new JProgressBar();
	private Timer timer;
	/**
	 * Starting folder for both choosers. Each confirmed choice updates it, so the next dialog
	 * opens where the user last was.
	 */
	private String lastSearchPath = System.getProperty("user.home");
	private DefaultTableModel model;

	/**
	 * Static, so every instance shares it. Each start loads the same resource into it again.
	 */
	public static Properties prop = new Properties();

	/**
	 * Current bar value. It cycles 0, 3, 6 … 99 and then back to 0.
	 */
	private int progress = 0;

	public static void main(String[] args) throws IOException {
		// args[0] must hold the REST url. With no arguments this line throws before any window
		// appears.
		VerEncryptUI v = new VerEncryptUI(null,args[0]);
		if(ArubaSignLogger.get()==null)ArubaSignLogger.initLogger("c:/Temp/encryp.log","EncryptRecipient",false);
		v.setVisible(true);
	}

	/**
	 * Builds no components, so timer and the table stay null until start is called.
	 */
	public VerEncryptUI() {
	}


	public VerEncryptUI(Frame parent, String url) throws IOException {
		super(parent);
		restUrl = url;
		// Makes the dialog receive window events even when no window listener is registered.
		this.enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		start();
	}

	public void start() throws IOException{

		//loading properties file
		try (InputStream in = VerEncryptUI.class.getResource("/zalmeno/encrypt.properties").openStream()) {
			prop.load(in);
		}

		try {

			// An exception here is only logged, so the dialog can still be shown with whatever was
			// built before the failure.
			initComponents();
		} catch (Exception e) {
			ArubaSignLogger.get().error(e.getMessage(),e);
		}
	}

	private void initComponents() {

		headerTitle = new JLabel();
		jbSelFile = new JButton();
		jbSelDir = new JButton();
		jCheckCRL = new JCheckBox();
		jScrollPane = new JScrollPane();

		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		jtCert = new  JTable(){

			private static final long serialVersionUID = 1L;

			// Shows the hidden column 8 of the hovered row as the tooltip of the File column only.
			// convertColumnIndexToModel keeps this right if the user drags columns around.
			public String getToolTipText(MouseEvent e){
			    
			    String tip = null;
			    java.awt.Point p = e.getPoint();
			    int rowIndex = rowAtPoint(p);
			    int colIndex = columnAtPoint(p);
			    int realColumnIndex = convertColumnIndexToModel(colIndex);

			    try{
			      if (realColumnIndex == 0){
			        // Outside any row, rowAtPoint gives -1, and getValueAt throws. A null cell
			        // throws on toString. Both are caught below, tip stays null, and no tooltip
			        // appears.
			        tip = model.getValueAt(rowIndex, 8).toString();
			      }
			    } catch (RuntimeException e1){
			    	
			    }
			    return tip;
			  }
			 // No cell can be edited, so the rows stay read-only even after enableTable.
			 public boolean isCellEditable(int row, int column){
		            return false;
		        }
		};

		// Crea un TableCellRenderer personalizzato
	    DefaultTableCellRenderer cellRenderer = new DefaultTableCellRenderer(){
	        Border padding = BorderFactory.createEmptyBorder(2, 5, 2, 5);
	        @Override
	        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column){
	            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	            // Wraps the border set by the default renderer, such as the focus border, with 2
	            // pixels of padding above and below and 5 at the sides. A new compound border is
	            // built on every call, because the superclass resets the border each time.
	            setBorder(BorderFactory.createCompoundBorder(getBorder(), padding));
	            return this;
	        }
        };


		model = new DefaultTableModel();

		ImageIcon imageMainFrame = new ImageIcon(getClass().getResource("/images/applicazione-32.png"));
		setIconImage(imageMainFrame.getImage());
		setTitle("Destinatari File Cifrati");

		jProgressBarRunning.setValue(0);
		jProgressBarRunning.setVisible(false);

		// Fires every 100 ms on the event dispatch thread. At 3 per tick, one sweep of the bar
		// takes 34 ticks, about 3.4 seconds.
		timer = new Timer(100, new ActionListener() {

			public void actionPerformed(ActionEvent evt) {

				incrementProgressBar();
			}
		});

		// This setting replaces the DO_NOTHING_ON_CLOSE set above, so closing the window disposes
		// it.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setLocationByPlatform(true);

		headerTitle.setFont(new Font("Tahoma", Font.BOLD, 18));
		headerTitle.setHorizontalAlignment(SwingConstants.CENTER);
		headerTitle.setText("Estrazione destinatari file cifrati");
		headerTitle.setToolTipText("");

		jbSelFile.setText("Seleziona file");
		jbSelFile.setActionCommand("selFile");
		jbSelFile.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				// If the chooser or the FileManager throws an EncryptRecipientException, the user
				// sees its message, and stopProgressBar hides a bar that may already be running.
				try {
					openFileManager();
				}catch(EncryptRecipientException e){
					JOptionPane.showMessageDialog(VerEncryptUI.this, e.getMessage(), "ATTENZIONE", JOptionPane.ERROR_MESSAGE);
					stopProgressBar();
				}
			}
		});

		jbSelDir.setText("Seleziona cartella");
		jbSelDir.setActionCommand("SelDir");
		jbSelDir.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				try {
					openDirectoryManager();
				}catch(EncryptRecipientException e){
					JOptionPane.showMessageDialog(VerEncryptUI.this, e.getMessage(), "ATTENZIONE", JOptionPane.ERROR_MESSAGE);
					stopProgressBar();
				}
			}
		});
		
		jCheckCRL.setText("Verifica con CRL");
		jCheckCRL.setActionCommand("checkCRL");
		
		// The model needs all nine identifiers, even though only eight are shown. The tooltip
		// reads the last one by model index 8.
		String[] header = new String[] {"File","Seriale","Nominativo","Email","Scadenza","Stato", "Ente Emittente", "Stato CRL", "hidden"};
		model.setColumnIdentifiers(header);
		jtCert.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
		jtCert.setModel(model);
		// Removes the column only from the view. Its values stay in the model for the tooltip.
		jtCert.removeColumn(jtCert.getColumnModel().getColumn(8));
		jScrollPane.getViewport().add(jtCert);
		jtCert.setDefaultRenderer(Object.class, cellRenderer);
        jtCert.setRowHeight(20);
        // The table starts disabled. enableTable and disableTable switch it at run time.
        jtCert.setEnabled(false);
        
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// Fixed pixel offsets place the parts. The table stretches from 954 pixels wide, the title
		// and buttons start 317 pixels in, the progress bar sits 400 in and is 150 wide, and the
		// check box sits 430 in.
		layout.setHorizontalGroup(
				layout.createParallelGroup(Alignment.LEADING)
					.addGroup(layout.createSequentialGroup()
							.addGroup(layout.createParallelGroup(Alignment.LEADING)
								.addComponent(jScrollPane, GroupLayout.DEFAULT_SIZE, 954, Short.MAX_VALUE)
								.addGroup(layout.createSequentialGroup()
									.addGap(317)
									.addGroup(layout.createParallelGroup(Alignment.LEADING, false)
										.addGroup(layout.createSequentialGroup()
											.addComponent(headerTitle, GroupLayout.PREFERRED_SIZE, 317, GroupLayout.PREFERRED_SIZE))
										.addGroup(layout.createSequentialGroup()
											.addGap(20)
											.addComponent(jbSelFile)
											.addGap(35)
											.addComponent(jbSelDir)))
									.addGap(0, 0, Short.MAX_VALUE))))
					.addGroup(layout.createSequentialGroup()
							.addGap(400)
							.addComponent(jProgressBarRunning, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE))
					.addGroup(layout.createSequentialGroup()
							.addGap(430)
							.addComponent(jCheckCRL, GroupLayout.PREFERRED_SIZE, 144, GroupLayout.PREFERRED_SIZE)
							.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
			);
		// From top to bottom: title, the two buttons on one baseline, check box, progress bar,
		// then the table at 327 pixels high.
		layout.setVerticalGroup(
				layout.createParallelGroup(Alignment.LEADING)
					.addGroup(layout.createSequentialGroup()
							.addGap(7)
							.addGroup(layout.createParallelGroup(Alignment.BASELINE)
							.addComponent(headerTitle, GroupLayout.PREFERRED_SIZE, 28, GroupLayout.PREFERRED_SIZE))
						.addGap(18)
							.addGroup(layout.createParallelGroup(Alignment.BASELINE)
								.addComponent(jbSelFile)
								.addComponent(jbSelDir))
							.addGap(18)
							.addComponent(jCheckCRL)
							.addGap(18)
							.addComponent(jProgressBarRunning)
							.addPreferredGap(ComponentPlacement.UNRELATED)
							.addComponent(jScrollPane, GroupLayout.PREFERRED_SIZE, 327, GroupLayout.PREFERRED_SIZE)
							.addGap(0, 45, Short.MAX_VALUE))
			);
	}

	private void openFileManager(){
		JFileChooser fc = new JFileChooser();
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		FileNameExtensionFilter filter = new FileNameExtensionFilter("File cifrati (.p7e)","p7e");
		fc.setCurrentDirectory(new File(lastSearchPath));
		fc.setFileFilter(filter);

		int returnVal = fc.showOpenDialog(this);

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			// Remembers the file's folder, not the file, so the next chooser opens next to it.
			setLastSearchPath(fc.getSelectedFile().getParent());

			FileManager fm = new FileManager(this,fc.getSelectedFile());
			// Reached only after the user confirms a choice. Cancelling shows a notice instead.
			fm.start();
		} else {
			JOptionPane.showMessageDialog(this, "Operazione annullata");
		}
	}

	private void openDirectoryManager(){
		JFileChooser fc = new JFileChooser();
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setCurrentDirectory(new File(lastSearchPath));

		int returnVal = fc.showOpenDialog(this);

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			// Unlike the file case, the chosen folder itself becomes the next starting point.
			setLastSearchPath(fc.getSelectedFile().getAbsolutePath());
			DirectoryManager dm = new DirectoryManager(this,fc.getSelectedFile());
			dm.start();
		} else {
			JOptionPane.showMessageDialog(this, "Operazione annullata");
		}
	}

	/**
	 * Viene customizzato il metodo setVisible esclusivamente per centrare la gui sullo schermo
	 */
	public void setVisible(boolean visible){

		if(visible){
			// pack must come first so that getWidth and getHeight hold the real size. On a
			// 1920×1080 screen, a 1000×500 window goes to x = 960 − 500 = 460 and y = 540 − 250 =
			// 290.
			pack();
			int xPos = (int)(Toolkit.getDefaultToolkit().getScreenSize().getWidth() / 2) - this.getWidth() / 2;
			int yPos = (int)(Toolkit.getDefaultToolkit().getScreenSize().getHeight() / 2)- this.getHeight() / 2;
			this.setLocation(new Point(xPos, yPos));
		}
		super.setVisible(visible);
	}

	private void incrementProgressBar() {
		// A step from 99 gives 102, which is above 100, so the value wraps to 0 and 100 itself is
		// never shown.
		progress+=3;
		if (progress >100)
			progress = 0;

		jProgressBarRunning.setValue(progress);
	}

	/**
	 * Needs the timer built by start. The bar only loops until stopProgressBar is called.
	 */
	public void startProgressBar(){
		jProgressBarRunning.setVisible(true);
		timer.start();
	}

	public void stopProgressBar(){
		// Resets the value to 0 and hides the bar, but leaves progress as it was, so the next run
		// carries on from there.
		timer.stop();
		jProgressBarRunning.setValue(0);
		jProgressBarRunning.setVisible(false);
	}

	public void enableTable(){
		jtCert.setEnabled(true);
	}
	
	public void disableTable(){
		jtCert.setEnabled(false);
	}
	
	public String getRestUrl() {
		return restUrl;
	}

	/**
	 * Gives out the check box itself, so other code can read whether CRL checking is selected.
	 */
	public JCheckBox getjCheckCRL() {
		return jCheckCRL;
	}

	/**
	 * The same model the table shows, so rows added through it appear in the table directly.
	 */
	public DefaultTableModel getModel() {
		return model;
	}

	public String getLastSearchPath() {
		return lastSearchPath;
	}

	public void setLastSearchPath(String lastSearchPath) {
		this.lastSearchPath = lastSearchPath;
	}

}

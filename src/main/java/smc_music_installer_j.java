/*
 * Shows an AWT window where the user picks the SMC application bundle and a music package folder,
 * checks both on disk, then hands the two paths to a RunningCommands thread that copies the files.
 * The two Browse buttons only fill the text fields, and the install button checks the fields again
 * before starting the copy. The widgets are static so that RunningCommands and the anonymous
 * listeners can reach them. mainFrame is set in main once the constructor returns and is used as
 * the parent of every dialog.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class smc_music_installer_j extends Frame {
	public static smc_music_installer_j mainFrame;
	
	public static Label lbl;
	public static TextField path;
	public static Button browse;

	public static TextField path2;
	public static Button browse2;
	
	/**
	 * RunningCommands swaps this button's listener for one that quits once the copy succeeds.
	 */
	public static Button install;

	public smc_music_installer_j() {
		super("");
		setTitle("Secret Maryo Chronicles music installer");
		setLayout(new BorderLayout());
		add(
			lbl = new Label("Welcome to the Secret Maryo Chronicles music installer for mac OS X.\n\nChoose the location of your SMC application below and proceed."),
			BorderLayout.NORTH);
		
		Panel pane1 = new Panel();
		pane1.setLayout(new FlowLayout(FlowLayout.LEFT));
		path = new TextField("/Applications/SMC.app", 50);
		pane1.add(path);
		browse = new Button("Browse...");
		pane1.add(browse);
		browse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				FileDialog fileDlg = new FileDialog(mainFrame, "Select SMC.app");
				fileDlg.show();
				
				// getFile returns null when the dialog is cancelled, and the field is then left
				// unchanged.
				if(fileDlg.getFile() == null)
					return;
				
				String file = fileDlg.getDirectory() + fileDlg.getFile();
				// Only the name is checked here. Whether the bundle really contains SMC data is
				// checked when installing.
				if(!file.endsWith(".app")) {
					JOptionPane.showMessageDialog(mainFrame, "\"" + fileDlg.getFile() + "\" is not an application.");
					return;
				}
				else {
					path.setText(file);
				}
			}
		});
		
		
		Panel pane2 = new Panel();
		pane2.setLayout(new FlowLayout(FlowLayout.LEFT));
		path2 = new TextField("(select path to music folder)", 50);
		pane2.add(path2);
		browse2 = new Button("Browse...");
		pane2.add(browse2);
		browse2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser fileDlg = new JFileChooser();
				fileDlg.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				if(fileDlg.showOpenDialog(browse2) != JFileChooser.APPROVE_OPTION || fileDlg.getSelectedFile() == null)
					return;
				
				String file = fileDlg.getSelectedFile().getAbsolutePath().trim();
				
				System.out.println(file);
				
				String finalValue;
				
				// Make sure we select the actual "music" folder, which can be either inside a data folder or inside
				// a high resolution package folder ending in "_high".
				if(file.endsWith("/music") || file.endsWith("/music/")) {
					finalValue = file;
				} else if(file.endsWith("/data") || file.endsWith("/data/")) {
					finalValue = file + "/music";
				} else if(file.endsWith("_high") || file.endsWith("_high/")) {
					finalValue = file + "/data/music";
				} else {
					JOptionPane.showMessageDialog(mainFrame, "Sorry, this is not a valid music files package.");
					return;
				}
				
				// Check for presence of music files folders
				try {
					// The derived folder must contain a game subfolder to count as a music
					// package.
					if(!(new java.io.File(finalValue + "/game/")).exists()) {
						System.out.println(finalValue + "/game/ does not exist");
						
						JOptionPane.showMessageDialog(mainFrame, "Sorry, this is not a valid music files package.");
						return;
					}
				} catch(SecurityException se) {
					JOptionPane.showMessageDialog(mainFrame, "You were denied access to this file by the system.\nCheck you have correct access privileges.");
					return;
				}
				
				// path2 changes only when every check passes, so a rejected choice keeps the
				// previous text.
				path2.setText(finalValue);
			}
		});
		
		
		Panel centerPane = new Panel();
		centerPane.setLayout(new FlowLayout(FlowLayout.LEFT));
		centerPane.add(pane1);
		centerPane.add(pane2);
		
		add(centerPane, BorderLayout.CENTER);
		
		install = new Button("Install music files");
		add(install, BorderLayout.SOUTH);
		
		
		setSize(600, 260);
		// Center Window on Screen
		setLocationRelativeTo(null);
		layout();
		pane1.layout();
		pane2.layout();
		setVisible(true);
		
		// This is the button's only listener, so RunningCommands' getActionListeners()[0] removes
		// exactly this one.
		install.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Check for presence of SMC application
					try {
						// Both fields can be typed into by hand, so they are checked again here
						// instead of relying on the Browse handlers.
						if(!(new java.io.File(path.getText() + "/Contents/Resources/data/")).exists()) {
							JOptionPane.showMessageDialog(mainFrame, "\"" + path.getText() + "\" is not a valid SMC application.");
							return;
						}
					} catch(SecurityException se) {
						JOptionPane.showMessageDialog(mainFrame, "You were denied access to this file by the system.\nCheck you have correct access privileges.");
						return;
					}
					
					// RunningCommands creates this folder with mkdir -p if it is missing, then
					// copies the package contents into it.
					String dest_path = path.getText() + "/Contents/Resources/data/music";
					
					System.out.println(dest_path);
					
					// Check for presence of music files folders
					try {
						// The placeholder text in path2 fails this check, so installing before
						// choosing a package only shows an error.
						if(!(new java.io.File(path2.getText() + "/game/")).exists()) {
							JOptionPane.showMessageDialog(mainFrame, "Sorry, this is not a valid music files package.");
							return;
						}
					} catch(SecurityException se) {
						JOptionPane.showMessageDialog(mainFrame, "You were denied access to this file by the system.\nCheck you have correct access privileges.");
						return;
					}

					
					String org_path = path2.getText();
					
					System.out.println(org_path);
					
					// The copy runs off the event thread so the window stays responsive. The paths
					// must be set before start(), because run() reads them.
					RunningCommands cmd = new RunningCommands();
					
					cmd.org_path = org_path;
					cmd.dest_path = dest_path;

					cmd.start();
				}
			}
		);
		
		addWindowListener(
			new WindowAdapter() {
				public void windowClosing(WindowEvent evt) {
					// Exiting here also ends a copy that is still running.
					System.exit(0);
				}
			}
		);
		
	}
	
	public void handleQuit() {
		System.exit(0);
	}
	
	public static void main(String[] args) {
		mainFrame = new smc_music_installer_j();
	}
}

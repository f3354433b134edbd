import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * Worker thread that creates the destination folder and copies the music package into it, keeping
 * the shell commands off the AWT event thread.
 */
class RunningCommands extends Thread {
	public String dest_path;
	public String org_path;
	
	public void run() {
		smc_music_installer_j.lbl.setText("Please wait, files are being copied...");
		
		smc_music_installer_j.browse.setEnabled(false);
		smc_music_installer_j.browse2.setEnabled(false);
		smc_music_installer_j.install.setEnabled(false);
		smc_music_installer_j.path.setEnabled(false);
		smc_music_installer_j.path2.setEnabled(false);
		
			try {
    			Runtime runtime= Runtime.getRuntime();
    			// This process is not waited for, so mkdir may still be running when cp starts.
    			runtime.exec(new String[]{
					"mkdir",
					"-p",
					dest_path
				});
				
				// The trailing "/." makes cp copy the folder's contents rather than the folder
				// itself, with BSD and GNU cp alike, whether or not mkdir has made the destination yet.
				Process p = runtime.exec(new String[]{
					"cp",
					"-R",
					org_path.trim() + "/.",
					dest_path
				});
				// cp's messages are read before waiting, and a failed copy ends up in the catch below.
				String errors = new String(p.getErrorStream().readAllBytes());
				if(p.waitFor() != 0)
					throw new Exception(errors.trim());
			
				smc_music_installer_j.lbl.setText("Done!");
				smc_music_installer_j.install.setLabel("Quit");
				
				
				smc_music_installer_j.install.setEnabled(true);
				// Drops the first registered listener, the install handler, so the button only
				// quits after success.
				smc_music_installer_j.install.removeActionListener(smc_music_installer_j.install.getActionListeners()[0]);

				smc_music_installer_j.install.addActionListener(
					new ActionListener() {
					
						public void actionPerformed(ActionEvent e) {
								System.exit(0);
						}
				});
			} catch(Exception ex) {
				JOptionPane.showMessageDialog(smc_music_installer_j.mainFrame, "Copying the help files failed.\n\nReason: " + ex.toString());
				ex.printStackTrace();
			}
	}



}

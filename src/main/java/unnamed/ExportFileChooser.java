package unnamed;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * One file chooser over a parent frame: save dialogs for exports (confirmFile, getFile) and open
 * dialogs for models (choose, getPath). It remembers its folder between uses.
 */
public class ExportFileChooser {
	private final JFrame parent;
	private final JFileChooser chooser = new JFileChooser(System.getProperty("user.dir"));

	public ExportFileChooser(JFrame parent) {
		this.parent = parent;
	}

	/**
	 * Shows only files ending in "." + ext (and folders); with allFiles, "All Files" stays offered.
	 */
	public void setFilter(String ext, String description, boolean allFiles) {
		// Drops the filters of an earlier call so they do not pile up.
		chooser.resetChoosableFileFilters();
		chooser.setAcceptAllFileFilterUsed(allFiles);
		FileNameExtensionFilter filter = new FileNameExtensionFilter(description + " (*." + ext + ")", ext);
		chooser.addChoosableFileFilter(filter);
		chooser.setFileFilter(filter);
	}

	/**
	 * Save dialog. The extension is appended when the name lacks it, and an existing file is
	 * replaced only if the user agrees. False when cancelled.
	 */
	public boolean confirmFile(String title, String ext) {
		chooser.setDialogTitle(title);
		// Declining to replace reopens the dialog with the adjusted name still selected; only
		// cancel ends the loop.
		while (chooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) {
			File file = chooser.getSelectedFile();
			// The check ignores case: with ext "xml", "Model.XML" is kept and "model" becomes
			// "model.xml".
			if (!file.getName().toLowerCase().endsWith("." + ext.toLowerCase())) {
				file = new File(file.getPath() + "." + ext);
				// Keeps the selection in step, so getFile returns the name with the extension.
				chooser.setSelectedFile(file);
			}
			if (!file.exists() || JOptionPane.showConfirmDialog(parent,
					"The file " + file.getName() + " exists. Replace it?", title,
					JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				return true;
			}
		}
		return false;
	}

	public File getFile() {
		return chooser.getSelectedFile();
	}

	/**
	 * Open dialog; false when cancelled.
	 */
	public boolean choose(String title) {
		chooser.setDialogTitle(title);
		return chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION;
	}

	/**
	 * The chosen file's path, or null when none is selected.
	 */
	public String getPath() {
		File file = chooser.getSelectedFile();
		return file == null ? null : file.getPath();
	}

	/**
	 * Selects the file at path; null clears the selection.
	 */
	public void setPath(String path) {
		if (path == null) {
			// The name field keeps its text on setSelectedFile(null); an empty file clears it.
			chooser.setSelectedFile(new File(""));
		}
		chooser.setSelectedFile(path == null ? null : new File(path));
	}

	/**
	 * Back to the start: no selection, the working folder.
	 */
	public void reset() {
		setPath(null);
		// Back to the working folder the chooser started in.
		chooser.setCurrentDirectory(new File(System.getProperty("user.dir")));
	}
}

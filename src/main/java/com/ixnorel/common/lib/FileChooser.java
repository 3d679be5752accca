package com.ixnorel.common.lib;

import java.awt.Component;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Open / save / folder dialogs that remember the last folder used.
 * 
 * The last folder is kept in the given Preferences under the given key; with a null Preferences or
 * key nothing is remembered. The extension may be given with or without its dot ("csv" or ".csv").
 * Every method returns null when the user cancels.
 */
public class FileChooser {

	private FileChooser() {
	}

	/**
	 * Let the user pick an existing file with the given extension.
	 * 
	 * @param parent		parent component of the dialog (may be null)
	 * @param prefs			preferences holding the last folder (may be null)
	 * @param prefKey		key of the last folder in prefs (may be null)
	 * @param description	description of the file type, e.g. "XML file"
	 * @param ext			file extension, e.g. "xml"
	 * @return the selected file, or null if cancelled
	 */
	public static File openFile(Component parent, Preferences prefs, String prefKey, String description, String ext) {
		JFileChooser chooser = createChooser(prefs, prefKey, description, ext);
		chooser.setDialogTitle("Open " + description);

		if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		File file = chooser.getSelectedFile();
		if (file == null) {
			return null;
		}
		storeFolder(prefs, prefKey, file.getAbsoluteFile().getParentFile());
		return file;
	}

	/**
	 * Let the user choose a file to write. The extension is added when missing, and an existing
	 * file is overwritten only after the user agreed.
	 * 
	 * @param parent		parent component of the dialog (may be null)
	 * @param prefs			preferences holding the last folder (may be null)
	 * @param prefKey		key of the last folder in prefs (may be null)
	 * @param description	description of the file type, e.g. "XML file"
	 * @param ext			file extension, e.g. "xml"
	 * @return the file to write, or null if cancelled
	 */
	public static File saveFile(Component parent, Preferences prefs, String prefKey, String description, String ext) {
		return saveFile(parent, prefs, prefKey, description, ext, null);
	}

	/**
	 * Same as {@link #saveFile(Component, Preferences, String, String, String)} with a file name
	 * proposed in the dialog.
	 * 
	 * @param defaultName	proposed file name, with or without the extension (may be null)
	 */
	public static File saveFile(Component parent, Preferences prefs, String prefKey, String description, String ext,
			String defaultName) {
		JFileChooser chooser = createChooser(prefs, prefKey, description, ext);
		chooser.setDialogTitle("Save " + description);
		String extension = normalizeExtension(ext);
		if (defaultName != null && !defaultName.isEmpty()) {
			chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), addExtension(defaultName, extension)));
		}

		while (true) {
			if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) {
				return null;
			}
			File file = chooser.getSelectedFile();
			if (file == null) {
				return null;
			}
			file = new File(file.getAbsoluteFile().getParentFile(), addExtension(file.getName(), extension));

			if (file.exists()) {
				int answer = JOptionPane.showConfirmDialog(parent,
						"The file \"" + file.getName() + "\" already exists. Overwrite it?",
						"Confirm overwrite", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
				if (answer == JOptionPane.NO_OPTION) {
					// Choose another name
					chooser.setSelectedFile(file);
					continue;
				}
				if (answer != JOptionPane.YES_OPTION) {
					return null;
				}
			}
			storeFolder(prefs, prefKey, file.getParentFile());
			return file;
		}
	}

	/**
	 * Let the user pick a folder.
	 * 
	 * @param parent		parent component of the dialog (may be null)
	 * @param prefs			preferences holding the last folder (may be null)
	 * @param prefKey		key of the last folder in prefs (may be null)
	 * @return the selected folder, or null if cancelled
	 */
	public static File selectFolder(Component parent, Preferences prefs, String prefKey) {
		JFileChooser chooser = new JFileChooser(getFolder(prefs, prefKey));
		chooser.setDialogTitle("Select folder");
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setAcceptAllFileFilterUsed(false);

		if (chooser.showDialog(parent, "Select") != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		File folder = chooser.getSelectedFile();
		if (folder == null) {
			return null;
		}
		storeFolder(prefs, prefKey, folder.getAbsoluteFile());
		return folder;
	}

	//======  H E L P E R S  =======

	private static JFileChooser createChooser(Preferences prefs, String prefKey, String description, String ext) {
		JFileChooser chooser = new JFileChooser(getFolder(prefs, prefKey));
		String extension = normalizeExtension(ext);
		if (!extension.isEmpty()) {
			FileNameExtensionFilter filter = new FileNameExtensionFilter(description + " (*." + extension + ")", extension);
			chooser.setFileFilter(filter);
		}
		return chooser;
	}

	/**
	 * @return the remembered folder, or null (the user's default folder) if there is none or it is
	 *         gone
	 */
	private static File getFolder(Preferences prefs, String prefKey) {
		if (prefs == null || prefKey == null) {
			return null;
		}
		String path = prefs.get(prefKey, null);
		if (path == null) {
			return null;
		}
		File folder = new File(path);
		return folder.isDirectory() ? folder : null;
	}

	private static void storeFolder(Preferences prefs, String prefKey, File folder) {
		if (prefs == null || prefKey == null || folder == null) {
			return;
		}
		prefs.put(prefKey, folder.getAbsolutePath());
	}

	/**
	 * @return the extension without its leading dot ("" for null)
	 */
	private static String normalizeExtension(String ext) {
		if (ext == null) {
			return "";
		}
		ext = ext.trim();
		while (ext.startsWith(".")) {
			ext = ext.substring(1);
		}
		return ext;
	}

	/**
	 * @return name with ".ext" appended unless it already ends with it (case ignored)
	 */
	private static String addExtension(String name, String extension) {
		if (extension.isEmpty() || name.toLowerCase().endsWith("." + extension.toLowerCase())) {
			return name;
		}
		return name + "." + extension;
	}
}

package com.ixnorel.common.lib;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Copies class-path resources (from a jar or from a folder) to real files, for code that needs a
 * file path: the PDF viewer, external tools. Existing files are replaced and missing parent
 * folders are created.
 */
public class FileExtractor {

	private FileExtractor() {
	}

	/**
	 * Copy a stream into a file. The stream is closed.
	 *
	 * @param in	source, e.g. getResourceAsStream(...) (null when the resource is missing)
	 * @param dest	file to write
	 * @return true if the file was written; false (error printed) if in is null or the copy failed
	 */
	public static boolean extractFile(InputStream in, File dest) {
		if (in == null) {
			System.err.println("FileExtractor: no source for " + dest);
			return false;
		}
		try (InputStream is = in) {
			copy(is, dest);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Copy every entry of a jar whose name starts with prefix into destDir, keeping the path below
	 * prefix. The jar is closed.
	 *
	 * @param jar		jar to read
	 * @param prefix	entry folder, e.g. "com/acme/resources/app/" (with its trailing '/')
	 * @param destDir	folder to write into
	 * @throws IOException if an entry can't be read or written
	 */
	public static void extractFiles(JarFile jar, String prefix, File destDir) throws IOException {
		try (JarFile jarFile = jar) {
			Enumeration<JarEntry> entries = jarFile.entries();
			while (entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();
				String name = entry.getName();
				if (!name.startsWith(prefix) || name.length() == prefix.length()) {
					continue;
				}
				File dest = new File(destDir, name.substring(prefix.length()));
				if (entry.isDirectory()) {
					dest.mkdirs();
				} else {
					try (InputStream is = jarFile.getInputStream(entry)) {
						copy(is, dest);
					}
				}
			}
		}
	}

	/**
	 * Copy the content of a folder, sub-folders included, into destDir.
	 *
	 * @param srcDir	folder to read
	 * @param destDir	folder to write into
	 * @throws IOException if srcDir is no folder or a file can't be copied
	 */
	public static void extractFiles(File srcDir, File destDir) throws IOException {
		File[] files = srcDir.listFiles();
		if (files == null) {
			throw new IOException("Not a folder: " + srcDir);
		}
		destDir.mkdirs();
		for (File file : files) {
			File dest = new File(destDir, file.getName());
			if (file.isDirectory()) {
				extractFiles(file, dest);
			} else {
				Files.copy(file.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	private static void copy(InputStream is, File dest) throws IOException {
		File parent = dest.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		Files.copy(is, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}

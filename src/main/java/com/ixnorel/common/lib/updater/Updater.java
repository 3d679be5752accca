package com.ixnorel.common.lib.updater;

import com.ixnorel.common.lib.Version;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the release list of a product from the update server.
 * <p>
 * The server is a folder given by the system property {@value #PROPERTY_URL} (a URL ending with
 * '/', e.g. "file:stubs/updater/" or "https://server/products/"); without it no list is read.
 * The list is a small XML file in that folder:
 * <pre>
 * &lt;releases&gt;
 * 	&lt;release&gt;
 * 		&lt;version&gt;1.26&lt;/version&gt;
 * 		&lt;file&gt;PRODUCT-1.26.zip&lt;/file&gt;
 * 	&lt;/release&gt;
 * &lt;/releases&gt;
 * </pre>
 * version is "hi.lo" as Version prints it; file is the release's file, relative to the list (or
 * a full URL).
 */
public class Updater {
	/** System property holding the location of the release lists */
	public static final String PROPERTY_URL = "updater.url";
	private static final int TIMEOUT_MS = 5000;

	private Updater() {
	}

	/**
	 * @param listName	name of the release list, e.g. "PRODUCT.xml"
	 * @return the newest release of the list; when the list can't be read, a release with version
	 *         0.00 and no file, which is never newer than the running version
	 */
	public static Release getLatestRelease(String listName) {
		List<Release> releases = getReleases(listName);
		if (releases.isEmpty()) {
			return new Release(new Version(), null);
		}
		return releases.get(0);
	}

	/**
	 * @param listName	name of the release list, e.g. "PRODUCT.xml"
	 * @return the releases of the list, newest first; empty (error printed) when the location is
	 *         not set or the list can't be read or has a malformed entry
	 */
	public static List<Release> getReleases(String listName) {
		List<Release> releases = new ArrayList<>();
		String location = System.getProperty(PROPERTY_URL);
		if (location == null || location.isEmpty()) {
			System.out.println("Updater: " + PROPERTY_URL + " not set, no release list read");
			return releases;
		}
		if (!location.endsWith("/")) {
			location += "/";
		}
		try {
			URL listUrl = new URL(new URL(location), listName);
			URLConnection connection = listUrl.openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			Document document;
			try (InputStream is = connection.getInputStream()) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				DocumentBuilder builder = factory.newDocumentBuilder();
				// Errors are reported once, below, not printed by the parser too.
				builder.setErrorHandler(new DefaultHandler());
				document = builder.parse(is);
			}
			NodeList nodes = document.getElementsByTagName("release");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element element = (Element) nodes.item(i);
				Version version = parseVersion(getText(element, "version"));
				releases.add(new Release(version, new URL(listUrl, getText(element, "file"))));
			}
		} catch (Exception e) {
			System.err.println("Updater: release list " + listName + " unreadable: " + e);
			releases.clear();
		}
		releases.sort(Comparator.comparingInt((Release r) -> r.getVersion().getVersionHi())
				.thenComparingInt(r -> r.getVersion().getVersionLo()).reversed());
		return releases;
	}

	/**
	 * @return the text of the first child element named tag
	 * @throws IOException if there is none
	 */
	private static String getText(Element element, String tag) throws IOException {
		NodeList nodes = element.getElementsByTagName(tag);
		if (nodes.getLength() == 0) {
			throw new IOException("<release> without <" + tag + ">");
		}
		return nodes.item(0).getTextContent().trim();
	}

	/**
	 * @param text	"hi.lo", e.g. "1.26"
	 * @throws IOException if text is not two numbers joined by a dot
	 */
	private static Version parseVersion(String text) throws IOException {
		String[] parts = text.split("\\.");
		try {
			if (parts.length == 2) {
				return new Version(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
			}
		} catch (NumberFormatException e) {
			// reported below
		}
		throw new IOException("bad version \"" + text + "\"");
	}
}

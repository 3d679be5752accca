/*
 * Pairs a classpath resource stream, opened through the class loader of Info, with the resource's
 * file name.
 */
package com.ixnorel.bm4.enduser.model;

import java.io.InputStream;

public class StreamResource {
	private final String mName;
	private final InputStream mInputStream;

	public StreamResource(String name) {
		mInputStream = Info.class.getClassLoader().getResourceAsStream(name);
		// Keeps only the text after the last '/', so "img/logo.png" gives "logo.png"; a name
		// without '/' is kept whole because lastIndexOf returns -1.
		mName = name.substring(name.lastIndexOf('/')+1, name.length());
	}

	public String getName() {
		return mName;
	}

	public InputStream getInputStream() {
		return mInputStream;
	}
}

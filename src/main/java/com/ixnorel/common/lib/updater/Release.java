package com.ixnorel.common.lib.updater;

import com.ixnorel.common.lib.Version;

import java.net.URL;

/**
 * One release of the list read by Updater: its version and where its file is.
 */
public class Release {
	private final Version mVersion;	/// version of the release
	private final URL mUrl;			/// file of the release (null for the "no release" entry)

	/**
	 * Constructor.
	 *
	 * @param version	version of the release
	 * @param url		file of the release, already resolved against the list's location
	 */
	public Release(Version version, URL url) {
		mVersion = version;
		mUrl = url;
	}

	public Version getVersion() {
		return mVersion;
	}

	/**
	 * @return where the release's file is downloaded from (null for the "no release" entry)
	 */
	public URL getUrl() {
		return mUrl;
	}

	/**
	 * @return the last part of the file's path, used as the name of the downloaded file
	 */
	public String getFileName() {
		if (mUrl == null) {
			return "";
		}
		String path = mUrl.getPath();
		return path.substring(path.lastIndexOf('/') + 1);
	}

	@Override
	public String toString() {
		return mVersion + " (" + getFileName() + ")";
	}
}

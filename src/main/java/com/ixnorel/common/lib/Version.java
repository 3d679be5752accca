package com.ixnorel.common.lib;

/**
 * Two-part version number "hi.lo" of a software or firmware (e.g. 1.25).
 * On the wire it is two bytes, hi first.
 */
public class Version {
	private final int mVersionHi;	/// major number
	private final int mVersionLo;	/// minor number (0-99 shown with two digits)

	/**
	 * Constructor. Version 0.00 (unknown).
	 */
	public Version() {
		this(0, 0);
	}

	/**
	 * Constructor.
	 *
	 * @param hi	major number
	 * @param lo	minor number
	 */
	public Version(int hi, int lo) {
		mVersionHi = hi;
		mVersionLo = lo;
	}

	/**
	 * Tell whether the given version is newer than this one: a.isNewer(b) is true when b is
	 * higher than a (hi compared first, then lo). Callers use it as
	 * installed.isNewer(available) to offer an update.
	 *
	 * @param other	version to compare with this one (null is never newer)
	 * @return true if other is newer than this version
	 */
	public boolean isNewer(Version other) {
		if (other == null) {
			return false;
		}
		if (other.mVersionHi != mVersionHi) {
			return other.mVersionHi > mVersionHi;
		}
		return other.mVersionLo > mVersionLo;
	}

	public int getVersionHi() {
		return mVersionHi;
	}

	public int getVersionLo() {
		return mVersionLo;
	}

	/**
	 * @return "hi.lo" with lo on two digits, e.g. "1.03", "1.25", so that the text sorts like
	 * the numbers (1.03 &lt; 1.19 &lt; 1.25)
	 */
	@Override
	public String toString() {
		return String.format("%d.%02d", mVersionHi, mVersionLo);
	}
}

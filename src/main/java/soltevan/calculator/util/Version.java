/*
 * Holds a major.minor version with an optional update part, built from ints or parsed from text.
 * Ordering and equality look at major and minor only, and there are three string or float forms.
 */
package soltevan.calculator.util;

public class Version {
	
	private int major;
	private int minor;
	private int update = 0;

	public Version(int major, int minor) {
		this.major = major;
		this.minor = minor;
	}
	
	public Version(int major, int minor, int update) {
		this.major = major;
		this.minor = minor;
		this.update = update;
	}

	/**
	 * Parses "5" as 5.0 and "5.1" as 5.1. With a third part, "5.1.3" yields minor 2 because the
	 * minor is incremented, and update stays 0.
	 */
	public Version(String txt) {
		//Read version syntax
		txt = txt.trim();
		int indexOfDot = txt.indexOf('.');
		if (indexOfDot == -1) {
			major = Integer.parseInt(txt);
		} else {
			major = Integer.parseInt(txt.substring(0, indexOfDot));
			txt = txt.substring(indexOfDot + 1);
			indexOfDot = txt.indexOf('.');
			if (indexOfDot == -1) {
				minor = Integer.parseInt(txt);
			} else {
				minor = Integer.parseInt(txt.substring(0, indexOfDot)) + 1;
			}
		}
	}

	/**
	 * Returns true only if major is larger, or majors are equal and minor is larger. For example,
	 * 5.2 vs 5.1 gives true, and 5.1 vs 5.1 gives false.
	 */
	public boolean isGreaterThan(Version other) {
		if (this.major < other.major)
			return false;
		if (this.major == other.major && this.minor <= other.minor)
			return false;
		return true;
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof Version) {
			Version otherVersion = (Version) other;
			return this.major == otherVersion.major && this.minor == otherVersion.minor;
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		// The update part is printed only when nonzero: 5.1.0 prints "5.1" and 5.1.2 prints
		// "5.1.2".
		return "" + major + "." + minor + (update == 0 ? "" : "." + update);
	}

	public float toFloat() {
		// Built through text, so minor 10 reads as ".10" and 5.10 gives the same float as 5.1.
		return Float.parseFloat(major + "." + minor);
	}

	public String toStringWithoutDot() {
		// No separator is used, so 5.1 gives "51".
		return "" + major + minor;
	}
}

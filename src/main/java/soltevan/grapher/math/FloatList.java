package soltevan.grapher.math;

import java.util.Arrays;

/**
 * A growable list of floats, used to collect vertex coordinates.
 */
class FloatList {

	float[] a = new float[192];
	int size;

	void add(double v) {
		if (size == a.length) {
			a = Arrays.copyOf(a, size * 2);
		}
		a[size++] = (float) v;
	}

	void add(double x, double y, double z) {
		add(x);
		add(y);
		add(z);
	}

	float[] toArray() {
		return Arrays.copyOf(a, size);
	}
}

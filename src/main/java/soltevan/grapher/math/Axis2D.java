package soltevan.grapher.math;

/**
 * The 2D sheet's axes: x and y only, on the plane z = 0.
 */
public class Axis2D extends Axis {

	Axis2D(Sheet sheet) {
		super(sheet);
	}

	@Override
	protected boolean is3D() {
		return false;
	}
}

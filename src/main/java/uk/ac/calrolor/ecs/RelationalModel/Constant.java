package uk.ac.calrolor.ecs.RelationalModel;

public class Constant extends Term {

	//constructors
	public Constant(String name, DataType type) {
		super(name, type);
	}

	/**
	 * The bare value, as written in rules and CSV rows.
	 */
	@Override
	public String toString() {
		return getName();
	}
}

package uk.ac.calrolor.ecs.RelationalModel;

public class Variable extends Term {

	//constructors
	public Variable(String name, DataType type) {
		super(name, type);
	}

	/**
	 * Written as ?name, the form the parser reads.
	 */
	@Override
	public String toString() {
		return "?" + getName();
	}
}

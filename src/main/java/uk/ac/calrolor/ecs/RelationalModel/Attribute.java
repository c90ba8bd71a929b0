/*
 * Holds one predicate column as a name and a DataType, prints it as name:TYPE, and compares by
 * both fields, so two columns with the same name but different types are unequal; hashCode mixes
 * the same two fields with the usual multiplier of 31 and counts a null field as 0.
 */
package uk.ac.calrolor.ecs.RelationalModel;

/**
 * A named, typed column of a predicate.
 */
public class Attribute {

	//instance vars
	private String name;
	private DataType type;

	//constructors
	public Attribute(String name, DataType type) {
		this.name = name;
		this.type = type;
	}

	//methods
	/**
	 * name:TYPE, the form the schema parser reads.
	 */
	public String getRepresentation() {
		return this.name + ":" + this.type;
	}

	@Override
	public String toString() {
		return getRepresentation();
	}

	//get-set
	public String getName() {
		return name;
	}

	public DataType getType() {
		return type;
	}

	//hashcode and equals
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Attribute other = (Attribute) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		// Enum constants are singletons, so an identity check is enough and also covers a null
		// type on either side.
		if (type != other.type)
			return false;
		return true;
	}
}

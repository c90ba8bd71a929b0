package uk.ac.calrolor.ecs.RelationalModel;

/**
 * A named, typed argument of an atom: a Variable or a Constant.
 */
public abstract class Term {

	//instance vars
	private String name;
	private DataType type;

	//constructors
	public Term(String name, DataType type) {
		this.name = name;
		this.type = type;
	}

	//methods
	/**
	 * A null type matches only a null type.
	 */
	public boolean hasType(DataType type) {
		return this.type == type;
	}

	public String toGQRFormat() {
		return this.name;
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
		Term other = (Term) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (type != other.type)
			return false;
		return true;
	}
}

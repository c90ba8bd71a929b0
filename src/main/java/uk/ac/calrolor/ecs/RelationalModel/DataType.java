package uk.ac.calrolor.ecs.RelationalModel;

/**
 * Column and term types. Schema files name them as written here.
 */
public enum DataType {
	DOUBLE, STRING, INTEGER, SYMBOL
}

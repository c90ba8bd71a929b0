package uk.ac.calrolor.ecs.RelationalModel.examples;

/**
 * Entry point whose body is empty, so running it has no effect.
 */
public class ParsingExample {

	public static void main(String[] args) {
	}

}

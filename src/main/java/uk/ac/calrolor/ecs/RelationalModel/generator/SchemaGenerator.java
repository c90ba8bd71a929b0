/*
 * Builds a random relational schema and can write it to a text file. Each call to
 * getSchema(boolean) first sets a column budget per type from the percentages and then creates
 * numRelations predicates, named S1.. or T1... The predicates draw their column types from that
 * shared budget, so one predicate's columns reduce what the later ones can use. The file-writing
 * overload builds a schema this way and prints it to source_schema.txt or target_schema.txt.
 */
package uk.ac.calrolor.ecs.RelationalModel.generator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Random;

import uk.ac.calrolor.ecs.RelationalModel.Attribute;
import uk.ac.calrolor.ecs.RelationalModel.DataType;
import uk.ac.calrolor.ecs.RelationalModel.DatabaseSchema;
import uk.ac.calrolor.ecs.RelationalModel.Predicate;
import uk.ac.calrolor.ecs.RelationalModel.PredicateSignature;

public class SchemaGenerator {
	private int numRelations;
	private int minArity;
	private int maxArity;
	private int maxTerms;//maximum number of columns over all relations
	private double pctDbl;
	private double pctStr;
	private double pctInt;
	private double pctSym;
	/**
	 * Columns of each type still allowed, by index: 0 double, 1 string, 2 integer, 3 symbol;
	 * generatePredicateSignature lowers them as it places columns.
	 */
	private ArrayList<Long> remainingTypes;
	
	public SchemaGenerator(int numRelations, int minSize, int maxSize, double pctDbl, double pctStr, double pctInt, double pctSym) throws Exception {
		this.numRelations = numRelations;
		this.minArity = minSize;
		this.maxArity = maxSize;
		// For example, maxArity 4 and 5 relations give maxTerms 20, and pctDbl 0.25 then allows
		// round(5.0) = 5 double columns.
		this.maxTerms = this.maxArity*this.numRelations;
		// A sum below 1 is accepted, but the budget may then run out before every column has a
		// type, which generatePredicateSignature reports with an exception.
		if(pctStr + pctInt + pctSym + pctDbl > 1) {
			throw new Exception("The percentages of column types can't sum to more than 1");
		}
		this.pctDbl = pctDbl;
		this.pctStr = pctStr;
		this.pctInt = pctInt;
		this.pctSym = pctSym;
	}
	
	public DatabaseSchema getSchema(boolean isTarget) {
		//counter for the number of relations
		int i;
		DatabaseSchema schema;
		
		// The budget is rebuilt on every call, so each schema starts with the full budget.
		this.remainingTypes = new ArrayList<Long>();
		this.remainingTypes.add(Math.round(this.pctDbl*this.maxTerms));
		this.remainingTypes.add(Math.round(this.pctStr*this.maxTerms));
		this.remainingTypes.add(Math.round(this.pctInt*this.maxTerms));
		this.remainingTypes.add(Math.round(this.pctSym*this.maxTerms));

		schema = new DatabaseSchema(isTarget);
		
		//generate numRelations relations, i is an indicator and will be part of the predicate name
		for(i=0; i<this.numRelations; i++) {
			schema.add(this.generatePredicate(isTarget, i+1));
		}
		return schema;
	}
	
	public void getSchema(File outputDirectory, boolean isTarget) {
		
		DatabaseSchema schema = this.getSchema(isTarget);
		
		File schemaFile;
		if(isTarget)	{
			schemaFile = new File(outputDirectory, "target_schema.txt");
			schemaFile.getParentFile().mkdirs();
		}
		else { //otherwise the source schema is written
			schemaFile = new File(outputDirectory, "source_schema.txt");
			schemaFile.getParentFile().mkdirs();
		}
		
		PrintWriter writer;
		try {
			writer = new PrintWriter(schemaFile);
			writer.println(schema.toString());
			writer.flush();
			writer.close();
		} catch (FileNotFoundException e) {
			throw new UncheckedIOException(e);
		}
	}
	
	private Predicate generatePredicate(boolean isTarget, int predCount) {
		String prefix;
		if(isTarget) {
			prefix = "T";
		}
		else {
			prefix = "S";
		}
		return new Predicate(prefix+predCount, this.generatePredicateSignature());
	}

	private PredicateSignature generatePredicateSignature() {
		Random rand = new Random();
		// Both ends are included: minArity 2 and maxArity 4 give nextInt(3)+2, which is 2, 3 or 4;
		// nextInt throws if maxArity is below minArity.
		int arity = rand.nextInt(this.maxArity - this.minArity + 1) + this.minArity;
		int i, typeIndex;
		ArrayList<Attribute> attributes = new ArrayList<Attribute>();
		
		for(i=0; i<arity; i++) {
			// Checked before the draw so that the retry loop below always has a type with a
			// positive budget and ends.
			if(this.remainingTypes.stream().allMatch(remaining -> remaining <= 0)) {
				throw new RuntimeException("The percentages of column types leave too few columns for " + this.numRelations + " relations");
			}
			typeIndex = rand.nextInt(this.remainingTypes.size());
			while(!this.isTypeAvailable(typeIndex)) {
				typeIndex = rand.nextInt(this.remainingTypes.size());
			}
			//if this type exists and is available ...
			this.remainingTypes.set(typeIndex, this.remainingTypes.get(typeIndex)-1);//reduce the number of remaining occurrences of this value by 1
	        // The case numbers follow the order in which getSchema adds the four budgets.
	        switch(typeIndex) {
				case 0: attributes.add(new Attribute("c"+i, DataType.DOUBLE));
						break;
				case 1: attributes.add(new Attribute("c"+i, DataType.STRING));
						break;
				case 2: attributes.add(new Attribute("c"+i, DataType.INTEGER));
						break;
				case 3: attributes.add(new Attribute("c"+i, DataType.SYMBOL));
						break;
	        }
		}
		return new PredicateSignature(attributes);
	}
	
	private boolean isTypeAvailable(int index) {
		if(this.remainingTypes.get(index)>0) {
			return true;
		}
		else {
			return false;
		}
	}
}

package uk.ac.calrolor.ecs.RelationalModel.generator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang3.RandomStringUtils;

import uk.ac.calrolor.ecs.RelationalModel.Atom;
import uk.ac.calrolor.ecs.RelationalModel.ConjunctiveQuery;
import uk.ac.calrolor.ecs.RelationalModel.Constant;
import uk.ac.calrolor.ecs.RelationalModel.DataType;
import uk.ac.calrolor.ecs.RelationalModel.Exceptions.InconsistentAtomException;
import uk.ac.calrolor.ecs.RelationalModel.Predicate;
import uk.ac.calrolor.ecs.RelationalModel.Term;
import uk.ac.calrolor.ecs.RelationalModel.Variable;

public class DataGenerator {
	private HashMap<Predicate, ArrayList<Atom>> data;
	private HashMap<Predicate, HashSet<Atom>> subGoals;
	private HashMap<Variable, ArrayList<Constant>> existentialValues;
	private HashMap<Variable, ArrayList<Constant>> distinguishedValues;
	
	public DataGenerator() {
		data = new HashMap<Predicate, ArrayList<Atom>>();
		subGoals = new HashMap<Predicate, HashSet<Atom>>();
		existentialValues = new HashMap<Variable, ArrayList<Constant>>();
		distinguishedValues = new HashMap<Variable, ArrayList<Constant>>();
	}
	
	/**
	 * This method is responsible for calling module specific data generation methods.
	 * Initially, needed structures for query processing are created. Then, value pools
	 * are populated. Finally, synthesized data is printed.
	 * 
	 * @param outputDirectory
	 * @param query
	 * @param extValueSize
	 * @param disValueSize
	 * @param tuplesPerPredicate
	 */
public void generateData(File outputDirectory, ConjunctiveQuery query, int extValueSize, int disValueSize, int tuplesPerPredicate) {
		
		data = new HashMap<Predicate, ArrayList<Atom>>();
		subGoals = new HashMap<Predicate, HashSet<Atom>>();
		existentialValues = new HashMap<Variable, ArrayList<Constant>>();
		distinguishedValues = new HashMap<Variable, ArrayList<Constant>>();
		
		populateSubGoals(query);
		populateExtVariables(query, extValueSize);
		populateDistVariables(query, disValueSize);
		populateData(tuplesPerPredicate);
		printCSVData(outputDirectory);
		
	}
	
	public void generateData(File outputDirectory, List<ConjunctiveQuery> queries, int extValueSize, int disValueSize, int tuplesPerPredicate) {
		
		data = new HashMap<Predicate, ArrayList<Atom>>();
		subGoals = new HashMap<Predicate, HashSet<Atom>>();
		existentialValues = new HashMap<Variable, ArrayList<Constant>>();
		distinguishedValues = new HashMap<Variable, ArrayList<Constant>>();
		
		// The subgoals of all queries are merged per predicate. A variable equal to one from an
		// earlier query has its value pool replaced by the later query's pool.
		for (ConjunctiveQuery query : queries) {
			populateSubGoals(query);
			populateExtVariables(query, extValueSize);
			populateDistVariables(query, disValueSize);
		}
		
		populateData(tuplesPerPredicate);
		printCSVData(outputDirectory);
		
	}
	
	/**
	 * The relevant subgoals of the passed query are separated by predicate
	 * and stored in a HashMap for easier data population.
	 * 
	 * @param query
	 */
	private void populateSubGoals(ConjunctiveQuery query) {
		
		for (Atom atom : query.getBody()) {
			Predicate pred = atom.getPredicate();
			
			if (subGoals.containsKey(pred)) {
				HashSet<Atom> atoms = subGoals.get(pred);
				atoms.add(atom);
				subGoals.put(pred, atoms);
				
			} else {
				HashSet<Atom> atoms = new HashSet<Atom>();
				atoms.add(atom);
				subGoals.put(pred, atoms);
			}
			
		}
		
	}
	
	/**
	 * Constant value pools for existential variables of the passed query are  
	 * populated for data synthesis purposes.
	 * 
	 * @param query
	 * @param extValueSize
	 */
	private void populateExtVariables(ConjunctiveQuery query, int extValueSize) {
		
		for (Term term : query.getExistentialVariables()) {
			Variable var = (Variable) term;
			
			// The appropriate random values are getting populated for each variable
			ArrayList<Constant> values = getRandomValuePool(extValueSize, var.getType());
			existentialValues.put(var, values);
		}
		
	}
	
	/**
	 * Constant value pools for distinguished variables of the passed query are  
	 * populated for data synthesis purposes.
	 * 
	 * @param query
	 * @param disValueSize
	 */
	private void populateDistVariables(ConjunctiveQuery query, int disValueSize) {
		
		for (Term term : query.getDistinguishedVariables()) {
			Variable var = (Variable) term;
			
			// The appropriate random values are getting populated for each variable
			ArrayList<Constant> values = getRandomValuePool(disValueSize, var.getType());
			distinguishedValues.put(var, values);
			
		}
		
	}
	
	/** 
	 * This method is responsible for producing random values for different
	 * data types.
	 * 
	 * @param size
	 * @param type
	 * @return
	 */
	private ArrayList<Constant> getRandomValuePool(int size, DataType type) {
		// Values are drawn independently and may repeat, so size bounds the pool rather than its
		// number of distinct values.
		ArrayList<Constant> terms = new ArrayList<Constant>();
		Random rand = new Random();
		
		switch (type) {
		case DOUBLE: 
			/*
			 * The random values which are generated for doubles are all between 0 and 1
			 * At the expense of losing diversity, the implementation can be modified to
			 * produce larger values
			 */
			for (int i = 0; i < size; i++) {
				// Values lie in [0, 1).
				Constant term = new Constant("" + rand.nextDouble(), DataType.DOUBLE);
				terms.add(term);
			}
			break;
		case STRING:
			/*
			 * The strings generated by this method contain letters and numbers
			 * (both uppercase and lowercase) and have a length of 10 characters
			 */
			for (int i = 0; i < size; i++) {
				Constant term = new Constant(RandomStringUtils.random(10, true, true), DataType.STRING);
				terms.add(term);
			}
			break;
		case INTEGER:
			for (int i = 0; i < size; i++) {
				// Integers span the full int range, negatives included.
				Constant term = new Constant("" + rand.nextInt(), DataType.INTEGER);
				terms.add(term);
			}
			break;
		case SYMBOL:
			/*
			 * The symbols which are added into the data set follow similar rules as the strings 
			 */
			for (int i = 0; i < size; i++) {
				Constant term = new Constant(RandomStringUtils.random(10, true, true), DataType.SYMBOL);
				terms.add(term);
			}
			break;
		// Any other type yields an empty pool.
		default:
			break;
		
		}
		
		return terms;
	}
	
	/**
	 * This method is responsible from populating the different tables of the data set
	 * with tuples.
	 * 
	 * @param tuplesPerPredicate
	 */
	private void populateData(int tuplesPerPredicate) {
		Random rand = new Random();
		
		/* 
		 * The number of tuples added to each table is equal to the number
		 * passed to the method.
		 */
		for (int i = 0; i < tuplesPerPredicate; i++) {
			
			// For each table, data are added
			for (Predicate pred : subGoals.keySet()) {
				
				/*
				 * In order to select at random a sub-goal from the set of subgoals relevant to
				 * each predicate, an iterator is initialized at a random position in the set
				 */
				Iterator<Atom> iter = subGoals.get(pred).iterator();
				// randomIndex lies in 0..size-1. For example, with 3 subgoals and an index of 2,
				// two atoms are skipped and the third is used.
				int randomIndex = rand.nextInt(subGoals.get(pred).size());
				
				for (int j = 0; j < randomIndex; j++) {
					iter.next();
				}
				
				ArrayList<Term> factValues = new ArrayList<Term>();
				
				Atom atom = iter.next(); 
				
				for (int j = 0; j < atom.getTerms().size(); j++) {
					Term t = atom.getTerm(j);
					
					if (t instanceof Variable) {
						Variable var = (Variable) t;
						
						// Existential pools are checked first, so a variable present in both maps
						// draws from its existential pool. Every variable of a subgoal must be in
						// one of the two maps, and each pool must hold at least one value, or
						// nextInt fails.
						if (existentialValues.containsKey(var)) {
							ArrayList<Constant> pool = existentialValues.get(var);
							factValues.add(pool.get(rand.nextInt(pool.size())));
							
						} else {
							ArrayList<Constant> pool = distinguishedValues.get(var);
							factValues.add(pool.get(rand.nextInt(pool.size())));
						}
						
					} else {
						// Constants in a subgoal are copied into every fact unchanged.
						factValues.add(t);
					}
					
				}
				
				try {
					Atom fact = new Atom(pred, factValues);
					
					// The newly generated tuple is appended in the appropriate table
					if (data.containsKey(pred)) {
						ArrayList<Atom> rows = data.get(pred);
						rows.add(fact);
						data.put(pred, rows);
						
					} else {
						ArrayList<Atom> rows = new ArrayList<Atom>();
						rows.add(fact);
						data.put(pred, rows);
					}
					
				} catch (InconsistentAtomException e) {
					e.printStackTrace();
				}
				
			}
		}
		
	}
	
	/**
	 * This method is responsible for printing the data
	 * The file naming is done after the name of each predicate
	 * 
	 * @param outputDirectory
	 */
	private void printCSVData(File outputDirectory) {
		
		for (Predicate pred : data.keySet()) {
			File factFile = new File(outputDirectory, pred.getName() + ".csv");
			factFile.getParentFile().mkdirs();
			
			try {
				// PrintWriter truncates an existing file of the same name. The first line is the
				// signature header, followed by one line per fact.
				PrintWriter writer = new PrintWriter(factFile);
				
				writer.println(pred.getSignature().toCSV());
				
				for (Atom fact : data.get(pred)) {
					writer.println(fact.toCSV());
				}
				
				writer.flush();
				writer.close();
				
			} catch (FileNotFoundException e) {
				throw new UncheckedIOException(e);
			}
			
		}
		
	}
	
}

package uk.ac.calrolor.ecs.RelationalModel.generator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;

import uk.ac.calrolor.ecs.RelationalModel.Atom;
import uk.ac.calrolor.ecs.RelationalModel.Attribute;
import uk.ac.calrolor.ecs.RelationalModel.ConjunctiveQuery;
import uk.ac.calrolor.ecs.RelationalModel.Constant;
import uk.ac.calrolor.ecs.RelationalModel.DataType;
import uk.ac.calrolor.ecs.RelationalModel.DatabaseSchema;
import uk.ac.calrolor.ecs.RelationalModel.Exceptions.InconsistentAtomException;
import uk.ac.calrolor.ecs.RelationalModel.Exceptions.QueryGenerationException;
import uk.ac.calrolor.ecs.RelationalModel.Predicate;
import uk.ac.calrolor.ecs.RelationalModel.PredicateSignature;
import uk.ac.calrolor.ecs.RelationalModel.Term;
import uk.ac.calrolor.ecs.RelationalModel.Variable;

/**
 * Base for random conjunctive query generators over a schema. Subclasses build the body, and this
 * class supplies the head, the distinguished variables and file output. Instances keep state
 * between calls and are not meant for concurrent use.
 */
public abstract class QueryGenerator {

	
	protected DatabaseSchema schema;

	/**
	 * Counter for existential variable names (E0, E1, ...), so each newly created existential
	 * variable gets a distinct name.
	 */
	protected int numExt;
	/**
	 * Index of the next query. It names both the output file q<n>.txt and the head predicate Q<n>,
	 * and is incremented only after a query is fully built.
	 */
	protected int numQueries;
	/**
	 * Distinguished variables not yet placed in a body, grouped by type. Placing one moves it from
	 * here into usedDist.
	 */
	protected HashMap<DataType, ArrayList<Variable>> distPool;
	protected HashSet<Variable> usedDist;
	
	protected abstract HashSet<Atom> generateBody(int numJoins) throws QueryGenerationException;
	
	public QueryGenerator(DatabaseSchema schema) {
		this.schema = schema;
		this.numQueries = 0;
		this.numExt = 0;
		this.distPool = new HashMap<DataType, ArrayList<Variable>>();
		this.usedDist = new HashSet<Variable>();
	}
	
	public void generateQuery(String outputDirectory, int numJoins, int numDist) throws QueryGenerationException {
		// numQueries is read before generateQuery increments it, so the file index matches the
		// head predicate, e.g. q3.txt holds Q3.
		File queryFile = new File(outputDirectory + "/q" + this.numQueries + ".txt");
		queryFile.getParentFile().mkdirs();
		
		ConjunctiveQuery query = this.generateQuery(numJoins, numDist);
		
		PrintWriter writer;
		try {
			writer = new PrintWriter(queryFile);
			writer.println(query);
			writer.flush();
			writer.close();
		} catch (FileNotFoundException e) {
			throw new UncheckedIOException(e);
		}
	}
	
	/**
	 * Builds one query and regenerates everything until every one of the numDist distinguished
	 * variables occurs in the body, for at most 100000 attempts. With numDist 0 the first attempt is
	 * always accepted.
	 */
	public ConjunctiveQuery generateQuery(int numJoins, int numDist) throws QueryGenerationException {
		ConjunctiveQuery query = new ConjunctiveQuery();
		query.setDependency(false);
		
		HashSet<Atom> head = new HashSet<Atom>();
		HashSet<Atom> body = new HashSet<Atom>();
		
		// Order matters: the head reads distPool, and generateBody then empties it through
		// updateDistVars, so the head must be built in between.
		this.populateDistinguishedVars(numDist);

		head = this.generateHead(this.numQueries);
		body = this.generateBody(numJoins);

		
		// Each retry draws new variables and types. numExt is reset only here, not between
		// queries. The body asked for may never hold them all, so the retries are bounded.
		int tries = 1;
		while(this.usedDist.size()<numDist) {
			if(tries++ == 100000) {
				throw new QueryGenerationException("The " + numDist + " distinguished variables found no place in the body in 100000 tries");
			}
			this.populateDistinguishedVars(numDist);
			this.numExt = 0;
			head = this.generateHead(this.numQueries);
			body = this.generateBody(numJoins);
		}

		query.setHead(head);
		query.setBody(body);
		this.numQueries++;
		return query;
	}
	
	/**
	 * Builds the single head atom Q<index>(...) with columns c0..c(n-1) typed like the variables.
	 * Terms follow HashMap iteration over types, so D0, D1, ... need not appear in numeric order.
	 */
	protected HashSet<Atom> generateHead(int queryIndex) throws QueryGenerationException {
		ArrayList<Term> terms = new ArrayList<Term>();
		ArrayList<Attribute> columns = new ArrayList<Attribute>();
		
		//prepare list of terms by putting all distinguished variables into a list
		for(ArrayList<Variable> l : this.distPool.values()) {
			terms.addAll(l);
		}
		
		//prepare list of attributes, one for each term
		for(int i=0; i<terms.size(); i++) {
			columns.add(new Attribute("c"+i, terms.get(i).getType()));
		}
				
		//now create the single atom that goes to the query head
		PredicateSignature sig = new PredicateSignature(columns);
		Predicate pred = new Predicate("Q"+queryIndex, sig);
		Atom headAtom;
		try {
			headAtom = new Atom(pred, terms);
			
			//finally, add the atom to the set of head atoms
			HashSet<Atom> head = new HashSet<Atom>();
			head.add(headAtom);
			return head;
		} catch (InconsistentAtomException e) {
			throw new QueryGenerationException(e);
		}

	}
	
	/**
	 * True when a predicate outside used has a column of the type of one of the atom's variables
	 * that are not unavailable, so a new atom could still join the atom.
	 */
	protected boolean hasJoinablePredicate(HashSet<Predicate> used, Atom atom, HashSet<Variable> unavailable) {
		for(Predicate pred : this.schema.getPredicates()) {
			for(Attribute attr : pred.getSignature().getAttributes()) {
				for(Variable v : atom.getVariables()) {
					if(!used.contains(pred) && !unavailable.contains(v) && v.hasType(attr.getType())) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	protected Predicate getRandomPredicate() {
		Random rand = new Random();
		HashSet<Predicate> predicates = this.schema.getPredicates();//list of schema predicates
		Iterator<Predicate> iter = predicates.iterator();
		// nextInt throws IllegalArgumentException when the schema has no predicates. Otherwise
		// each predicate is equally likely, reached by walking the set iterator.
		int randomIndex = rand.nextInt(predicates.size());
		for(int i=0; i<randomIndex; i++) {
			iter.next();
		}
		return iter.next();
	}

	/**
	 * Replaces the pool with numDist fresh variables D0..D(numDist-1) of random types. For
	 * example, numDist 3 could give {INTEGER:[D0,D2], STRING:[D1]}. usedDist is cleared so it
	 * counts only this attempt.
	 */
	protected void populateDistinguishedVars(int numDist) {
		this.distPool = new HashMap<DataType, ArrayList<Variable>>();
		this.usedDist = new HashSet<Variable>();
		Random rand = new Random();

		DataType[] types = DataType.values();
		for(int i=0; i<numDist; i++) {
			int index = rand.nextInt(types.length);
			DataType type = types[index];
			Variable var = new Variable("D"+i, type);
			ArrayList<Variable> pool;
			if(this.distPool.containsKey(type)) {
				pool = this.distPool.get(type);
			}
			else {
				pool = new ArrayList<Variable>();
			}
			pool.add(var);
			this.distPool.put(type, pool);
		}
	}
	
	/**
	 * Fills each column with a same-typed distinguished variable still in the pool or a fresh
	 * existential one. For example, an INTEGER column with pool [D0,D2] plus E5 picks each with
	 * probability 1/3. A fresh E variable is numbered even when not picked.
	 */
	protected Atom createAtomForPredicate(Predicate pred, HashSet<Variable> unavailable) throws InconsistentAtomException {
		PredicateSignature sig = pred.getSignature();
		ArrayList<Term> terms = new ArrayList<Term>();
		Variable var;
		Random rand = new Random();
		HashSet<Variable> used = new HashSet<Variable>();

		for(int i=0; i<sig.getArity(); i++) {
			DataType type = sig.getAttribute(i).getType();
			ArrayList<Variable> pool = new ArrayList<Variable>();
			ArrayList<Variable> distVars = null;
			if(this.distPool.containsKey(type)) {
				distVars = this.distPool.get(type);
				if(distVars!=null) {
					pool.addAll(distVars);//if there exist some distinguished variables, use them too
				}
			}
			Variable extVar = new Variable("E"+this.numExt, type);
			pool.add(extVar);
			this.numExt++;

			
			//pick a random variable from the pool of distinguished and existential variables
			var = pool.get(rand.nextInt(pool.size()));
			
			//if the variable picked above is "unavailable", at this point var will be set to extVar
			if(unavailable.contains(var) || used.contains(var)) {
				var = extVar;
			}

			terms.add(var);
			// Only distinguished variables need tracking, because every existential variable is
			// fresh for its column.
			if(distVars!=null && distVars.contains(var)) {
				used.add(var);
			}
		}
		return new Atom(pred, terms);
	}
	
	/**
	 * Marks the atom's distinguished variables as placed so later atoms cannot pick them.
	 * usedDist's size decides whether generateQuery retries.
	 */
	protected void updateDistVars(Atom atom) {
		for(Variable v : atom.getVariables()) {
			ArrayList<Variable> distVars = this.distPool.get(v.getType());
			if(distVars!=null && distVars.contains(v)) {
				distVars.remove(v);
				this.distPool.put(v.getType(), distVars);
				this.usedDist.add(v);
			}
		}
	}
	
	/**
	 * True when two distinct atom objects, compared by reference, share at least one column type.
	 */
	protected boolean isJoinable(Atom first, Atom second) {
		//if the atoms are the same, return false
		if(first==second) {
			return false;
		}
		
		//check if the atoms have any term of the same type, if they do, return true
		HashSet<DataType> firstTypes = first.getTypes();
		HashSet<DataType> secondTypes = second.getTypes();
		HashSet<DataType> intersection = new HashSet<DataType>(firstTypes);
		intersection.retainAll(secondTypes);
		return (!intersection.isEmpty());
	}

	
	/**
	 * Writes the query as SQL to outputDirectory/query.sql, overwriting any earlier file. Each
	 * distinguished variable is selected through the first body column it occurs in; one missing
	 * from the body is left out of SELECT.
	 */
	public static void printSQL(ConjunctiveQuery query, File outputDirectory) {
		HashSet<Variable> distVars = new HashSet<Variable>();
		HashMap<Variable, ArrayList<String>> columnMappings = new HashMap<Variable, ArrayList<String>>();
		HashMap<Constant, ArrayList<String>> columnConstraints = new HashMap<Constant, ArrayList<String>>();
		HashSet<String> predicates = new HashSet<String>();
		
		//find all distinguished variables
		for(Term t : query.getDistinguishedVariables()) {
			distVars.add((Variable)t);
		}
		
		//find columns for each variable
		for(Atom a:query.getBody()) {
			// A predicate already in the FROM clause is read again under an alias, so a self-join
			// compares two rows of its table.
			String table = a.getPredicate().getName();
			if(!predicates.add(table)) {
				table = table + "_" + predicates.size();
				predicates.add(a.getPredicate().getName() + " AS " + table);
			}
			
			for(int i = 0; i < a.getPredicate().getSignature().getArity(); i++ ) {
				if(a.getTerm(i) instanceof Variable) {
					Variable var = (Variable)a.getTerm(i);
					if(columnMappings.containsKey(var)) {
						ArrayList<String> columns = columnMappings.get(var);
						columns.add(table+"."+a.getPredicate().getSignature().getAttribute(i).getName());
						columnMappings.put(var, columns);
					}
					else {
						ArrayList<String> columns = new ArrayList<String>();
						columns.add(table+"."+a.getPredicate().getSignature().getAttribute(i).getName());
						columnMappings.put(var, columns);
					}
				}
				else if(a.getTerm(i) instanceof Constant) {
					Constant con = (Constant)a.getTerm(i);
					if(columnConstraints.containsKey(con)) {
						ArrayList<String> columns = columnConstraints.get(con);
						columns.add(table+"."+a.getPredicate().getSignature().getAttribute(i).getName());
						columnConstraints.put(con, columns);
					}
					else {
						ArrayList<String> columns = new ArrayList<String>();
						columns.add(table+"."+a.getPredicate().getSignature().getAttribute(i).getName());
						columnConstraints.put(con, columns);
					}
				}
			}
		}
		StringBuilder builder = new StringBuilder();
		builder.append("SELECT DISTINCT ");
		//add Select clause
		String prefix = "";
		for(Variable v:distVars) {
			if(columnMappings.containsKey(v)) {
				builder.append(prefix);
				builder.append(columnMappings.get(v).get(0));
				prefix = ", ";
			}
		}
		
		//add From clause
		builder.append(" FROM ");
		prefix = "";
		for(String s:predicates) {
			builder.append(prefix);
			builder.append(s);
			prefix =", ";
		}
		
		//add Where clause, left out when there is no condition
		// prefix is not reset before the constant conditions, so they are joined with AND after
		// the variable equalities.
		prefix = " WHERE ";
		//first for variables
		for(Variable v:columnMappings.keySet()) {
			ArrayList<String> columns = columnMappings.get(v);
			if(columns.size()>1) {
				// A variable in k columns yields k-1 chained equalities. For example, [S1.c0,
				// S2.c1, S3.c0] gives "S1.c0 = S2.c1 AND S2.c1 = S3.c0".
				for(int i=1; i<columns.size(); i++) {
					builder.append(prefix);
					builder.append(columns.get(i-1)+" = "+columns.get(i));
					prefix = " AND ";
				}
			}
		}
		
		//then for constants
		for(Constant c: columnConstraints.keySet()) {
			ArrayList<String> columns = columnConstraints.get(c);
			for(int i=0; i<columns.size(); i++) {
				builder.append(prefix);
				builder.append(columns.get(i)+" = "+c.getName());
				prefix = " AND ";
			}
		}

		builder.append(";");
		
		File queryFile = new File(outputDirectory, "query.sql");
		queryFile.getParentFile().mkdirs();
		
		PrintWriter writer;
		try {
			writer = new PrintWriter(queryFile);
			writer.println(builder.toString());
			writer.flush();
			writer.close();
		} catch (FileNotFoundException e) {
			throw new UncheckedIOException(e);
		}
	}
}

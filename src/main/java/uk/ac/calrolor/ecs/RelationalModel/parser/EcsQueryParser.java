package uk.ac.calrolor.ecs.RelationalModel.parser;

import gqr.Query;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import uk.ac.calrolor.ecs.RelationalModel.Atom;
import uk.ac.calrolor.ecs.RelationalModel.Attribute;
import uk.ac.calrolor.ecs.RelationalModel.Constant;
import uk.ac.calrolor.ecs.RelationalModel.DataType;
import uk.ac.calrolor.ecs.RelationalModel.Exceptions.InconsistentAtomException;
import uk.ac.calrolor.ecs.RelationalModel.Predicate;
import uk.ac.calrolor.ecs.RelationalModel.PredicateSignature;
import uk.ac.calrolor.ecs.RelationalModel.Term;
import uk.ac.calrolor.ecs.RelationalModel.Variable;

public class EcsQueryParser {


    public static List<Query> parse(String queryFile, String schemaFile, boolean
            isTGD) throws IOException, InconsistentAtomException {
        HashSet<String> antecedentsOfRules = new HashSet<>();
        List<Query> queries = new ArrayList<>();

        /*If we have a schema, we parse it and pass it to the atom parsing
         */
        HashMap<String, List<Term>> schema = null;

        if(schemaFile != null) {
            schema = parseSchema(schemaFile);
        }

        try (BufferedReader br = new BufferedReader(new FileReader(queryFile))) {
            String line;

            while ((line = br.readLine()) != null) {
                // Example: "q(?x) <- r(?x, 3.5)." becomes "q(?x)<-r(?x,3.5)". Only the '.' that
                // ends the rule is removed, and white space inside a quoted constant stays.
                line = line.replaceAll("\\s+(?=([^\"]*\"[^\"]*\")*[^\"]*$)", "");
                line = line.replaceAll("\\.$", "");
                if(line.isEmpty()) {
                    continue;
                }
                String[] tokens = null;
                if(isTGD){
                    tokens = line.split("->");
                } else {
                    tokens = line.split("<-");

                }

                // The part before the arrow is taken as the head in both modes. A line without the
                // arrow splits into one element, and tokens[1] then throws
                // ArrayIndexOutOfBoundsException.
                String headString = tokens[0];
                String bodyString = tokens[1];

                //Parse the body and head atoms
                HashSet<Atom> head = new HashSet<>();
                HashSet<Atom> body = new HashSet<>();

                if(schema != null) {
//                  We parse the body first, using the schema, then parse the head, which comes often without
//                  information on types. We can use the data acquired in the body parsing to do this
                    body = parseAtoms(bodyString, schema);
                    head = parseHeadWithSchema(headString, body);
                } else {
//                  In case we do not have the schema information we parse the body and head
                    //the standard way.
                    head = parseAtoms(headString, schema);
                    body = parseAtoms(bodyString, schema);
                }
                if(head.size() > 1){
                    throw new RuntimeException("Only linear TGDs supported at this point");
                }
                //Get head predicate and see if it does not repeat
                String antecedentName = head.iterator().next().getPredicate().getName();
                // Each head predicate name may appear in only one rule of the file.
                if(antecedentsOfRules.contains(antecedentName)) {
                    throw new RuntimeException("Found two rules with same antecedent predicate name: " + antecedentName + ". This is not " +
                            "supported at this point");
                }
                antecedentsOfRules.add(antecedentName);
                Query query = new Query();
                query.setHead(head);
                query.setBody(body);
                queries.add(query);
            }
        }
        return queries;

    }



    public static HashMap<String, List<Term>> parseSchema(String schemaFile){
//      The schema basically consists of several lines with the following content:
//      predicateName{attributeName:DATATYPE, ... , attributeName:DATATYPE}
//      separated by a new lines
        HashMap<String, List<Term>> schema = new HashMap<>();

        try{
            String text = new String(Files.readAllBytes(Paths.get(schemaFile)), StandardCharsets.UTF_8);
            // Relations are separated by an empty line, that is, two consecutive '\n'; the blank
            // lines after the last one are trimmed, as the schema writers leave them. Example:
            // "r{a:INTEGER, b:STRING}" yields the name "r" and the terms "a:INTEGER,b:STRING".
            String[] relations = text.trim().split("\\n\\n");
            for (String relation : relations) {
                relation = relation.replaceAll("\\s+", "");
                relation = relation.replace("}", "");

                String[] tokens = relation.split("\\{");
                String predicateName = tokens[0];
                String termStrings = tokens[1];
                String[] termList = termStrings.split(",");
                List<Term> predicateTerms = new ArrayList<>();
                for (String term : termList) {
                    String[] parts = term.split(":");
                    String termName = parts[0];
                    String termType = parts[1];
                    DataType type = null;
                    switch(termType) {
                        case "INTEGER" :
                            type = DataType.INTEGER;
                            break;
                        case "STRING" :
                            type = DataType.STRING;
                            break;
                        case "DOUBLE" :
                            type = DataType.DOUBLE;
                            break;
                        case "SYMBOL" :
                            type = DataType.SYMBOL;
                            break;
                        default :
                            throw new Exception("Data type not supported");
                    }
                    // Only the types of these variables are used later, matched by position, to
                    // type the terms of atoms.
                    predicateTerms.add(new Variable(termName, type));
                }
                schema.put(predicateName, predicateTerms);
            }
        } catch (Exception e) {
            throw new RuntimeException("Could not read the schema " + schemaFile, e);
        }
        return schema;
    }


    private static HashSet<Atom> parseAtoms(String bodyString, HashMap<String, List<Term>> schema) throws InconsistentAtomException {
        //Populate the body with atoms
        HashSet<Atom> body= new HashSet<>();
        // Example: "r(?x,?y),s(?y)" splits into "r(?x,?y" and "s(?y)". Only the last token keeps
        // its ')'.
        String[] tokens = bodyString.split("\\),");
        for(int i = 0; i < tokens.length; i ++){
            String currentToken = tokens[i];
            //The last token will still have its closing parenthesis, since the .split removes only the others
            if(i == tokens.length-1){
                currentToken = currentToken.substring(0, currentToken.length() -1);
            }
            // For "p()" the last token becomes "p(". split drops the trailing empty string,
            // leaving one element, so the atom gets no terms.
            String[] atomTokens = currentToken.split("\\(");


            //Get terms
            //Some predicates may have no terms, so we take care of that
            String predName = atomTokens[0];
            ArrayList<Term> terms = new ArrayList<>();
            if(atomTokens.length > 1){
                String termsString = atomTokens[1];
                terms = createTerms(termsString, predName, schema);
            }
            // Attributes are named c0, c1, ... in term order and take the terms' types.
            Predicate predicate = new Predicate(predName, new PredicateSignature(createPredicateSignature(terms)));
            body.add(new Atom(predicate, terms));
        }
        return  body;
    }


    private static HashSet<Atom> parseHeadWithSchema(String headString, HashSet<Atom> body) {
        HashSet<Atom> head = new HashSet<>();
        //Get all the terms and their names and add them to Hashmap
        HashMap<String, DataType> termToTypeMap = new HashMap<>();
        for(Atom atom : body) {
            for (Term term : atom.getTerms()){
                // A name used in several body atoms keeps the type from the last one visited. A
                // head term absent from the body gets a null type.
                termToTypeMap.put(term.getName(), term.getType());
            }
        }

        //Lets parse the head after getting rid of the closing parenthesis
        headString = headString.substring(0, headString.length() -1);
        String[] atomTokens = headString.split("\\(");
        String predName = atomTokens[0];
        String termsString = atomTokens[1];
        String[] parsedTermsString = termsString.split(",");

        ArrayList<Term> terms = new ArrayList<>();
        for (String term : parsedTermsString) {
            if (term.startsWith("?")) {
                term = term.replace("?", "");
                terms.add(new Variable(term, termToTypeMap.get(term)));
            } else {
                terms.add(new Constant(term, termToTypeMap.get(term)));
            }
        }
        ArrayList<Attribute> signature = new ArrayList<>();
        int i = 0;
        for (Term term : terms) {
            signature.add(new Attribute("c" + i, term.getType()));
            i++;
        }
        try {
            head.add(new Atom(new Predicate(predName, new
                    PredicateSignature(signature)), terms));
        } catch (InconsistentAtomException e) {
            e.printStackTrace();
        }
        return head;
    }

    private static ArrayList<Term> createTerms(String termsString, String predName, HashMap<String, List<Term>> schema) {
        //We first split the term string into the terms
        String[] parsedTermsString = termsString.split(",");

        ArrayList<Term> terms = new ArrayList<Term>();

        //If we have a schema, we do not need to parse the types
        if(schema != null) {
            //We get the terms types from the schema
            List<Term> termTypes = schema.get(predName);
            // Types are taken by position from the schema entry. A predicate missing from the
            // schema leaves termTypes null, and more terms than attributes throws
            // IndexOutOfBoundsException.
            for (int i = 0; i < parsedTermsString.length; i++) {
                String currentTerm = parsedTermsString[i];
                if (currentTerm.startsWith("?")) {
                    // replace removes every '?', so "?x" becomes the variable "x".
                    currentTerm = currentTerm.replace("?", "");
                    terms.add(new Variable(currentTerm, termTypes.get(i).getType()));
                } else {
                    terms.add(new Constant(currentTerm, termTypes.get(i).getType()));
                }
            }
            return terms;
        }


        /*If we do not have a schema, then we parse the types
         */
        for (String term : parsedTermsString) {
            if(term.startsWith("?")){
                term = term.replace("?", "");
                terms.add(new Variable(term, DataType.STRING));
            } else if (term.startsWith("\"")){
                term = term.replace("\"", "");
                terms.add(new Constant(term, DataType.STRING));
            } else if (isInteger(term)) {
                terms.add(new Constant(term, DataType.INTEGER));
            } else if (isDouble(term)) {
                terms.add(new Constant(term, DataType.DOUBLE));
            } else {
                terms.add(new Constant(term, DataType.SYMBOL));
            }

        }
        return terms;
    }

    private static boolean isInteger(String strNum) {
        if (strNum == null) {
            return false;
        }
        try {
            Integer.parseInt(strNum);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    private static boolean isDouble(String strNum) {
        if (strNum == null) {
            return false;
        }
        try {
            Double.parseDouble(strNum);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }


    private static ArrayList<Attribute> createPredicateSignature(ArrayList<Term>
                                                                         terms){
        ArrayList<Attribute> signature = new ArrayList<>();
        for(int i = 0; i < terms.size(); i++){
            signature.add(new Attribute("c" + i, terms.get(i).getType()));
        }
        return signature;
    }
}

package org.quanolix.rdf;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.jena.query.QueryExecution;
import org.apache.jena.query.QueryExecutionFactory;
import org.apache.jena.query.QuerySolution;
import org.apache.jena.query.ResultSet;
import org.apache.jena.rdf.model.Literal;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.RDFNode;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.ResourceFactory;
import org.apache.jena.rdf.model.Statement;
import org.apache.jena.riot.out.NodeFmtLib;
import org.apache.jena.vocabulary.RDF;
import org.springframework.data.annotation.Id;

/**
 * Stores plain Java entities as RDF triples in a Jena {@link Model}. Entity {@code e} of class
 * {@code Person} with id {@code p1} is the subject {@code <namespace>Person/p1}, typed
 * {@code <namespace>Person}, with one typed literal {@code <namespace>field} for each non-null
 * String, boolean, int, long or double field (or box) that is neither static nor transient. The
 * id is the String field annotated {@link Id}.
 */
public class RdfEntityManager {

    private static final Set<Class<?>> TYPES = Set.of(String.class, boolean.class, Boolean.class,
            int.class, Integer.class, long.class, Long.class, double.class, Double.class);

    private final Model model;
    private final String namespace;

    public RdfEntityManager(Model model, String namespace) {
        this.model = model;
        this.namespace = namespace;
    }

    /** Stores the entity, replacing whatever its subject had. */
    public void save(Object entity) {
        Class<?> type = entity.getClass();
        Resource s = model.createResource(subjectIri(type, idOf(entity)));
        model.removeAll(s, null, null);
        s.addProperty(RDF.type, model.createResource(typeIri(type)));
        try {
            for (Field f : properties(type)) {
                Object v = f.get(entity);
                if (v != null) {
                    s.addLiteral(model.createProperty(namespace + f.getName()),
                            model.createTypedLiteral(v));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public void saveAll(List<?> entities) {
        entities.forEach(this::save);
    }

    /** The entity rebuilt from its triples, or null when none is stored under that id. */
    public <T> T find(Class<T> type, String id) {
        Resource s = model.createResource(subjectIri(type, id));
        if (!model.contains(s, RDF.type, model.createResource(typeIri(type)))) {
            return null;
        }
        try {
            Constructor<T> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            T entity = c.newInstance();
            idField(type).set(entity, id);
            for (Field f : properties(type)) {
                Statement st = s.getProperty(model.createProperty(namespace + f.getName()));
                if (st != null) {
                    f.set(entity, value(st.getLiteral(), f.getType()));
                }
            }
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public <T> List<T> findAll(Class<T> type) {
        return query(type).list();
    }

    /** Ids that are not stored are skipped. */
    public <T> List<T> findAllByIds(Class<T> type, List<String> ids) {
        return ids.stream().map(id -> find(type, id)).filter(Objects::nonNull).toList();
    }

    public long count(Class<?> type) {
        return query(type).count();
    }

    public void delete(Class<?> type, String id) {
        model.removeAll(model.createResource(subjectIri(type, id)), null, null);
    }

    /** Removes every entity of that class and no other. */
    public void deleteAll(Class<?> type) {
        model.listSubjectsWithProperty(RDF.type, model.createResource(typeIri(type))).toList()
                .forEach(s -> model.removeAll(s, null, null));
    }

    public String idOf(Object entity) {
        try {
            return (String) idField(entity.getClass()).get(entity);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs a SELECT: one map per solution, keyed by the projection's variables in SELECT order,
     * holding a literal's lexical form or an IRI. Unbound variables are left out.
     */
    public List<Map<String, String>> select(String sparql) {
        List<Map<String, String>> rows = new ArrayList<>();
        try (QueryExecution qe = QueryExecutionFactory.create(sparql, model)) {
            ResultSet rs = qe.execSelect();
            while (rs.hasNext()) {
                QuerySolution solution = rs.next();
                Map<String, String> row = new LinkedHashMap<>();
                for (String var : rs.getResultVars()) {
                    RDFNode n = solution.get(var);
                    if (n != null) {
                        row.put(var, n.isLiteral() ? n.asLiteral().getLexicalForm() : n.toString());
                    }
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * The SPARQL term for a Java value: a String quoted and escaped, any other value typed with
     * the full IRI of the datatype that {@link #save} stores for it, so no prefix is needed.
     */
    public static String literal(Object value) {
        return NodeFmtLib.strNT(ResourceFactory.createTypedLiteral(value).asNode());
    }

    public <T> EntityQuery<T> query(Class<T> type) {
        return new EntityQuery<>(this, type);
    }

    String typeIri(Class<?> type) {
        return namespace + type.getSimpleName();
    }

    /** The subject IRI of the entity of that type with that id. */
    String subjectIri(Class<?> type, String id) {
        return typeIri(type) + "/" + id;
    }

    /** The predicate IRI of a stored property of the type. */
    String propertyIri(Class<?> type, String property) {
        for (Field f : properties(type)) {
            if (f.getName().equals(property)) {
                return namespace + property;
            }
        }
        throw new IllegalArgumentException("no stored property " + property + " on " + type);
    }

    private static Field idField(Class<?> type) {
        for (Field f : type.getDeclaredFields()) {
            if (f.isAnnotationPresent(Id.class)) {
                f.setAccessible(true);
                return f;
            }
        }
        throw new IllegalArgumentException("no @Id field on " + type);
    }

    private static List<Field> properties(Class<?> type) {
        List<Field> out = new ArrayList<>();
        for (Field f : type.getDeclaredFields()) {
            int m = f.getModifiers();
            if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && TYPES.contains(f.getType())
                    && !f.isAnnotationPresent(Id.class)) {
                f.setAccessible(true);
                out.add(f);
            }
        }
        return out;
    }

    private static Object value(Literal l, Class<?> t) {
        if (t == boolean.class || t == Boolean.class) {
            return l.getBoolean();
        }
        if (t == int.class || t == Integer.class) {
            return l.getInt();
        }
        if (t == long.class || t == Long.class) {
            return l.getLong();
        }
        if (t == double.class || t == Double.class) {
            return l.getDouble();
        }
        return l.getLexicalForm();
    }
}

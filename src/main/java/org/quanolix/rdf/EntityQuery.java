package org.quanolix.rdf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A query over all entities of one class, run as SPARQL on the manager's model: {@link #where}
 * narrows it, {@link #orderBy} and {@link #thenBy} order it.
 */
public class EntityQuery<T> {

    /** One zero-based page of the ordered matches, and the count of all matches. */
    public record Paged<T>(List<T> items, long total) {
    }

    private final RdfEntityManager em;
    private final Class<T> type;
    private final List<String> patterns = new ArrayList<>();
    private final List<String> order = new ArrayList<>();

    EntityQuery(RdfEntityManager em, Class<T> type) {
        this.em = em;
        this.type = type;
    }

    /** Keeps the entities whose property equals the value. */
    public EntityQuery<T> where(String property, Object value) {
        patterns.add("?s <" + em.propertyIri(type, property) + "> "
                + RdfEntityManager.literal(value) + " .");
        return this;
    }

    /** Sets the primary order, dropping any order set before. */
    public EntityQuery<T> orderBy(String property, boolean descending) {
        order.clear();
        return thenBy(property, descending);
    }

    /** Breaks ties of the orders set so far. */
    public EntityQuery<T> thenBy(String property, boolean descending) {
        String var = "?o" + patterns.size();
        patterns.add("OPTIONAL { ?s <" + em.propertyIri(type, property) + "> " + var + " }");
        order.add(descending ? "DESC(" + var + ")" : "ASC(" + var + ")");
        return this;
    }

    public List<T> list() {
        return list("");
    }

    public long count() {
        return Long.parseLong(em.select("SELECT (COUNT(?s) AS ?n) " + where()).get(0).get("n"));
    }

    public Paged<T> page(int page, int size) {
        return new Paged<>(list(" LIMIT " + size + " OFFSET " + (long) page * size), count());
    }

    private String where() {
        return "WHERE { ?s a <" + em.typeIri(type) + "> . " + String.join(" ", patterns) + " }";
    }

    private List<T> list(String slice) {
        String sparql = "SELECT ?s " + where()
                + (order.isEmpty() ? "" : " ORDER BY " + String.join(" ", order)) + slice;
        int prefix = em.subjectIri(type, "").length();
        List<T> out = new ArrayList<>();
        for (Map<String, String> row : em.select(sparql)) {
            out.add(em.find(type, row.get("s").substring(prefix)));
        }
        return out;
    }
}

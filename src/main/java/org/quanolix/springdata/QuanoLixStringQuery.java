package org.quanolix.springdata;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.quanolix.rdf.RdfEntityManager;
import org.springframework.core.ResolvableType;
import org.springframework.data.projection.ProjectionFactory;
import org.springframework.data.repository.core.RepositoryMetadata;
import org.springframework.data.repository.query.QueryMethod;
import org.springframework.data.repository.query.RepositoryQuery;

/**
 * Executes a {@link Query @Query} SPARQL string behind the repository: named
 * parameters ({@code :name}) are substituted as SPARQL literals ({@link
 * RdfEntityManager#literal} — never string-concatenated user input), and the rows are
 * mapped to the declared return type — a {@code record} for object-shaped rows (the
 * result variables bind to the components by name, or a single-column row to a scalar
 * via {@link #convert}), {@code List} or {@code Optional} of them, {@code long}/
 * {@code Long} for an aggregate first column (an integer, not {@code 1.0E7}), or a
 * {@code Map<String,String>} for ad-hoc columns.
 */
class QuanoLixStringQuery implements RepositoryQuery {

    /** Named placeholders; the lookbehind skips prefixed names such as {@code ex:name}. */
    private static final Pattern NAMED = Pattern.compile("(?<!\\w):([a-zA-Z][a-zA-Z0-9_]*)");

    /**
     * Used to read the generic return type and the compiled parameter names that placeholders bind
     * to.
     */
    private final Method method;
    private final QueryMethod queryMethod;
    private final Query annotation;
    private final RdfEntityManager em;

    QuanoLixStringQuery(Method method, RepositoryMetadata metadata, ProjectionFactory projections,
            Query annotation, RdfEntityManager em) {
        this.method = method;
        this.queryMethod = new QueryMethod(method, metadata, projections);
        this.annotation = annotation;
        this.em = em;
    }

    @Override
    public Object execute(Object[] parameters) {
        String sparql = bind(annotation.value(), parameters);
        List<Map<String, String>> rows = em.select(sparql);
        Class<?> returns = method.getReturnType();
        Class<?> rowType = returns;
        boolean list = false;
        boolean optional = false;
        // List and Optional are unwrapped to the class of their type argument, so
        // List<Map<String,String>> maps each row to a Map.
        if (List.class.isAssignableFrom(returns)) {
            list = true;
            rowType = ResolvableType.forMethodReturnType(method).getGeneric(0).resolve();
        } else if (Optional.class == returns) {
            optional = true;
            rowType = ResolvableType.forMethodReturnType(method).getGeneric(0).resolve();
        }
        // Checked on the declared return type before any row mapping, so List<Long> still goes
        // through mapRow. No rows, or an unbound first row (MAX of no matches), gives 0.
        if (returns == long.class || returns == Long.class) {
            return rows.isEmpty() || rows.get(0).isEmpty() ? 0L : firstNumber(rows.get(0));
        }
        List<Object> mapped = new ArrayList<>();
        for (Map<String, String> row : rows) {
            mapped.add(mapRow(row, rowType));
        }
        if (list) {
            return mapped;
        }
        if (optional) {
            return mapped.stream().findFirst();
        }
        // A plain return type yields only the first row, or null when there are none; further rows
        // are ignored.
        return mapped.isEmpty() ? null : mapped.get(0);
    }

    /** The leading column of the row rounded to a whole number — values may come back
     *  as doubles such as {@code 1.0E7}. */
    private static long firstNumber(Map<String, String> row) {
        // Takes the first entry in the row map's iteration order. For example, "1.0E7" becomes
        // 10000000 and "2.5" becomes 3. Text that is not a number throws NumberFormatException.
        return Math.round(Double.parseDouble(row.values().iterator().next()));
    }

    /** Substitute {@code :name} placeholders with SPARQL-literal forms of the
     *  parameters of the same name. */
    private String bind(String sparql, Object[] parameters) {
        Parameter[] names = method.getParameters();
        Map<String, Object> byName = new LinkedHashMap<>();
        // Names come from reflection. Without the -parameters compiler flag they are arg0, arg1
        // and so on, and no :name placeholder matches them.
        for (int i = 0; i < names.length && i < parameters.length; i++) {
            byName.put(names[i].getName(), parameters[i]);
        }
        Matcher m = NAMED.matcher(sparql);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            Object v = byName.get(m.group(1));
            // single-parameter methods: bind an unmatched placeholder positionally
            if (v == null && parameters.length == 1 && !byName.containsKey(m.group(1))) {
                v = parameters[0];
            }
            if (v == null) {
                throw new IllegalArgumentException(
                        "no parameter named :" + m.group(1) + " for " + method.getName());
            }
            // quoteReplacement keeps any $ or \ in the literal from being read as group references
            // by appendReplacement.
            m.appendReplacement(out, Matcher.quoteReplacement(RdfEntityManager.literal(v)));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static Object mapRow(Map<String, String> row, Class<?> type) {
        if (type == Map.class) {
            // Returns a copy, so callers may change it without touching the row.
            return new LinkedHashMap<>(row);
        }
        if (!type.isRecord()) {
            // single-column row to a scalar — convert to the declared return type; unbound is null
            return convert(row.values().stream().findFirst().orElse(null), type);
        }
        for (Constructor<?> c : type.getDeclaredConstructors()) {
            // Constructor parameters must line up with the record components by position. A column
            // missing from the row passes null, which a primitive component rejects.
            if (c.getParameterCount() == type.getRecordComponents().length) {
                Object[] args = new Object[c.getParameterCount()];
                for (int i = 0; i < args.length; i++) {
                    String name = type.getRecordComponents()[i].getName();
                    Class<?> ct = c.getParameterTypes()[i];
                    args[i] = convert(row.get(name), ct);
                }
                try {
                    // Lets records that are not public, such as private nested ones, be built.
                    c.setAccessible(true);
                    return c.newInstance(args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("no canonical constructor on " + type);
    }

    /** Convert a bound string value to the target type: {@code String} as is,
     *  {@code boolean} parsed, {@code long}/{@code int} rounded to whole numbers and
     *  {@code double} rounded to two decimals. */
    private static Object convert(String v, Class<?> t) {
        if (v == null) {
            // Returns null even for primitive targets.
            return null;
        }
        if (t == String.class) {
            return v;
        }
        if (t == boolean.class || t == Boolean.class) {
            // Any text other than "true" (case ignored) gives false.
            return Boolean.parseBoolean(v);
        }
        double d = Double.parseDouble(v);
        if (t == long.class || t == Long.class) {
            return Math.round(d);
        }
        if (t == int.class || t == Integer.class) {
            // Values outside int range wrap on the cast.
            return (int) Math.round(d);
        }
        if (t == double.class || t == Double.class) {
            // For example, 3.14159 becomes 314.159, which rounds to 314, giving 3.14.
            return Math.round(d * 100) / 100.0;
        }
        throw new UnsupportedOperationException("@Query record component type " + t);
    }

    @Override
    public QueryMethod getQueryMethod() {
        return queryMethod;
    }
}

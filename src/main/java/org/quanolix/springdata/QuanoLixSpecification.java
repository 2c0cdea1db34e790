package org.quanolix.springdata;

import org.quanolix.rdf.EntityQuery;

/** Narrows a query over all entities of a class, for instance with {@link EntityQuery#where}. */
@FunctionalInterface
public interface QuanoLixSpecification<T> {
    EntityQuery<T> apply(EntityQuery<T> query);
}

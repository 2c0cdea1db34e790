/*
 * Adapts an RdfEntityManager to Spring Data's repository factory, and every part it builds shares
 * the one manager. Entity information reads ids through the manager's idOf and reports String as
 * the id type. Each repository's target is a SimpleQuanoLixRepository for its domain type. Query
 * methods are resolved by a lookup strategy that accepts only methods carrying @Query.
 */
package org.quanolix.springdata;

import java.util.Optional;

import org.quanolix.rdf.RdfEntityManager;
import org.springframework.data.repository.core.EntityInformation;
import org.springframework.data.repository.core.RepositoryInformation;
import org.springframework.data.repository.core.RepositoryMetadata;
import org.springframework.data.repository.core.support.AbstractEntityInformation;
import org.springframework.data.repository.core.support.RepositoryFactorySupport;
import org.springframework.data.repository.query.QueryLookupStrategy;
import org.springframework.data.repository.query.ValueExpressionDelegate;

/**
 * Creates repositories backed by an {@link RdfEntityManager}:
 * {@code new QuanoLixRepositoryFactory(em).getRepository(PersonRepository.class)}. Methods
 * annotated {@link Query} run their SPARQL.
 */
public class QuanoLixRepositoryFactory extends RepositoryFactorySupport {

    private final RdfEntityManager em;

    public QuanoLixRepositoryFactory(RdfEntityManager em) {
        this.em = em;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T, ID> EntityInformation<T, ID> getEntityInformation(Class<T> domainClass) {
        return new AbstractEntityInformation<T, ID>(domainClass) {
            @Override
            public ID getId(T entity) {
                // The id comes from the entity's @Id field, so it is a String whatever ID the
                // repository declares, and this unchecked cast converts nothing.
                return (ID) em.idOf(entity);
            }

            @Override
            public Class<ID> getIdType() {
                return (Class<ID>) String.class;
            }
        };
    }

    @Override
    protected Object getTargetRepository(RepositoryInformation metadata) {
        return new SimpleQuanoLixRepository<>(metadata.getDomainType(), em);
    }

    @Override
    protected Class<?> getRepositoryBaseClass(RepositoryMetadata metadata) {
        return SimpleQuanoLixRepository.class;
    }

    @Override
    protected Optional<QueryLookupStrategy> getQueryLookupStrategy(QueryLookupStrategy.Key key,
            ValueExpressionDelegate valueExpressionDelegate) {
        // The key and the value-expression delegate are ignored, so every query method goes
        // through this lambda, and a method without @Query makes the lookup throw instead of
        // falling back to a derived query.
        return Optional.of((method, metadata, projections, namedQueries) -> {
            Query query = method.getAnnotation(Query.class);
            if (query == null) {
                throw new UnsupportedOperationException(method + " has no @Query");
            }
            return new QuanoLixStringQuery(method, metadata, projections, query, em);
        });
    }
}

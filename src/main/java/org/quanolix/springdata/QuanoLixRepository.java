package org.quanolix.springdata;

import org.springframework.data.repository.ListCrudRepository;
import org.springframework.data.repository.ListPagingAndSortingRepository;
import org.springframework.data.repository.NoRepositoryBean;

/** What a caller's repository interface extends; {@link QuanoLixRepositoryFactory} implements it. */
@NoRepositoryBean
public interface QuanoLixRepository<T, ID> extends ListCrudRepository<T, ID>,
        ListPagingAndSortingRepository<T, ID>, QuanoLixSpecificationExecutor<T> {
}

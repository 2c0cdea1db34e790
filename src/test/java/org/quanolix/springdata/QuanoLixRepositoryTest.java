/*
 * Tests both repositories against one manager whose namespace matches the ex: prefix of the @Query
 * strings. JUnit creates a new instance for each test, so the fields give every test an empty
 * model. Person and Item subjects share the model, which lets the delete test check that class
 * boundaries hold. Items a and b carry the awkward values: escaped text, a long beyond int range,
 * a fractional double and a null box.
 */
package org.quanolix.springdata;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.jena.rdf.model.ModelFactory;
import org.junit.jupiter.api.Test;
import org.quanolix.example.Example.Person;
import org.quanolix.example.Example.PersonRepository;
import org.quanolix.rdf.RdfEntityManager;
import org.springframework.data.annotation.Id;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

class QuanoLixRepositoryTest {

    /**
     * Has one field of every stored type, so a round trip checks each conversion in value().
     */
    static class Item {
        @Id
        String id;
        String name;
        boolean active;
        int rank;
        long stock;
        double price;
        /**
         * A null here is stored as no triple at all and must read back as null.
         */
        Integer boxed;

        /**
         * Required by find, which instantiates through the declared no-argument constructor.
         */
        Item() {
        }

        Item(String id, String name, boolean active, int rank, long stock, double price, Integer boxed) {
            this.id = id;
            this.name = name;
            this.active = active;
            this.rank = rank;
            this.stock = stock;
            this.price = price;
            this.boxed = boxed;
        }

        @Override
        public String toString() {
            return List.of(id, name, active, rank, stock, price, String.valueOf(boxed)).toString();
        }
    }

    static final String EX = "PREFIX ex: <http://example.org/people#> ";

    interface ItemRepository extends QuanoLixRepository<Item, String> {
        record Row(String name, int rank) {
        }

        @Query(EX + "SELECT ?name ?rank WHERE { ?i a ex:Item ; ex:name ?name ; ex:rank ?rank } ORDER BY ?rank")
        List<Row> rows();

        /**
         * The SELECT lists ?rank before ?name, while Row declares name first. The test expects
         * rank 2 for a, so columns are expected to match components by name, not by position.
         */
        @Query(EX + "SELECT ?rank ?name WHERE { ?i ex:name :name ; ex:name ?name ; ex:rank ?rank }")
        Optional<Row> byName(String name);

        @Query(EX + "SELECT ?name WHERE { ?i ex:rank :rank ; ex:active :active ; ex:name ?name }")
        String nameOf(int rank, boolean active);

        @Query(EX + "SELECT ?name WHERE { ?i ex:stock :anything ; ex:name ?name }")
        List<String> namesWithStock(long stock);

        @Query(EX + "SELECT ?name WHERE { ?i ex:rank :rank ; ex:active :missing ; ex:name ?name }")
        String broken(int rank, boolean active);

        @Query(EX + "SELECT (COUNT(?i) AS ?n) WHERE { ?i a ex:Item }")
        long countItems();

        /**
         * The test expects 9999999.5 + 0.5 to come back as the long 10000000.
         */
        @Query(EX + "SELECT (SUM(?p) AS ?total) WHERE { ?i ex:price ?p }")
        long totalPrice();

        @Query(EX + "SELECT (MAX(?r) AS ?m) WHERE { ?i ex:rank ?r }")
        long maxRank();

        /**
         * b has no boxed triple, so ?boxed stays unbound for it. "b" sorts before a's name, which
         * starts with 's', giving [null, 7].
         */
        @Query(EX + "SELECT ?boxed WHERE { ?i ex:name ?name OPTIONAL { ?i ex:boxed ?boxed } } ORDER BY ?name")
        List<Integer> boxes();

        /**
         * The expected map holds only the first row, b's, with keys in SELECT order and the price
         * as its lexical form 0.5.
         */
        @Query(EX + "SELECT ?name ?price WHERE { ?i ex:name ?name ; ex:price ?price } ORDER BY ?name")
        Map<String, String> firstRow();

        @Query(EX + "SELECT ?name WHERE { ?i ex:name ?name } ORDER BY ?name")
        List<Map<String, String>> names();
    }

    final QuanoLixRepositoryFactory factory = new QuanoLixRepositoryFactory(
            new RdfEntityManager(ModelFactory.createDefaultModel(), "http://example.org/people#"));
    final PersonRepository people = factory.getRepository(PersonRepository.class);
    final ItemRepository items = factory.getRepository(ItemRepository.class);
    /**
     * The quote and newline in the name check that literal escaping survives, and 5 billion needs
     * a long.
     */
    final Item a = new Item("a", "say \"hi\"\n", true, 2, 5_000_000_000L, 9999999.5, 7);
    final Item b = new Item("b", "b", false, 1, 3, 0.5, null);

    PersonRepository threePeople() {
        people.saveAll(List.of(new Person("p1", "Ada", 36), new Person("p2", "Alan", 41),
                new Person("p3", "Grace", 36)));
        return people;
    }

    @Test
    void storesAndLoads() {
        items.save(a);
        items.saveAll(List.of(b));
        // Comparing toString covers every field at once, including b's null box.
        assertEquals(a.toString(), items.findById("a").orElseThrow().toString());
        assertEquals(b.toString(), items.findById("b").orElseThrow().toString());
        assertTrue(items.findById("c").isEmpty());
        assertTrue(items.existsById("b"));
        assertEquals(2, items.findAll().size());
        // The unknown id c is skipped rather than producing a null.
        assertEquals(1, items.findAllById(List.of("b", "c")).size());
        b.name = "changed";
        // save removes the subject's triples before adding new ones, so the old name cannot linger
        // as a second value.
        items.save(b);
        assertEquals("changed", items.findById("b").orElseThrow().name);
    }

    @Test
    void counts() {
        assertEquals(3, threePeople().count());
    }

    @Test
    void deletesOnlyItsOwnClass() {
        threePeople();
        items.saveAll(List.of(a, b, new Item("c", "c", true, 3, 1, 1, 1), new Item("d", "d", true, 4, 1, 1, 1)));
        items.deleteById("a");
        items.delete(b);
        items.deleteAllById(List.of("c"));
        assertEquals(List.of("d"), items.findAll().stream().map(i -> i.id).toList());
        items.deleteAll(items.findAll());
        items.save(a);
        items.deleteAll();
        assertEquals(0, items.count());
        // deleteAll removes only subjects typed Item, so the three people remain.
        assertEquals(3, people.count());
    }

    @Test
    void sortsByTwoOrders() {
        assertEquals("[p2:Alan:41, p1:Ada:36, p3:Grace:36]",
                threePeople().findAll(Sort.by(Sort.Order.desc("age"), Sort.Order.asc("name"))).toString());
        // An unknown sort property fails in propertyIri before any query runs.
        assertThrows(IllegalArgumentException.class, () -> people.findAll(Sort.by("nope")));
    }

    @Test
    void pages() {
        // Offset 1 × 2 = 2 leaves only Grace, while the total counts all three because count
        // ignores the slice.
        Page<Person> page = threePeople().findAll(PageRequest.of(1, 2, Sort.by("name")));
        assertEquals("[p3:Grace:36]", page.getContent().toString());
        assertEquals(3, page.getTotalElements());
        assertEquals("[p1:Ada:36, p2:Alan:41, p3:Grace:36]",
                people.findAll(Pageable.unpaged(Sort.by("name"))).getContent().toString());
    }

    @Test
    void specifications() {
        QuanoLixSpecification<Person> aged36 = q -> q.where("age", 36);
        assertEquals(2, threePeople().findAll(aged36).size());
        assertEquals("[p3:Grace:36, p1:Ada:36]", people.findAll(aged36, Sort.by("name").descending()).toString());
        Page<Person> page = people.findAll(aged36, PageRequest.of(0, 1, Sort.by("name")));
        assertEquals("[p1:Ada:36]", page.getContent().toString());
        // The page holds one person, yet the total counts both 36-year-olds.
        assertEquals(2, page.getTotalElements());
        assertEquals(2, people.count(aged36));
        assertEquals(2, people.findAll(aged36, Pageable.unpaged()).getTotalElements());
    }

    @Test
    void queryMethods() {
        items.saveAll(List.of(a, b));
        assertEquals(List.of(new ItemRepository.Row("b", 1), new ItemRepository.Row(a.name, 2)), items.rows());
        assertEquals(2, items.byName(a.name).orElseThrow().rank());
        assertTrue(items.byName("x").isEmpty());
        assertEquals("b", items.nameOf(1, false));
        assertEquals(List.of(a.name), items.namesWithStock(5_000_000_000L));
        assertThrows(IllegalArgumentException.class, () -> items.broken(1, false));
        // With ages 36, 41 and 36, only Alan (41) passes the filter at 40.
        assertEquals(List.of("Alan"), threePeople().namesFromAge(40));
    }

    @Test
    void aggregatesAndAdHocRows() {
        // Runs before anything is saved, so MAX over no rows is expected to give 0.
        assertEquals(0, items.maxRank());
        items.saveAll(List.of(a, b));
        assertEquals("[null, 7]", items.boxes().toString());
        assertEquals(2, items.countItems());
        assertEquals(10_000_000L, items.totalPrice());
        assertEquals("{name=b, price=0.5}", items.firstRow().toString());
        assertEquals(List.of(Map.of("name", "b"), Map.of("name", a.name)), items.names());
    }
}

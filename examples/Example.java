/*
 * Runs the entity repository end to end on a new SQLite file. It creates the book table by hand,
 * inserts two books, reads one by id and one by column value, changes a field, deletes the row and
 * prints each result.
 */
import com.vallenex.common.dao.DataSourceWrapper;
import com.vallenex.common.dao.entity.BaseEntity;
import com.vallenex.common.dao.entity.Entity;
import com.vallenex.common.dao.entity.EntityRepository;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

/** The README's example: an entity on a SQLite file, inserted, found, updated and deleted. */
public class Example {

    @Entity(table = "book", generatedId = true)
    public static class Book extends BaseEntity<Long> {
        String title;
        Integer pages;

        @Override
        public String toString() {
            return "Book{id=" + getId() + ", title=" + title + ", pages=" + pages + ", version=" + getVersion() + "}";
        }
    }

    public static void main(String[] args) throws Exception {
        Path file = Path.of("target", "example.db");
        Files.createDirectories(file.getParent());
        // Deleting the old file makes every run start with an empty table, so the two inserts get
        // ids 1 and 2 and the lookup of id 1 below finds Dune.
        Files.deleteIfExists(file);
        Properties properties = new Properties();
        properties.setProperty("jdbcUrl", "jdbc:sqlite:" + file);
        DataSourceWrapper source = new DataSourceWrapper(properties);
        // Besides the entity's own fields, the table needs id, createdAt, updatedAt and version,
        // the columns behind the BaseEntity fields.
        source.getQueryRunner().update("CREATE TABLE book (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                + " pages INTEGER, createdAt TEXT, updatedAt TEXT, version INTEGER)");
        EntityRepository<Book, Long> books = new EntityRepository<>(Book.class, source);

        for (String title : new String[] {"Dune", "Emma"}) {
            Book book = new Book();
            book.title = title;
            // Both titles have four letters, so each book gets 400 pages.
            book.pages = title.length() * 100;
            System.out.println("inserted: " + books.insert(book));
        }
        Book dune = books.findById(1L).orElseThrow();
        System.out.println("by id:    " + dune);
        System.out.println("by title: " + books.findMatching(Map.of("title", "Emma"), 10));
        dune.pages = 412;
        System.out.println("updated:  " + books.update(dune) + " " + dune);
        books.delete(dune);
        System.out.println("deleted:  " + books.findById(1L).isEmpty());
    }
}

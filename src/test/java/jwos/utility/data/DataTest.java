/*
 * Checks two things. First, Ddl turns annotated classes into CREATE TABLE text with mapped SQL
 * types, snake_case column names and insert defaults, and refuses classes without @Table. Second,
 * the generated ExampleTableTableDef renders MyBatis-Flex queries with the right column names and
 * reuses aliases.
 */
package jwos.utility.data;

import static jwos.utility.data.table.ExampleTableTableDef.EXAMPLE_TABLE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.mybatisflex.annotation.Column;
import com.mybatisflex.annotation.Table;
import com.mybatisflex.core.query.QueryWrapper;

import jwos.utility.data.generator.Ddl;
import jwos.utility.data.table.ExampleTableTableDef;

import org.junit.jupiter.api.Test;

class DataTest {

    @Test
    void ddlBuildsCreateTableFromColumnAnnotations() {
        String sql = new Ddl().generateCreateTableSql(ExampleTable.class);
        List<String> lines = Arrays.asList(sql.split("\n"));
        assertEquals("CREATE TABLE example_table (", lines.get(0));
        assertEquals(");", lines.get(lines.size() - 1));
        Set<String> columns = new HashSet<>();
        // Column order is not asserted: each line between the header and the closing parenthesis
        // is trimmed, stripped of a trailing comma, and compared as a set.
        for (String line : lines.subList(1, lines.size() - 1)) {
            columns.add(line.trim().replaceAll(",$", ""));
        }
        assertEquals(Set.of("id BIGINT PRIMARY KEY AUTO_INCREMENT", "age INT", "salary TEXT", "height TEXT", "weight TEXT", "name VARCHAR(255)",
                "initials TEXT", "birth_date TIMESTAMP", "created_time TIMESTAMP", "is_active BOOLEAN", "photo TEXT"), columns);
    }

    /**
     * Single-field table showing that createdAt becomes created_at and that the onInsertValue text
     * is written unquoted after DEFAULT.
     */
    @Table("stamped")
    static class Stamped {
        @Column(onInsertValue = "now()")
        private LocalDateTime createdAt;
    }

    @Test
    void ddlWritesInsertValueAsExpression() {
        assertEquals("CREATE TABLE stamped (\n    created_at TIMESTAMP DEFAULT now()\n);", new Ddl().generateCreateTableSql(Stamped.class));
    }

    @Test
    void ddlRejectsClassWithoutTable() {
        assertThrows(IllegalArgumentException.class, () -> new Ddl().generateCreateTableSql(String.class));
    }

    @Test
    void tableDefBuildsQueryAndReusesAlias() {
        String sql = QueryWrapper.create().select(EXAMPLE_TABLE.ID, EXAMPLE_TABLE.CREATED_AT).from(EXAMPLE_TABLE)
                .where(EXAMPLE_TABLE.AGE.ge(18)).toSQL();
        // CREATED_AT renders as created_time, so the SQL column name comes from the definition,
        // not from the constant's name.
        assertEquals("SELECT `id`, `created_time` FROM `example_table` WHERE `age` >= 18", sql);

        ExampleTableTableDef t = EXAMPLE_TABLE.as("t");
        // Asking for the same alias twice returns the very same cached instance.
        assertSame(t, EXAMPLE_TABLE.as("t"));
        assertEquals("SELECT `t`.`name` FROM `example_table` AS `t` WHERE `t`.`is_active` = true", QueryWrapper.create().select(t.NAME).from(t).where(t.IS_ACTIVE.eq(true)).toSQL());
    }
}

/*
 * Gives query code handles for example_table's columns. It provides a shared EXAMPLE_TABLE
 * instance, one QueryColumn per column bound to the table definition that owns it, and as() for
 * aliased copies cached per alias.
 */
package jwos.utility.data.table;

import com.mybatisflex.core.query.QueryColumn;
import com.mybatisflex.core.table.TableDef;

public class ExampleTableTableDef extends TableDef {
    public static final ExampleTableTableDef EXAMPLE_TABLE = new ExampleTableTableDef();
    public final QueryColumn ID = new QueryColumn(this, "id");// 主键id
    public final QueryColumn AGE = new QueryColumn(this, "age");// 整型
    public final QueryColumn NAME = new QueryColumn(this, "name");// 字符串
    public final QueryColumn PHOTO = new QueryColumn(this, "photo");
    public final QueryColumn HEIGHT = new QueryColumn(this, "height");// 浮点型
    public final QueryColumn SALARY = new QueryColumn(this, "salary");// 双精度浮点型
    public final QueryColumn WEIGHT = new QueryColumn(this, "weight");// BigDecimal
    public final QueryColumn INITIALS = new QueryColumn(this, "initials");// 字符数组
    public final QueryColumn IS_ACTIVE = new QueryColumn(this, "is_active");// 布尔型
    public final QueryColumn BIRTH_DATE = new QueryColumn(this, "birth_date");// 日期型
    public final QueryColumn CREATED_AT = new QueryColumn(this, "created_time");// 时间型
    public final QueryColumn ALL_COLUMNS = new QueryColumn(this, "*");
    /**
     * Lists every named column but not ALL_COLUMNS, so selecting these names each column instead
     * of using *.
     */
    public final QueryColumn[] DEFAULT_COLUMNS = new QueryColumn[]{ID, AGE, NAME, PHOTO, HEIGHT, SALARY, WEIGHT, INITIALS, IS_ACTIVE, BIRTH_DATE, CREATED_AT};

    public ExampleTableTableDef() {
        super("", "example_table");
    }

    private ExampleTableTableDef(String schema, String name, String alias) {
        super(schema, name, alias);
    }

    @Override
    public ExampleTableTableDef as(String alias) {
        // The key joins getNameWithSchema() and the alias, so repeated calls with one alias reuse
        // a single instance. A new instance gets its own QueryColumn fields bound to itself.
        String key = this.getNameWithSchema() + "." + alias;
        return this.getCache(key, (k) -> {
            return new ExampleTableTableDef("", "example_table", alias);
        });
    }
}

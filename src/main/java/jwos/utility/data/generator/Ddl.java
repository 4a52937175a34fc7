/*
 * Builds a CREATE TABLE statement for an entity class by reflection. The @Table value names the
 * table, each field with @Column becomes one column line, and @Id adds key clauses.
 * generateCreateTableSql walks the fields and joins the lines that buildColumnDefinition assembles
 * from name, type, default and key parts, with the type taken from mapJavaTypeToDbType.
 */
package jwos.utility.data.generator;

import com.mybatisflex.annotation.Column;
import com.mybatisflex.annotation.Id;
import com.mybatisflex.annotation.KeyType;
import com.mybatisflex.annotation.Table;

import java.lang.reflect.Field;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jwos.utility.StringUtility;

public class Ddl {
    /**
     * 根据实体类生成 CREATE TABLE 语句
     *
     * @param entityClass 实体类字节码
     * @return CREATE TABLE 语句
     */
    public String generateCreateTableSql(Class<?> entityClass) {
        // 获取表注解
        Table table = entityClass.getAnnotation(Table.class);
        // Without @Table there is no table name, so the class is rejected before any SQL is built.
        if (table == null) {
            throw new IllegalArgumentException("实体类必须被标记为 @Table");
        }

        // 生成基础结构
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE ").append(table.value()).append(" (\n");

        // 获取所有字段
        Field[] fields = entityClass.getDeclaredFields();
        List<String> columns = new ArrayList<>();

        // getDeclaredFields returns only this class's own fields, not inherited ones, in an order
        // the JVM does not guarantee, and column order follows it. Fields without @Column are
        // skipped even when they carry @Id.
        for (Field field : fields) {
            Column column = field.getAnnotation(Column.class);
            Id id = field.getAnnotation(Id.class);

            if (column != null) {
                String columnSql = buildColumnDefinition(field, column, id);
                columns.add("    " + columnSql);
            }
        }

        // 拼接所有列定义
        sql.append(String.join(",\n", columns));
        sql.append("\n);");

        return sql.toString();
    }

    /**
     * 构建列定义语句
     */
    private String buildColumnDefinition(Field field, Column column, Id id) {
        // The parts go in this order: name, type, optional DEFAULT, then key clauses. For
        // ExampleTable.createdAt this gives created_time TIMESTAMP, because the annotation value
        // wins over camelToSnake and onInsertValue is empty.
        StringBuilder columnSql = new StringBuilder();

        // 列名（优先使用注解值，否则使用字段名转换）
        String columnName = column.value().isEmpty() ?
                StringUtility.camelToSnake(field.getName()) :
                column.value();
        columnSql.append(columnName).append(" ");

        // 数据类型映射
        String dbType = mapJavaTypeToDbType(field.getType());
        columnSql.append(dbType);

        // 默认值处理
        if (!column.onInsertValue().isEmpty()) {
            // Applied only when onInsertValue is non-empty. The value is an SQL expression, written
            // as is, so a literal carries its own quotes.
            columnSql.append(" DEFAULT ").append(column.onInsertValue());
        }

        // 主键约束
        if (id != null) {
            columnSql.append(" PRIMARY KEY");
            // AUTO_INCREMENT is added only for KeyType.Auto, so ExampleTable's id gets BIGINT
            // PRIMARY KEY AUTO_INCREMENT.
            if (id.keyType() == KeyType.Auto) {
                columnSql.append(" AUTO_INCREMENT");
            }
        }

        return columnSql.toString();
    }

    /**
     * Java 类型到数据库类型的映射
     */
    private String mapJavaTypeToDbType(Class<?> javaType) {
        // Boxed and primitive forms map alike. Any other type, such as Double, Float, BigDecimal,
        // char[] or byte[] in ExampleTable, falls through to TEXT.
        if(javaType == Long.class || javaType == long.class) {
            return "BIGINT";
        } else if (javaType == Integer.class || javaType == int.class) {
            return "INT";
        } else if (javaType == String.class) {
            return "VARCHAR(255)";
        } else if (javaType == Date.class || javaType == LocalDateTime.class) {
            return "TIMESTAMP";
        } else if (javaType == Boolean.class || javaType == boolean.class) {
            return "BOOLEAN";
        }
        return "TEXT";
    }


}

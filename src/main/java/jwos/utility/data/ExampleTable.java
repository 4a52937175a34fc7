/*
 * Describes the example_table row as one Java field per column, covering numeric, text, date,
 * boolean and binary types. Ddl reads these annotations to build CREATE TABLE, and
 * ExampleTableTableDef names the same columns for queries.
 */
package jwos.utility.data;

import com.mybatisflex.annotation.Column;
import com.mybatisflex.annotation.Id;
import com.mybatisflex.annotation.KeyType;
import com.mybatisflex.annotation.Table;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Date;

import org.apache.ibatis.type.JdbcType;

@Table(value = "example_table")
public class ExampleTable {
    @Id(keyType = KeyType.Auto)
    @Column
    private Long id;          // 主键id
    @Column
    private Integer age;      // 整型
    @Column
    private Double salary;    // 双精度浮点型
    @Column
    private Float height;     // 浮点型
    @Column
    private BigDecimal weight; // BigDecimal
    @Column
    private String name;      // 字符串
    @Column
    private char[] initials;  // 字符数组
    @Column
    private Date birthDate;   // 日期型
    /**
     * The column name here is created_time, not the field name. The empty onInsertValue means Ddl
     * adds no DEFAULT clause.
     */
    @Column(value = "created_time", onInsertValue = "", jdbcType = JdbcType.TIMESTAMP, comment = "创建时间")
    private LocalDateTime createdAt;    // 时间型
    @Column
    private Boolean isActive; // 布尔型
    @Column
    private byte[] photo;
}

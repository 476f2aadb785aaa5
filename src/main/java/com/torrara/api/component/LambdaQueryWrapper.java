/*
 * Builds SELECT, COUNT, UPDATE and DELETE statements for one entity class from chained calls, then
 * runs them through DBManager. CommonUtil.toSnakeCase turns the class's simple name into the table
 * name and each SFunction's field name into a column name. Filters go into conditions in call
 * order, SET pairs into setvalues, sort keys into orderByList, and one raw fragment into lastSql.
 * The builders read these lists as they stand when a terminal method runs and never clear them, so
 * a reused wrapper keeps its earlier clauses. toSqlLiteral writes each value into the SQL text.
 */
package com.torrara.api.component;

import com.torrara.api.bean.PageResult;
import com.torrara.api.e.CommonUtil;
import com.torrara.api.entity.Database;
import com.torrara.api.service.Query;
import com.torrara.api.service.SFunction;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public class LambdaQueryWrapper<T> implements Query<T> {
    private final Class<T> entityClass;
    private List<Condition> conditions = new ArrayList<>();
    private List<Condition> setvalues = new ArrayList<>();
    private List<OrderBy> orderByList = new ArrayList<>();
    private String lastSql = "";
    /**
     * Splits the db.url property on ':' and then '/': a value "a:b/c" gives "a", "b" and "c" as
     * the first three arguments. Each new wrapper reads the property again.
     */
    private Database db = new Database(DBConfig.getProperty("db.url").split(":")[0], DBConfig.getProperty("db.url").split(":")[1].split("/")[0], DBConfig.getProperty("db.url").split(":")[1].split("/")[1], DBConfig.getProperty("db.username"), DBConfig.getProperty("db.password"));

    public LambdaQueryWrapper(Class<T> entityClass) {
        this.entityClass = entityClass;
    }
    @Override
    public Query<T> eq(SFunction<T, ?> column, Object val) {
        conditions.add(new Condition(getColumnName(column), "=", val));
        return this;
    }
    @Override
    public Query<T> or() {
        // A connector token has only an operator, and buildConditionSql writes it in lower case.
        conditions.add(new Condition("OR"));
        return this;
    }
    @Override
    public Query<T> and() {
        conditions.add(new Condition("AND"));
        return this;
    }
    @Override
    public Query<T> khStart() {
        // Opens a parenthesis group token, which khEnd closes; the two are not matched against
        // each other.
        conditions.add(new Condition("("));
        return this;
    }
    @Override
    public Query<T> khEnd() {
        conditions.add(new Condition(")"));
        return this;
    }
    @Override
    public Query<T> ne(SFunction<T, ?> column, Object val) {
        conditions.add(new Condition(getColumnName(column), "!=", val));
        return this;
    }
    @Override
    public Query<T> gt(SFunction<T, ?> column, Object val) {
        conditions.add(new Condition(getColumnName(column), ">", val));
        return this;
    }
    @Override
    public Query<T> set(SFunction<T, ?> column, Object val) {
        updateAdd(new Condition(getColumnName(column), "=", val));
        return this;
    }
    /**
     * Setting a column again replaces its value in place: set(name,"a") then set(name,"b") leaves
     * one pair, "name = 'b'", at the first position.
     */
    private void updateAdd(Condition condition) {
        String column = condition.getColumn();

        boolean update = false;
        for(Condition cond : setvalues){
            String col = cond.getColumn();
            if(column.equals(col)){
                cond.value = condition.getValue();
                update = true;
                break;
            }
        }
        if(!update){
            setvalues.add(condition);
        }
    }
    @Override
    public Query<T> ge(SFunction<T, ?> column, Object val) {
        conditions.add(new Condition(getColumnName(column), ">=", val));
        return this;
    }
    @Override
    public Query<T> lt(SFunction<T, ?> column, Object val) {
        conditions.add(new Condition(getColumnName(column), "<", val));
        return this;
    }
    @Override
    public Query<T> le(SFunction<T, ?> column, Object val) {
        conditions.add(new Condition(getColumnName(column), "<=", val));
        return this;
    }
    @Override
    public Query<T> like(SFunction<T, ?> column, String val) {
        // The value is wrapped in % on both sides by string concatenation, so "ab" matches any
        // text containing ab.
        conditions.add(new Condition(getColumnName(column), "LIKE", "%"+ val +"%"));
        return this;
    }
    @Override
    public Query<T> in(SFunction<T, ?> column, Collection<?> values) {
        // toSqlLiteral renders the collection in parentheses, e.g. [1, 2] as "(1, 2)".
        conditions.add(new Condition(getColumnName(column), "IN", values));
        return this;
    }

    @Override
    public Query<T> orderByAsc(SFunction<T, ?>... columns) {
        for(SFunction<T, ?> column : columns){
            orderByList.add(new OrderBy(getColumnName(column), "ASC"));
        }
        return this;
    }

    @Override
    public Query<T> orderByDesc(SFunction<T, ?>... columns) {
        for(SFunction<T, ?> column : columns){
            orderByList.add(new OrderBy(getColumnName(column), "DESC"));
        }
        return this;
    }

    @Override
    public Query<T> last(String lastSql) {
        // A later call replaces the fragment. It is appended raw to SELECT and COUNT only, never
        // to UPDATE or DELETE.
        this.lastSql = lastSql;
        return this;
    }

    // 分页查询
    @Override
    public PageResult<T> page(Integer current, Integer size) {
        // Both statements come from the same conditions and fragment; the count has no ORDER BY or
        // LIMIT.
        String selectSql = buildSelectSql();
        String countSql = buildCountSql(); // 单独生成计数SQL

        // 执行总数查询
        Integer total = executeCount(countSql);

        // 执行分页数据查询
        String pageSql = selectSql + buildPageSql(current, size);
        List<T> records = executeQuery(pageSql);

        // total comes from the COUNT query, and records holds only the rows of the requested page.
        return new PageResult<>(total, current, size, records);
    }

    // 无分页查询
    @Override
    public List<T> list() {
        String sql = buildSelectSql();
        return executeQuery(sql);
    }

    @Override
    public boolean update() {
        String sql = buildUpdateSql();
        return executeUpdate(sql);
    }

    @Override
    public T one() {
        List<T> list = list();
        // The whole result list is fetched without a LIMIT, and only its first row is kept.
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public T getById(Long id) {
        // The literal column "id" is added to any conditions already present, so earlier filters
        // still apply.
        conditions.add(new Condition("id", "=", id));
        return one();
    }

    @Override
    public boolean removeById(Long id) {
        conditions.add(new Condition("id", "=", id));
        return executeUpdate(buildDeleteSql());
    }

    // 构建SQL语句
    private String buildSelectSql() {
        StringBuilder sql = new StringBuilder()
                .append("SELECT * FROM ")
                .append(getTableName());

        if (!conditions.isEmpty()) {
            sql.append(" WHERE ").append(buildConditionSql());
        }

        // The fragment follows the conditions with AND, or forms the WHERE clause alone:
        // eq(status,1) with last("deleted = 0") gives "WHERE status = 1 AND deleted = 0".
        if(!lastSql.isEmpty()){
            String and = " WHERE ";
            if (!conditions.isEmpty()) {
                and = " AND ";
            }
            sql.append(and).append(lastSql);
        }

        // ORDER BY is placed after the lastSql fragment.
        if(!orderByList.isEmpty()){
            sql.append(" ORDER BY ").append(buildOrderBySql());
        }

        return sql.toString();
    }

    private  String buildUpdateSql(){
        StringBuilder sql = new StringBuilder()
                .append("UPDATE ")
                .append(getTableName());

        // With no set() calls, the statement has no SET clause at all.
        if (!setvalues.isEmpty()) {
            sql.append(" SET ").append(buildSetvaluesSql());
        }
        // Without conditions there is no WHERE clause, so the UPDATE covers every row of the
        // table.
        if (!conditions.isEmpty()) {
            sql.append(" WHERE ").append(buildConditionSql());
        }

        return sql.toString();
    }

    private String buildCountSql() {
        // The alias totalCount names the single value that DBManager.count reads back.
        StringBuilder sql = new StringBuilder()
                .append("SELECT COUNT(*) as totalCount FROM ")
                .append(getTableName());

        if (!conditions.isEmpty()) {
            sql.append(" WHERE ").append(buildConditionSql());
        }

        if(!lastSql.isEmpty()){
            String and = " WHERE ";
            if (!conditions.isEmpty()) {
                and = " AND ";
            }
            sql.append(and).append(lastSql);
        }

        return sql.toString();
    }

    private String buildDeleteSql() {
        StringBuilder sql = new StringBuilder()
                .append("DELETE FROM ")
                .append(getTableName());

        // Without conditions the DELETE has no WHERE clause.
        if (!conditions.isEmpty()) {
            sql.append(" WHERE ").append(buildConditionSql());
        }

        return sql.toString();
    }

    // 构建条件部分
    private String buildConditionSql() {
        // Every token, connectors included, is joined with this word before tidyConditions gets
        // the text.
        String and = "AND";
        // Tokens whose column and value are both null become their lowercase operator, and the
        // others become "column operator literal". For eq(a,1).or().eq(b,2), the text passed on is
        // "a = 1 AND or AND b = 2".
        return CommonUtil.tidyConditions(conditions.stream()
                .filter(cond -> cond.getOperator() != null)
                .map(cond -> {
                    StringBuilder sb = new StringBuilder();
                    // eq(col, null) is not treated as a token because its column is set, so it
                    // renders as "col = null".
                    if (cond.getColumn() == null && cond.getValue() == null) {
                        sb.append(cond.getOperator().toLowerCase());
                    } else {
                        String value = toSqlLiteral(cond.getValue());
                        sb.append(cond.getColumn())
                                .append(" ").append(cond.getOperator()).append(" ")
                                .append(value);
                    }

                    return sb.toString();
                })
                .collect(Collectors.joining(" " + and +" ")));
    }
    private String getAnd(List<Condition> conditions){
        boolean isAnd = true;
        for(Condition condition : conditions){
            if (condition.getColumn() == null) {
                isAnd = false;
                break;
            }
        }
        return isAnd ? " AND " : "";
    }

    private String buildSetvaluesSql() {
        // Pairs are joined with " , ", e.g. "name = 'b' , age = 3".
        return setvalues.stream()
                .map(condition -> condition.getColumn() +" "+condition.getOperator()+" "+toSqlLiteral(condition.getValue()))
                .collect(Collectors.joining(" , "));
    }

    private String buildOrderBySql() {
        // Columns keep the order they were added in, e.g. "age ASC, name DESC".
        return orderByList.stream()
                .map(orderBy -> orderBy.getColumn()+" "+ orderBy.getDirection())
                .collect(Collectors.joining(", "));
    }

    // 构建分页部分
    private String buildPageSql(long current, long size) {
        // Pages count from 1: page 3 of size 10 gives offset 20 and " LIMIT 20, 10", and page 1
        // gives offset 0.
        long offset = (current - 1) * size;
        return " LIMIT " + offset + ", " + size;
    }

    // 由实体类名获取表名
    private String getTableName() {
        return CommonUtil.toSnakeCase(entityClass.getSimpleName());
    }

    // Lambda转字段名
    private String getColumnName(SFunction<T, ?> column) {
        return CommonUtil.toSnakeCase(column.getFieldName());
    }

    private String formatValue(Object value) {
        if (value == null) return "NULL";
        if (value instanceof String || value instanceof java.util.Date) {
            return "'" + value.toString().replace("'", "''") + "'";
        } else if (value instanceof java.util.Collection) {
            return "(" + ((java.util.Collection<?>) value).stream()
                    .map(this::formatValue)
                    .collect(java.util.stream.Collectors.joining(", ")) + ")";
        }
        return value.toString();
    }

    // 执行方法
    private Integer executeCount(String sql) {
        // Each execution builds a new DBManager from the entity class and this wrapper's Database.
        DBManager dbManager = new DBManager(entityClass, db);
        Integer result = null;
        try {
            result = dbManager.count(sql);
        }catch (Exception e){
            // Checked failures from DBManager are rethrown wrapped in a RuntimeException.
            throw new RuntimeException(e);
        }
        return result;
    }

    private List<T> executeQuery(String sql) {
        DBManager dbManager = new DBManager(entityClass, db);
        List<T> result = new ArrayList<>();
        try {
            result = dbManager.list(sql, entityClass);
        }catch (Exception e){
            throw new RuntimeException(e);
        }
        return result;
    }

    private boolean executeUpdate(String sql) {
        DBManager dbManager = new DBManager(entityClass, db);
        // Success means DBManager.execute returned a non-null Long.
        Long id = dbManager.execute(sql);
        return id != null;
    }

    /**
     * Serves both comparisons (column, operator and value) and bare tokens (operator only, with
     * column and value null). updateAdd writes value directly.
     */
    private static class Condition {
        private String column;
        private String operator;
        private Object value;
        public Condition(String column, String operator, Object value) {
            this.column = column;
            this.operator = operator;
            this.value = value;
        }
        public Condition(String operator) {
            this.operator = operator;
        }
        public String getColumn() {
            return column;
        }
        public String getOperator() {
            return operator;
        }
        public Object getValue() {
            return value;
        }

    }

    private static class OrderBy {
        private String column;
        private String direction;
        public OrderBy(String column, String direction) {
            this.column = column;
            this.direction = direction;
        }
        public String getColumn() {
            return column;
        }
        public String getDirection() {
            return direction;
        }
    }

    /**
     * Types are checked in order. null gives "null"; strings are quoted with inner quotes doubled,
     * so O'Brien becomes 'O''Brien'. Numbers and booleans stay bare, date types are formatted with
     * CommonUtil's patterns and quoted, and collections are rendered in parentheses.
     */
    private String toSqlLiteral(Object value) {
        if (value == null) {
            return "null";
        }

        // 处理字符串类型（转义单引号）
        if (value instanceof String) {
            String str = (String) value;
            str = str.replace("'", "''");  // 转义单引号
            return "'" + str + "'";
        }
        // 处理数字类型（不加引号）
        else if (value instanceof Number) {
            return value.toString();
        }
        // 处理布尔类型（转换为true/false，不加引号）
        else if (value instanceof Boolean) {
            return ((Boolean) value) ? "true" : "false";
        }
        // 处理日期类型
        else if (value instanceof Date) {
            // java.sql.Date and Timestamp extend java.util.Date, so they also take this branch.
            return "'" + CommonUtil.DATE_FORMAT.format((Date) value) + "'";
        }else if (value instanceof LocalDate) {
            return "'" + CommonUtil.LOCAL_DATE_FORMAT.format((LocalDate) value) + "'";
        }
        else if (value instanceof LocalDateTime) {
            return "'" + CommonUtil.LOCAL_DATE_TIME_FORMAT.format((LocalDateTime) value) + "'";
        }
        // 处理匹配 in
        else if (value instanceof Collection<?>) {
            // Each element goes through toSqlLiteral again: ["a","b"] gives "('a', 'b')".
            String elements = ((Collection<?>) value).stream()
                    .map(this::toSqlLiteral)
                    .collect(Collectors.joining(", "));
            return "(" + elements + ")";
        }

        // 其他类型默认转为字符串处理
        String str = value.toString().replace("'", "''");
        return "'" + str + "'";
    }
}

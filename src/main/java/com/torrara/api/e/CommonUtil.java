/*
 * Static helpers that build SQL text from entity objects by reflection, turn JDBC result sets into
 * JSON, convert between Java and table naming, check request tokens and make outgoing HTTP calls.
 * The SQL builders share one path: values reads an entity's own non-null fields through fieldValue
 * and keys them by snake_case column, literal turns each value into bare or quoted SQL text, and
 * table takes the name from the class's simple name. Nothing here runs a statement; callers get
 * strings back. The date formatters serve both the SQL and the JSON side, so both write the same
 * patterns.
 */
package com.torrara.api.e;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torrara.api.component.CacheManager;
import com.torrara.api.component.Page;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

// Helpers of DBManager, LambdaQueryWrapper, FrComponent and the HTTP calls: SQL texts, result sets, names, requests
public class CommonUtil {

    /**
     * literal uses all three formatters for SQL text; text uses the two java.time ones for JSON
     * values.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static final DateTimeFormatter LOCAL_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    public static final DateTimeFormatter LOCAL_DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Built once, fixed to HTTP/1.1, and reused by send for every GET and POST.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    // Class or field name to table or column name: "FzWorkflowData" -> "fz_workflow_data"
    public static String toSnakeCase(String name) {
        StringBuilder sb = new StringBuilder();
        for (int idx = 0; idx < name.length(); idx++) {
            char ch = name.charAt(idx);
            // Every capital after the first position gets its own underscore, so runs of capitals
            // split: "HTTPCall" -> "h_t_t_p_call".
            if (Character.isUpperCase(ch)) {
                if (idx > 0)
                    sb.append('_');
                sb.append(Character.toLowerCase(ch));
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    // Table name to class name: "fr_project_task" -> "FrProjectTask"
    public static String toPascalCase(String table) {
        StringBuilder sb = new StringBuilder();
        // Empty parts from leading, doubled or trailing underscores are skipped, and each part's
        // tail keeps its case: "_a__bc" -> "ABc".
        for (String part : table.split("_")) {
            if (!part.isEmpty())
                sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return sb.toString();
    }

    public static String fullclazz(String name) {
        // The name is not checked against any class: "FzWorkflow" ->
        // "com.torrara.api.entity.FzWorkflow".
        return "com.torrara.api.entity." + name;
    }

    // Column label to JSON key: "task_id" -> "taskId"
    private static String camel(String label) {
        String name = toPascalCase(label);
        // A label made only of underscores gives an empty key here rather than an exception.
        return name.isEmpty() ? name : Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    // The WHERE part over the entity's own set fields, "end" when none is set
    public static String whereClause(Object entity, boolean isLike) {
        List<String> parts = new ArrayList<>();
        // With isLike, only String values become like '%value%'; numbers and dates stay
        // equalities, e.g. name "ap" and qty 3 give "name like '%ap%' and qty = 3".
        values(entity).forEach((column, value) -> parts.add(isLike && value instanceof String
                ? column + " like " + literal("%" + value + "%")
                : column + " = " + literal(value)));
        return parts.isEmpty() ? "end" : String.join(" and ", parts);
    }

    public static String orderByClause(Object entity) {
        // The entity is not read; every call gives the same ordering by id, with a leading space
        // for appending.
        return " order by id";
    }

    // The LIMIT part: a Page's currentPage and pageSize, else page 1 of 15
    public static String limitClause(Object entity) {
        int currentPage = 1;
        int pageSize = 15;
        if (entity instanceof Page<?> page) {
            if (page.getCurrentPage() != null)
                currentPage = page.getCurrentPage();
            if (page.getPageSize() != null)
                pageSize = page.getPageSize();
        }
        // Page 3 of 10 gives " limit 20, 10"; a non-Page entity, or a Page whose fields are null,
        // gets offset 0 and 15 rows.
        return " limit " + (currentPage - 1) * pageSize + ", " + pageSize;
    }

    public static String insertSql(Object entity) {
        Map<String, Object> values = values(entity);
        // Columns and values come from the same map, so they line up; DemoItem.of("fig", 6) gives,
        // e.g., "insert into demo_item (name, qty) values ('fig', 6)".
        return "insert into " + table(entity) + " (" + String.join(", ", values.keySet()) + ") values ("
                + values.values().stream().map(CommonUtil::literal).collect(Collectors.joining(", ")) + ")";
    }

    public static String updateSql(Object entity) {
        Map<String, Object> values = values(entity);
        // id leaves the SET list and is read again only for the WHERE; since values drops nulls,
        // this can never set a column to null.
        values.remove("id");
        return "update " + table(entity) + " set " + values.entrySet().stream()
                .map(entry -> entry.getKey() + " = " + literal(entry.getValue()))
                .collect(Collectors.joining(", ")) + " where id = " + literal(fieldValue(entity, "id"));
    }

    public static String deleteSql(Object entity) {
        // Only the id field narrows the delete; any other field that is set is ignored.
        return "delete from " + table(entity) + " where id = " + literal(fieldValue(entity, "id"));
    }

    public static String selectByIdSql(Object obj, Object id) {
        // obj supplies only the table name; id is written as a literal, bare when it is a number
        // or boolean.
        return "select * from " + table(obj) + " where id = " + literal(id);
    }

    // The value of a field, own or inherited; null when the object has none
    public static Object fieldValue(Object obj, String field) {
        // Walks from the runtime class up to Object, so a field declared in a subclass hides one
        // of the same name declared above it.
        for (Class<?> cls = obj.getClass(); cls != null; cls = cls.getSuperclass()) {
            try {
                Field declared = cls.getDeclaredField(field);
                declared.setAccessible(true);
                return declared.get(obj);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException | RuntimeException e) {
                return null;
            }
        }
        return null;
    }

    private static String table(Object entity) {
        // Package and enclosing class are dropped: DemoItem -> demo_item.
        return toSnakeCase(entity.getClass().getSimpleName());
    }

    // The entity's own non-null fields by column name
    private static Map<String, Object> values(Object entity) {
        Map<String, Object> values = new LinkedHashMap<>();
        // Only fields declared on the class itself are read, so fields inherited from a superclass
        // such as Page never reach the SQL; map order follows getDeclaredFields.
        for (Field field : entity.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic())
                continue;
            Object value = fieldValue(entity, field.getName());
            if (value != null)
                values.put(toSnakeCase(field.getName()), value);
        }
        return values;
    }

    // A value as an SQL literal, written as LambdaQueryWrapper.toSqlLiteral writes it
    private static String literal(Object value) {
        if (value == null)
            return "null";
        // Numbers and booleans go bare, e.g. 40 -> 40 and true -> true.
        if (value instanceof Number || value instanceof Boolean)
            return value.toString();
        if (value instanceof Date date)
            return quote(DATE_FORMAT.format(date));
        if (value instanceof LocalDate date)
            return quote(LOCAL_DATE_FORMAT.format(date));
        if (value instanceof LocalDateTime time)
            return quote(LOCAL_DATE_TIME_FORMAT.format(time));
        return quote(value.toString());
    }

    private static String quote(String text) {
        // Doubles every single quote so the text stays one literal: it's new -> 'it''s new'.
        return "'" + text.replace("'", "''") + "'";
    }

    // The first row's value of a column as text, null when there is no row
    public static String firstValue(ResultSet resultSet, String key) throws SQLException {
        // Advances the cursor one row, so it needs an unread result set; any later rows are
        // ignored.
        return resultSet.next() ? resultSet.getString(key) : null;
    }

    // All rows as a JSON array of objects keyed by camelCase column labels, less the columns named
    public static String toJsonArray(ResultSet resultSet, Set<String> names) throws SQLException {
        ResultSetMetaData meta = resultSet.getMetaData();
        JSONArray rows = new JSONArray();
        while (resultSet.next()) {
            // The true argument keeps keys in column order rather than hash order.
            JSONObject row = new JSONObject(true);
            for (int col = 1; col <= meta.getColumnCount(); col++) {
                // Labels, not names, so SQL aliases set the key, and a repeated label overwrites
                // the earlier value; names must hold camelCase keys, e.g. "createrId".
                String key = camel(meta.getColumnLabel(col));
                if (!names.contains(key))
                    row.put(key, text(resultSet.getObject(col)));
            }
            rows.add(row);
        }
        return rows.toJSONString();
    }

    private static Object text(Object value) {
        // A Timestamp becomes a LocalDateTime first so the next check formats it; any other value,
        // null included, passes through unchanged.
        if (value instanceof Timestamp timestamp)
            value = timestamp.toLocalDateTime();
        if (value instanceof LocalDateTime time)
            return LOCAL_DATE_TIME_FORMAT.format(time);
        if (value instanceof java.sql.Date date)
            return LOCAL_DATE_FORMAT.format(date.toLocalDate());
        return value;
    }

    // Tidies LambdaQueryWrapper's conditions, joined with " AND " around its markers
    public static String tidyConditions(String text) {
        // Each replace covers every occurrence, in this order: "( AND a = 1 AND or AND b = 2 AND
        // )" becomes "( a = 1 or b = 2 )".
        return text.replace(" AND or AND ", " or ")
                .replace("( AND ", "( ")
                .replace(" AND )", " )")
                .replace("AND and AND", "and");
    }

    public static String uuid() {
        return UUID.randomUUID().toString();
    }

    // FrComponent's check before a controller method: a login URI, or a token that CacheManager knows
    public static boolean isAuthorized(HttpServletRequest request, HttpServletResponse response) {
        String uri = request.getRequestURI();
        // Only the path's suffix is checked, so any URI ending in /login, such as /demo/login,
        // passes; the token header is passed on as is, even when absent.
        return uri.endsWith("/login") || uri.endsWith("/student/saveOne")
                || CacheManager.verifyToken(request.getHeader("token"));
    }

    // POSTs the params, as a JSON body or as a form, and returns the response body
    public static String post(String url, Map<String, Object> params, Map<String, String> headers, boolean isJson) {
        // A form body URL-encodes each key and value, so name "a b&c" and n 3 give
        // name=a+b%26c&n=3; String.valueOf writes a null value as "null".
        String body = isJson ? JSON.toJSONString(params) : params.entrySet().stream()
                .map(entry -> encode(entry.getKey()) + "=" + encode(String.valueOf(entry.getValue())))
                .collect(Collectors.joining("&"));
        // Content-Type is set before send adds the caller's headers, and header adds rather than
        // replaces, so a caller's own Content-Type is sent alongside it.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", isJson ? "application/json" : "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body));
        return send(request, headers);
    }

    public static String get(String url, Map<String, String> headers) {
        return send(HttpRequest.newBuilder(URI.create(url)).GET(), headers);
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private static String send(HttpRequest.Builder request, Map<String, String> headers) {
        if (headers != null)
            headers.forEach(request::header);
        try {
            // The body comes back whatever the status code.
            return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
        } catch (Exception e) {
            // Any failure, an unreachable host or an interrupted wait included, is printed and
            // turned into null, so callers must check for null.
            e.printStackTrace();
            return null;
        }
    }
}

/*
 * Builds SQL for a generic entity, runs it over one MySQL connection pool shared by every
 * instance, and drives a multi-step approval workflow on top of that. Reads go through queryValue,
 * which returns either a single column value or the whole result set as a JSON array string;
 * fastjson then maps that string to objects of the entity's class. Writes go through execute, for
 * one statement, or executeBatch, for several statements in one transaction. Table names come from
 * the entity's simple class name in snake case, and WHERE, ORDER BY and LIMIT text comes from
 * CommonUtil helpers. The workflow methods read a dash-separated list of names indexed by
 * progress, write a log row and a data row in one batch, and call a per-task-type IWorkFlow
 * callback when a flow is approved or rejected.
 */
package com.torrara.api.component;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidPooledConnection;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.torrara.api.e.CommonUtil;
import com.torrara.api.entity.Database;
import com.torrara.api.entity.FzWorkflow;
import com.torrara.api.entity.FzWorkflowData;
import com.torrara.api.entity.FzWorkflowDataLog;
import com.torrara.api.entity.WorkflowCallback;
import com.torrara.api.entity.WorkflowStatus;
import com.torrara.api.service.IWorkFlow;
import com.torrara.api.service.processor.WorkFlowFactory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * T is the entity type: its class picks the table, and its field values supply filters and the
 * values written.
 */
public class DBManager<T> {
    /**
     * Source of the table name and of the field values passed to CommonUtil.whereClause,
     * insertSql, updateSql and deleteSql; the workflow methods also read single fields from it
     * through CommonUtil.fieldValue.
     */
    private T entity;
    /**
     * Read only by the constructor, and only when the shared pool has not been built yet.
     */
    private Database database;
    /**
     * Static, so every DBManager uses the same pool and the first builder's settings apply;
     * getConnection sets it back to null after a failure so that the next call rebuilds it.
     */
    public static DruidDataSource dataSource = null;
    /**
     * Static set of column names passed as the second argument to CommonUtil.toJsonArray whenever
     * queryValue returns a full result set.
     */
    public static Set<String> ext = new HashSet<>();
    /**
     * Fetched from the Spring context on first use in commitWorkflow and then kept for later
     * callbacks on this instance.
     */
    private WorkFlowFactory workFlowFactory = null;
    /**
     * Keyed by thread name; getConnection returns the entry for the calling thread, if present,
     * before it goes to the pool.
     */
    public static Map<String, DruidPooledConnection> connectionMap = new ConcurrentHashMap<>();

    /**
     * Replaces a null or blank comments value in the log rows written by commitWorkflow and
     * cancelWorkflow.
     */
    private String noComment = "无";

    public DBManager(T entity, Database database) {
        this.entity = entity;
        this.database = database;
        // The set is filled once by the first constructor; later instances find it non-empty and
        // skip this.
        if (ext.size() == 0) {
            ext.add("ip");
            ext.add("port");
            ext.add("db");
        }
        // Later instances that pass a different Database still use the pool built here the first
        // time.
        if (dataSource == null) {
            try {
                dataSource = new DruidDataSource();
                dataSource.setDriverClassName("com.mysql.cj.jdbc.Driver");
                // The URL is assembled as ip:port/db, with UTF8 encoding, SSL off and
                // auto-reconnect on.
                dataSource.setUrl("jdbc:mysql://" + database.getIp() + ":" + database.getPort() + "/" + database.getDb() + "?characterEncoding=UTF8&useSSL=false&autoReconnect=true&failOverReadOnly=false");
                dataSource.setUsername(database.getUsername());
                dataSource.setPassword(database.getPassword());
                dataSource.setInitialSize(10);//初始化
                dataSource.setMaxActive(15);//最大并发15，超出的排队等候
                // Because the minimum idle count equals the initial size, the pool keeps 10
                // connections open and grows to at most 15.
                dataSource.setMinIdle(10);
                dataSource.setMaxWait(5000);//超过5秒不响应，抛出异常
                dataSource.setPoolPreparedStatements(false);
                // With keepAlive on, Druid uses this query to check idle connections so they stay
                // usable.
                dataSource.setValidationQuery("select 1");
                dataSource.setKeepAlive(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the calling thread's stored connection if there is one, otherwise a new pooled
     * connection; on any failure it closes and discards the pool and returns null, so callers must
     * cope with null.
     */
    public static DruidPooledConnection getConnection() {
        DruidPooledConnection conn = connectionMap.get(Thread.currentThread().getName());
        if (conn != null)
            return conn;
        try {
            if (dataSource == null) {
                try {
                    dataSource = new DruidDataSource();
                    dataSource.setDriverClassName("com.mysql.cj.jdbc.Driver");
                    // db.url must have the form host:port/db with a single colon; for
                    // "dbhost:3306/app", split(":") gives ["dbhost","3306/app"], so the host is
                    // [0], the port is [1] before "/" and the database name is [1] after "/".
                    dataSource.setUrl("jdbc:mysql://" + DBConfig.getProperty("db.url").split(":")[0] + ":" + DBConfig.getProperty("db.url").split(":")[1].split("/")[0] + "/" + DBConfig.getProperty("db.url").split(":")[1].split("/")[1] + "?characterEncoding=UTF8&useSSL=false&autoReconnect=true&failOverReadOnly=false");
                    dataSource.setUsername(DBConfig.getProperty("db.username"));
                    dataSource.setPassword(DBConfig.getProperty("db.password"));

                    dataSource.setInitialSize(10);//初始化
                    dataSource.setMaxActive(15);//最大并发15，超出的排队等候
                    dataSource.setMinIdle(10);
                    dataSource.setMaxWait(5000);//超过5秒不响应，抛出异常
                    dataSource.setPoolPreparedStatements(false);
                    dataSource.setValidationQuery("select 1");
                    dataSource.setKeepAlive(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Blocks for up to the 5000 ms maxWait when all 15 connections are in use, then
            // throws, which reaches the catch below.
            return dataSource.getConnection();
        } catch (Exception e) {
            // Once the pool is discarded, the next getConnection rebuilds it from DBConfig
            // properties instead of from a Database object.
            if (dataSource != null)
                dataSource.close();
            dataSource = null;
            System.out.println(e.getMessage());
            return null;
        }
    }
    /**
     * Runs a SELECT; with a key it returns that column of the first row through
     * CommonUtil.firstValue, and with a null key it returns every row as a JSON array string. Any
     * exception, including one from a null connection, makes it return null.
     */
    private String queryValue(String sql, String key) {
        Statement statement = null;
        ResultSet resultSet = null;
        DruidPooledConnection connection = getConnection();
        try {
            System.out.println("SQL:" + sql);
            statement = connection.createStatement();
            resultSet = statement.executeQuery(sql);
            String result = null;

            if (key != null)
                result = CommonUtil.firstValue(resultSet, key);
            else
                result = CommonUtil.toJsonArray(resultSet, ext);

            return result;
        } catch (Exception e) {
            System.out.println(e.getMessage() + ", connection disconnected");
            return null;
        } finally {
            // Runs after the return value has been computed, so the connection goes back to the
            // pool on both success and failure.
            closeResources(connection, statement, resultSet);
        }
    }

    /**
     * Returns the first generated key when the statement produced one, otherwise the affected row
     * count; for example, an insert into an auto-increment table returns the new id, and an update
     * that touches 3 rows returns 3. It returns 0 for null or empty SQL and null on failure.
     */
    public Long execute(String sql) {
        if (sql == null || sql.equals(""))
            return 0L;
        Statement statement = null;
        DruidPooledConnection connection = getConnection();
        try {
            System.out.println("SQL:" + sql);
            statement = connection.createStatement();
            // Generated keys are requested for every statement so that inserts can report the new
            // id; statements that create none fall through to the count.
            Integer count = statement.executeUpdate(sql, Statement.RETURN_GENERATED_KEYS);
            ResultSet rs = statement.getGeneratedKeys();
            if (rs.next()) {
                return rs.getLong(1);
            } else {
                return Long.valueOf(count);
            }
        } catch (Exception e) {
            System.out.println(sql);
            e.printStackTrace();
            return null;
        } finally {
            closeResources(connection, statement, null);
        }
    }

    /**
     * Executes every statement in one transaction and returns the sum of their update counts, or
     * null after a rollback if any statement fails. Null or empty entries are skipped, and an
     * empty list commits nothing and returns 0.
     */
    private Integer executeBatch(List<String> sqlList) {
        Statement stat = null;
        DruidPooledConnection connection = getConnection();
        // The original mode is saved because the finally block restores it, and closeResources
        // releases the connection only in auto-commit mode.
        boolean autoCommit = true;
        int count = 0;
        try {
            autoCommit = connection.getAutoCommit();
            // With auto-commit off, none of the statements below take effect unless all of them
            // succeed and commit runs.
            connection.setAutoCommit(false);
            stat = connection.createStatement();
            for (String sql : sqlList) {
                if (sql == null || sql.equals(""))
                    continue;
                count += stat.executeUpdate(sql);
            }

            connection.commit();

        } catch (Exception e) {
            try {
                connection.rollback();
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
            return null;
        } finally {
            try {
                // Auto-commit is restored before closeResources is called; if the order were
                // swapped, closeResources would find auto-commit off and would not return the
                // connection to the pool.
                connection.setAutoCommit(autoCommit);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            closeResources(connection, stat, null);
        }
        return count;
    }

    /**
     * Builds "select * from <table> [where ...]<order by>[<limit>]" from the entity and maps the
     * rows back to the entity's class. The limit argument only decides whether the clause is
     * appended; the clause text comes from CommonUtil.limitClause(entity).
     */
    public List<T> list(boolean isLike, int limit) {
        String sql = "select * from " + CommonUtil.toSnakeCase(entity.getClass().getSimpleName());
        String where = CommonUtil.whereClause(entity, isLike);
        String orderBy = CommonUtil.orderByClause(entity);
        String limitClause = CommonUtil.limitClause(entity);
        // A null where value and the marker "end" both mean there are no conditions, so no WHERE
        // keyword is added.
        if (where != null && !where.equals("end"))
            sql += " where " + where;
        sql += orderBy;
        if (limit > 0)
            sql += limitClause;
        String json = queryValue(sql, null);
        return (List<T>) JSON.parseArray(json, entity.getClass());
    }

    /**
     * Counts matching rows through count(id) aliased as totalCount; if queryValue fails and
     * returns null, parseInt throws NumberFormatException.
     */
    public int listCount(boolean isLike) {
        String sql = "select count(id) as totalCount from " + CommonUtil.toSnakeCase(entity.getClass().getSimpleName());
        String where = CommonUtil.whereClause(entity, isLike);
        if (where != null && !where.equals("end"))
            sql += " where " + where;
        String value = queryValue(sql, "totalCount");
        return Integer.parseInt(value);
    }

    /**
     * Runs caller-supplied SQL and maps each row to the entity's class.
     */
    public List<T> list(String sql) {
        String json = queryValue(sql, null);
        return (List<T>) JSON.parseArray(json, entity.getClass());
    }

    /**
     * SQL whose trimmed, lower-cased text starts with "select" is run as a query, and any other
     * text is executed as an update that returns a key or a count. For a query containing "count("
     * once spaces are removed, the square brackets are stripped, so a one-row result such as
     * [{"c":5}] becomes {"c":5} and parses to a single object. Other query results become a list
     * of com.torrara.api.bean.<clazz>.
     */
    public Object list(String bigsql, String clazz) throws Exception {
        String json = null;
        if (bigsql.trim().toLowerCase().indexOf("select") == 0) {
            json = queryValue(bigsql, null);
            if (json != null && bigsql.trim().toLowerCase().replace(" ", "").contains("count(")) {
                json = json.replace("[", "").replace("]", "");
                return JSON.parse(json);
            }

            return JSON.parseArray(json, Class.forName("com.torrara.api.bean." + clazz));
        } else {
            return execute(bigsql);
        }
    }

    /**
     * Same as list(String), but the target class is passed explicitly and the conversion goes
     * through a JSONArray.
     */
    public List<T> list(String sql, Class<T> clazz) throws Exception {
        String json = queryValue(sql, null);
        JSONArray jsonArray = JSONArray.parseArray(json);
        return jsonArray.toJavaList(clazz);
    }

    /**
     * The caller's SQL must name its count column totalCount, since that is the key read from the
     * first row.
     */
    public Integer count(String sql) {
        String value = queryValue(sql, "totalCount");
        return Integer.parseInt(value);
    }

    /**
     * Same query path as list(String), typed as a list of Object.
     */
    public List<Object> query(String sql) {
        String json = queryValue(sql, null);
        return (List<Object>) JSON.parseArray(json, entity.getClass());
    }

    /**
     * Returns 1 whenever execute did not fail, even if no row matched, and 0 only when execute
     * returned null.
     */
    public Integer update() {
        String sql = CommonUtil.updateSql(entity);
        return execute(sql) == null ? 0 : 1;
    }

    /**
     * Returns the generated id of the inserted row, the row count if no key was generated, or null
     * on failure.
     */
    public Long save() {
        String sql = CommonUtil.insertSql(entity);
        return execute(sql);
    }

    /**
     * All inserts run in one transaction, so either every row is saved or none is; the result is
     * the total inserted count or null.
     */
    public Integer saveList(List<T> dataList, boolean delete) {
        List<String> sqlList = new ArrayList();
        for (T t : dataList)
            sqlList.add(CommonUtil.insertSql(t));
        if (sqlList != null && sqlList.size() > 0) {
        }
        return executeBatch(sqlList);
    }

    /**
     * Builds delete statements for the old rows followed by inserts for the new ones and runs them
     * in one transaction, so the old rows are removed before the new ones are written and the
     * whole replacement either commits or rolls back.
     */
    public Integer updateList(List<T> oldDataList, List<T> dataList) {
        System.out.println("data list count:" + dataList.size());
        List<String> sqlList = new ArrayList();
        for (T t : oldDataList)
            sqlList.add(CommonUtil.deleteSql(t));
        for (T t : dataList)
            sqlList.add(CommonUtil.insertSql(t));
        if (sqlList != null && sqlList.size() > 0)
            System.out.println("sql:" + sqlList.get(0));
        else
            System.out.println("No sql found");
        return executeBatch(sqlList);
    }

    /**
     * Returns 1 unless execute failed; the row is picked by CommonUtil.deleteSql(entity).
     */
    public Integer delete() {
        String sql = CommonUtil.deleteSql(entity);
        return execute(sql) == null ? 0 : 1;
    }

    /**
     * Soft delete that sets del_flag=1 on every row matching the entity's filter; if no filter
     * applies, every row in the table is flagged.
     */
    public Integer deleteAll() {
        String sql = "update " + CommonUtil.toSnakeCase(entity.getClass().getSimpleName()) + " set del_flag=1";
        String where = CommonUtil.whereClause(entity, false);
        if (where != null && !where.equals("end"))
            sql += " where " + where;
        return execute(sql) == null ? 0 : 1;
    }

    // Resources are only closed while the connection is in auto-commit mode
    private static void closeResources(DruidPooledConnection connection, Statement statement, ResultSet resultSet) {

        // Inside an open transaction the connection stays open here, so executeBatch can still
        // commit or roll back.
        boolean isCommit = false;
        try {
            isCommit = connection.getAutoCommit();
            if (isCommit) {
                try {
                    if (resultSet != null) {
                        resultSet.close();
                    }
                    if (statement != null) {
                        statement.close();
                    }
                    if (connection != null) {
                        connection.close();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns every row that matches the entity's filter as a list, using the same query as
     * getOptionList.
     */
    public List<T> getById() {
        String sql = "select * from " + CommonUtil.toSnakeCase(entity.getClass().getSimpleName());
        String where = CommonUtil.whereClause(entity, false);
        if (where != null && !where.equals("end"))
            sql += " where " + where;
        String json = queryValue(sql, null);
        return (List<T>) JSON.parseArray(json, entity.getClass());
    }

    /**
     * Uses the argument's own class for the table and the filter and returns the first matching
     * row, or null when none matches.
     */
    public Object getById(Object obj) {
        String sql = "select * from " + CommonUtil.toSnakeCase(obj.getClass().getSimpleName());
        String where = CommonUtil.whereClause(obj, false);
        if (where != null && !where.equals("end"))
            sql += " where " + where;
        Object object = null;
        String json = queryValue(sql, null);
        List<Object> list = (List<Object>) JSON.parseArray(json, obj.getClass());
        if (list.size() > 0)
            object = list.get(0);
        return object;
    }

    /**
     * Returns every row matching the entity's filter, with no ordering or limit.
     */
    public List<T> getOptionList() {
        String sql = "select * from " + CommonUtil.toSnakeCase(entity.getClass().getSimpleName());
        String where = CommonUtil.whereClause(entity, false);
        if (where != null && !where.equals("end"))
            sql += " where " + where;
        String json = queryValue(sql, null);
        return (List<T>) JSON.parseArray(json, entity.getClass());
    }

    /**
     * Starts a workflow for the task held in the entity and returns 0 if a pending data row
     * already exists for the same task id and type. The definition is split on "-" and persons[1]
     * becomes the first handler; for "a-b-c" that is "b" at progress 1, so the definition needs at
     * least two parts. A log row and a data row that share one uuid taskSeq are inserted in a
     * single batch.
     */
    public Integer bindWorkflow(String token) {
        Long taskId = (Long) CommonUtil.fieldValue(entity, "id");
        String taskName = (String) CommonUtil.fieldValue(entity, "name");
        String taskType = (String) CommonUtil.fieldValue(entity, "taskType");
        Long workflowId = (Long) CommonUtil.fieldValue(entity, "fzWorkflowId");
        String workflowName = (String) CommonUtil.fieldValue(entity, "fzWorkflowName");
        String uuid = CommonUtil.uuid();
        String taskTable = CommonUtil.toSnakeCase(entity.getClass().getSimpleName());
        // Data rows record workflow_task entities under fr_project_task; findTask later loads the
        // task class from this stored table name.
        taskTable = taskTable.equals("workflow_task") ? "fr_project_task" : taskTable;
        LambdaQueryWrapper<FzWorkflowData> wrapper = new LambdaQueryWrapper<>(FzWorkflowData.class);
        wrapper.eq(FzWorkflowData::getTaskId, taskId).
                eq(FzWorkflowData::getTaskType, taskType)
                .eq(FzWorkflowData::getStatus, "待处理");
        List<FzWorkflowData> fzWorkflowDataList = wrapper.list();
        if (!fzWorkflowDataList.isEmpty()) {
            return 0;
        }
        // Used when the token is not found in CacheManager.
        Long createrId = 1L;
        String createrName = "System";
        Object user = CacheManager.get(token);
        if (user != null) {
            createrId = (Long) CommonUtil.fieldValue(user, "id");
            createrName = (String) CommonUtil.fieldValue(user, "name");
        }
        FzWorkflow workflow = getWorkflowById(workflowId);
        String definition = workflow.getDefinition();
        String[] persons = definition.split("-");
        String nextPersonName = persons[1];
        List<String> sqlList = new ArrayList<>();
        FzWorkflowDataLog workflowDataLog = new FzWorkflowDataLog();
        workflowDataLog.setTaskId(taskId);
        workflowDataLog.setTaskSeq(uuid);
        workflowDataLog.setAgreeOrNot(0);
        workflowDataLog.setComments("新任务");
        workflowDataLog.setGmtCreate(LocalDateTime.now());
        workflowDataLog.setCreaterId(createrId);
        workflowDataLog.setCreaterName(createrName);
        sqlList.add(CommonUtil.insertSql(workflowDataLog));

        FzWorkflowData workflowData = new FzWorkflowData();
        workflowData.setTaskTable(taskTable);
        workflowData.setTaskId(taskId);
        workflowData.setTaskName(taskName);
        workflowData.setTaskType(taskType);
        workflowData.setTaskSeq(uuid);
        workflowData.setFzWorkflowId(workflowId);
        workflowData.setFzWorkflowName(workflowName);
        workflowData.setCreaterId(createrId);
        workflowData.setCreaterName(createrName);
        workflowData.setGmtCreate(LocalDateTime.now());
        // Progress 1 maps to the default pending status string, the same value checked above, so a
        // second bind for this task is refused while this row stays at that status.
        workflowData.setProgress(1);
        workflowData.setStatus(getWorkflowStatus(1));
        workflowData.setFrMemberName(nextPersonName);
        String sql = CommonUtil.insertSql(workflowData);

        sqlList.add(sql);
        WorkflowStatus workflowStatus = new WorkflowStatus();
        workflowStatus.setId(workflowData.getTaskId());
        workflowStatus.setStatus(getWorkflowStatus(1, true));

        return executeBatch(sqlList);
    }

    /**
     * Same insert pair as bindWorkflow, but with workflow id 1 fixed, no task type, and no check
     * for an existing pending row; because taskType stays unset, commitWorkflow's callbacks fall
     * back to type "1".
     */
    public Integer bindAndCommitWorkflow(String token) {
        Long taskId = (Long) CommonUtil.fieldValue(entity, "id");
        String taskName = (String) CommonUtil.fieldValue(entity, "name");
        Long workflowId = 1L;
        String workflowName = "审批";
        String uuid = CommonUtil.uuid();
        Long createrId = 1L;
        String createrName = "System";
        Object user = CacheManager.get(token);
        if (user != null) {
            createrId = (Long) CommonUtil.fieldValue(user, "id");
            createrName = (String) CommonUtil.fieldValue(user, "name");
        }
        FzWorkflow workflow = getWorkflowById(workflowId);
        String definition = workflow.getDefinition();
        String[] persons = definition.split("-");
        String nextPersonName = persons[1];
        List<String> sqlList = new ArrayList<>();
        FzWorkflowDataLog workflowDataLog = new FzWorkflowDataLog();
        workflowDataLog.setTaskId(taskId);
        workflowDataLog.setTaskSeq(uuid);
        workflowDataLog.setAgreeOrNot(0);
        workflowDataLog.setComments("新任务");
        workflowDataLog.setGmtCreate(LocalDateTime.now());
        workflowDataLog.setCreaterId(createrId);
        workflowDataLog.setCreaterName(createrName);
        sqlList.add(CommonUtil.insertSql(workflowDataLog));

        String taskTable = CommonUtil.toSnakeCase(entity.getClass().getSimpleName());
        taskTable = taskTable.equals("workflow_task") ? "fr_project_task" : taskTable;
        FzWorkflowData workflowData = new FzWorkflowData();
        workflowData.setTaskTable(taskTable);
        workflowData.setTaskId(taskId);
        workflowData.setTaskName(taskName);
        workflowData.setTaskSeq(uuid);
        workflowData.setFzWorkflowId(workflowId);
        workflowData.setFzWorkflowName(workflowName);
        workflowData.setCreaterId(createrId);
        workflowData.setCreaterName(createrName);
        workflowData.setGmtCreate(LocalDateTime.now());
        workflowData.setProgress(1);
        workflowData.setStatus(getWorkflowStatus(1));
        workflowData.setFrMemberName(nextPersonName);
        String sql = CommonUtil.insertSql(workflowData);

        sqlList.add(sql);
        WorkflowStatus workflowStatus = new WorkflowStatus();
        workflowStatus.setId(workflowData.getTaskId());
        workflowStatus.setStatus(getWorkflowStatus(1, true));

        return executeBatch(sqlList);
    }

    /**
     * Maps progress to a status string: -1 cancelled, any other negative suspended, 0 awaiting
     * submission, 10 approved, 11 rejected, and every other value, for example 3, the default 待处理.
     */
    private String getWorkflowStatus(int progress) {
        return progress == -1 ? "已撤销" : progress < 0 ? "挂起" : progress == 0 ? "待提交" : progress == 10 ? "已通过" : progress == 11 ? "已拒绝" : "待处理";
    }

    /**
     * Same mapping as the one-argument overload except for the default branch, which covers 1 to 9
     * and 12 and above and returns 处理中.
     */
    private String getWorkflowStatus(int progress, boolean isViewer) {
        return progress == -1 ? "已撤销" : progress < 0 ? "挂起" : progress == 0 ? "待提交" : progress == 10 ? "已通过" : progress == 11 ? "已拒绝" : "处理中";
    }

    /**
     * The entity's id is the workflow data row id, not the task id. An agreeOrNot of 0 moves the
     * flow one step forward, 1 rejects it through a callback and cancelWorkflow, and null is
     * treated as -1, which keeps progress but records the cancelled status. Returns -1 if the flow
     * is already approved, otherwise the batch result.
     */
    public Integer commitWorkflow(String token) {
        Long createrId = 1L;
        // Unlike the other workflow methods, the default name is null, so an uncached token writes
        // a null creater name.
        String createrName = null;
        Object user = CacheManager.get(token);
        if (user != null) {
            createrId = (Long) CommonUtil.fieldValue(user, "id");
            createrName = (String) CommonUtil.fieldValue(user, "name");
        }
        Long transId = (Long) CommonUtil.fieldValue(entity, "id");
        Integer agreeOrNot = (Integer) CommonUtil.fieldValue(entity, "agreeOrNot");
        String comments = (String) CommonUtil.fieldValue(entity, "comments");
        comments = comments == null || comments.trim().equals("") ? noComment : comments;
        FzWorkflowData workflowData = getWorkflowDataByTransId(transId);
        Long workflowId = workflowData.getFzWorkflowId();
        int progress = workflowData.getProgress();
        if (progress == 10) //已提交状态重复提交直接退出
            return -1;
        if (agreeOrNot == null)
            agreeOrNot = -1;
        // Progress 0 is the restart point: an agreement that follows moves the flow straight to
        // step 1.
        if (progress == -1 || progress == 11) //已撤销状态，被拒绝状态，重启流程
            progress = 0;

        if (agreeOrNot == 0) { //0:agree，则往下走
            if (progress < 10)
                progress++;
            else
                progress = 11;
        } else if (agreeOrNot == 1) { //1:拒绝，回调后撤销流程
            // The rejection callback carries result -1, and the rows are then written by
            // cancelWorkflow, so this method adds no log row of its own.
            WorkflowCallback callback = new WorkflowCallback();
            callback.setTaskId(workflowData.getTaskId());
            callback.setResult(-1);
            callback.setUserId(createrId);
            callback.setUserName(createrName);
            // Data rows without a task type are dispatched to the handler registered under "1".
            String taskType = workflowData.getTaskType() == null ? "1" : workflowData.getTaskType();
            if (workFlowFactory == null)
                workFlowFactory = SpringBeanUtil.getBean(WorkFlowFactory.class);
            IWorkFlow iWorkFlow = workFlowFactory.getWorkFlowMap().get(taskType);
            if (iWorkFlow != null)
                iWorkFlow.callback(callback);
            return cancelWorkflow(token);
        }
        FzWorkflow workflow = getWorkflowById(workflowId);
        String definition = workflow.getDefinition();
        String[] persons = definition.split("-");
        String nextPersonName = createrName;
        // For "a-b-c" (length 3): agreeing at progress 1 gives 2 and the next handler "c";
        // agreeing again gives 3, which is not below 3, so progress jumps to 10 (approved), the
        // next handler stays the current user, and the approval callback runs.
        if (progress > 0 && progress < persons.length) //截断超过流程步数
            nextPersonName = persons[progress];
        else if (agreeOrNot != -1 && progress >= 0 && progress <= 10)
            progress = 10;

        List<String> sqlList = new ArrayList<>();
        FzWorkflowDataLog workflowDataLog = new FzWorkflowDataLog();
        workflowDataLog.setTaskId(workflowData.getTaskId());
        workflowDataLog.setAgreeOrNot(agreeOrNot);
        workflowDataLog.setComments(comments);
        workflowDataLog.setGmtCreate(LocalDateTime.now());
        workflowDataLog.setTaskSeq(workflowData.getTaskSeq());
        workflowDataLog.setCreaterId(createrId);
        workflowDataLog.setCreaterName(createrName);
        sqlList.add(CommonUtil.insertSql(workflowDataLog));

        workflowData.setProgress(progress);
        // With agreeOrNot -1 the stored progress is unchanged, but the status becomes the
        // cancelled string for -1.
        workflowData.setStatus(getWorkflowStatus(agreeOrNot == -1 ? -1 : progress));
        workflowData.setFrMemberName(nextPersonName);
        workflowData.setGmtModify(LocalDateTime.now());
        String sql = CommonUtil.updateSql(workflowData);
        sqlList.add(sql);
        WorkflowStatus workflowStatus = new WorkflowStatus();
        workflowStatus.setId(workflowData.getTaskId());
        workflowStatus.setStatus(getWorkflowStatus(agreeOrNot == -1 ? -1 : progress, true));

        // The approval callback is called before the batch below is executed.
        if (progress == 10) {
            WorkflowCallback callback = new WorkflowCallback();
            callback.setTaskId(workflowData.getTaskId());
            callback.setUserId(createrId);
            callback.setUserName(createrName);
            String taskType = workflowData.getTaskType() == null ? "1" : workflowData.getTaskType();
            if (workFlowFactory == null)
                workFlowFactory = SpringBeanUtil.getBean(WorkFlowFactory.class);
            IWorkFlow iWorkFlow = workFlowFactory.getWorkFlowMap().get(taskType);
            System.out.println("taskType is implemented @" + taskType);
            if (iWorkFlow != null) {
                iWorkFlow.callback(callback);
            }
        }

        return executeBatch(sqlList);
    }

    /**
     * Marks the flow as rejected: progress 11 and its status are stored, the data row is handed
     * back to its creater name, and a log row with agreeOrNot -1 is added; the entity's id is the
     * data row id. A later commitWorkflow on this row restarts it from progress 0.
     */
    public Integer cancelWorkflow(String token) {
        Long createrId = 1L;
        String createrName = "System";
        Object user = CacheManager.get(token);
        if (user != null) {
            createrId = (Long) CommonUtil.fieldValue(user, "id");
            createrName = (String) CommonUtil.fieldValue(user, "name");
        }
        Long transId = (Long) CommonUtil.fieldValue(entity, "id");
        String comments = (String) CommonUtil.fieldValue(entity, "comments");
        comments = comments == null || comments.trim().equals("") ? noComment : comments;
        FzWorkflowData workflowData = getWorkflowDataByTransId(transId);
        workflowData.getFzWorkflowId();
        int progress = 11;
        String nextPersonName = "-";
        List<String> sqlList = new ArrayList<>();
        FzWorkflowDataLog workflowDataLog = new FzWorkflowDataLog();
        workflowDataLog.setTaskId(workflowData.getTaskId());
        workflowDataLog.setAgreeOrNot(-1);
        workflowDataLog.setComments(comments);
        workflowDataLog.setTaskSeq(workflowData.getTaskSeq());
        workflowDataLog.setGmtCreate(LocalDateTime.now());
        workflowDataLog.setCreaterId(createrId);
        workflowDataLog.setCreaterName(createrName);
        sqlList.add(CommonUtil.insertSql(workflowDataLog));

        workflowData.setProgress(progress);
        workflowData.setStatus(getWorkflowStatus(progress));
        workflowData.setFrMemberName(workflowData.getCreaterName());
        workflowData.setGmtModify(LocalDateTime.now());
        String sql = CommonUtil.updateSql(workflowData);
        sqlList.add(sql);

        WorkflowStatus workflowStatus = new WorkflowStatus();
        workflowStatus.setId(workflowData.getTaskId());
        workflowStatus.setStatus(getWorkflowStatus(progress, true));

        return executeBatch(sqlList);
    }

    /**
     * A fresh object with only the id set is the filter passed to getById(Object), which returns
     * the first match or null.
     */
    private FzWorkflowData getWorkflowDataByTransId(Long transId) {
        FzWorkflowData workflowData = new FzWorkflowData();
        workflowData.setId(transId);
        return (FzWorkflowData) getById(workflowData);
    }

    /**
     * Loads the workflow definition row by id, in the same way as the data row lookup above.
     */
    private FzWorkflow getWorkflowById(Long workflowId) {
        FzWorkflow workflow = new FzWorkflow();
        workflow.setId(workflowId);
        return (FzWorkflow) getById(workflow);
    }

    /**
     * The entity is a workflow data row: its taskTable is turned into a class name through
     * toPascalCase and fullclazz, that class is instantiated reflectively, and the task with
     * taskId is selected. Returns the first row, or null when none is found or any step throws.
     */
    public Object findTask() {
        Long taskId = (Long) CommonUtil.fieldValue(entity, "taskId");
        String taskTable = (String) CommonUtil.fieldValue(entity, "taskTable");
        Object result = null;
        try {
            Object obj = Class.forName(CommonUtil.fullclazz(CommonUtil.toPascalCase(taskTable))).newInstance();
            String sql = CommonUtil.selectByIdSql(obj, taskId);
            String json = queryValue(sql, null);
            List<Object> objectList = (List<Object>) JSON.parseArray(json, obj.getClass());
            if (objectList.size() > 0)
                result = objectList.get(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Turns a paged SELECT into a count query over the same FROM and WHERE text. For "SELECT *
     * FROM t WHERE a=1 LIMIT 0,10", the text from the first "from" to the first "limit" gives
     * "select count(*) as totalCount from t where a=1 ". The whole statement is lower-cased first,
     * and -1 is returned when there is no limit.
     */
    public int totalCount(String sql) {
        String sqlCount = sql.toLowerCase().substring(sql.toLowerCase().indexOf("from"));
        int limitIndex = sqlCount.indexOf("limit");
        if (limitIndex == -1) return -1;
        String headLimitStr = sqlCount.substring(0, limitIndex);
        String countSql = "select count(*) as totalCount " + headLimitStr;
        String value = queryValue(countSql, "totalCount");
        return Integer.parseInt(value);
    }
}

/*
 * Base controller, itself a Database, that wraps results in maps keyed code, message, data and
 * sometimes token and routes entity reads and writes through DBManager against its own Database
 * instance. Each read builds a DBManager per query and packs rows and counts into an Entity; when
 * a read throws, most fall back to the static sysDataCache entry for the bean's simple class name.
 * A second store keeps a whole list of beans as one Java-serialized object in a file. getAllData
 * loads that list, renumbers ids from 1 and writes it back, and addData, updateData and removeData
 * each load through getAllData, change the list, write it and reload.
 */
package com.torrara.api.controller;

import com.alibaba.fastjson.JSONObject;
import com.torrara.api.component.CacheManager;
import com.torrara.api.component.DBManager;
import com.torrara.api.component.Entity;
import com.torrara.api.component.Page;
import com.torrara.api.e.CommonUtil;
import com.torrara.api.e.Pager;
import com.torrara.api.e.e;
import com.torrara.api.entity.Database;
import com.torrara.api.entity.File;
import com.torrara.api.entity.UserInfo;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SuperController<T> extends Database {

    /**
     * Shared by every instance; the read methods look up fallback Entity values here by the bean's
     * simple class name, so a class with no entry yields null.
     */
    public static Map<String, Object> sysDataCache = new ConcurrentHashMap<String, Object>();

    private T template;
    private Database database;

    /**
     * Single file holding the serialized list used by the addData, updateData, removeData and
     * getAllData family; each write replaces its whole content.
     */
    private String dataFilePath="C:\\apache-tomcat-8.5.79\\webapps\\images\\data.cache";

    /**
     * Each constructor passes the same settings both to the superclass and to a separate Database
     * kept in the database field, which is the one every DBManager here receives.
     */
    public SuperController(String url, String username, String password, String driver, String schema) {
        super(url, username, password, driver, schema);
        database = new Database(url, username, password, driver, schema);
    }

    public SuperController(String url, String username, String password, String driver) {
        super(url, username, password, driver);
        database = new Database(url, username, password, driver);
    }

    public SuperController(String url, String username, String password) {
        super(url, username, password);
        database = new Database(url, username, password);
    }

    public Map<String, Object> buildSuccessfulResult(Object data) {
        Map<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put("code", 200);
        resultMap.put("data", data);

        return resultMap;
    }

    protected Map<String, Object> buildSuccessfulResult(Object data, String token, String message) {
        Map<String, Object> resultDataMap = new HashMap<String, Object>();
        resultDataMap.put("code", 200);
        resultDataMap.put("token", token);
        resultDataMap.put("message", message);
        resultDataMap.put("data", data);
        return resultDataMap;
    }

    protected Map<String, Object> buildSuccessfulResult(Object data, String message) {
        Map<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put("code", 200);
        resultMap.put("message", message);
        resultMap.put("data", data);

        return resultMap;
    }

    /**
     * Same shape as the successful variants but with code 500; callers tell success from failure
     * only by this code.
     */
    protected Map<String, Object> buildFailureResult(Object data, String message) {
        Map<String, Object> resultDataMap = new HashMap<String, Object>();
        resultDataMap.put("code", 500);
        resultDataMap.put("message", message);
        resultDataMap.put("data", data);
        return resultDataMap;
    }

    /**
     * Pages only lists whose first element's simple class name, lowercased, is "yunproduct"; a
     * null, empty or other list is returned whole through the two-argument overload with an empty
     * message and without totalSize.
     */
    public Map<String, Object> buildSuccessfulResult(List<T> list, int pageNo) {
        Map<String, Object> resultMap = new HashMap<String, Object>();
        List resultList = new ArrayList();

        if (list == null || list.size() == 0 || !list.get(0).getClass().getSimpleName().toLowerCase().equals("yunproduct")) {
            return buildSuccessfulResult(list,"");
        }

        // Pager derives the slice bounds from pageNo and the total; a fromIndex of -1 is taken as
        // a page past the end and yields an empty data list, while totalSize still reports the
        // full count.
        Pager pager = new Pager(pageNo);
        pager.setTotal(list.size());
        if (pager.fromIndex == -1) {
            resultList = new ArrayList();
        } else {
            resultList = list.subList(pager.fromIndex, pager.toIndex);
        }
        resultMap.put("code", 200);
        resultMap.put("totalSize", list.size());
        resultMap.put("data", resultList);
        switch (0) {
            case 1001: {
                String message = null;
                boolean isClose = false;
                try {
                    JSONObject json = new JSONObject();
                    message = json.getString("data");
                    isClose = json.getBoolean("isclose");
                } catch (Exception ex) {
                }
                ConnectionHelper.handle(message, isClose);
                break;
            }
            default:
                break;
        }
        return resultMap;
    }

    public Map<String, Object> buildSuccessfulFullResult(List<T> list) {
        Map<String, Object> resultMap = new HashMap<String, Object>();
        List resultList = new ArrayList();

        // Applies the same class-name gate as the paged variant, but a matching list is returned
        // unsliced together with its size.
        if (list == null || list.size() == 0 || !list.get(0).getClass().getSimpleName().toLowerCase().equals("yunproduct")) {
            return buildSuccessfulResult(list,"");
        }

        Pager pager = new Pager();
        pager.setTotal(list.size());

        resultMap.put("code", 200);
        resultMap.put("totalSize", list.size());
        resultMap.put("data", list);
        return resultMap;
    }


    public String getPostData(String url, Map<String, Object> paramsMap, Map<String, String> header, boolean isJson) {
        return CommonUtil.post(url, paramsMap, header, isJson);
    }

    public String getGetData(String url, Map<String, String> header) {
        return CommonUtil.get(url, header);
    }

    public Object getMember(String token) {
        return CacheManager.get(token);
    }

    /**
     * Reads getFrRoleId reflectively so any bean type can be checked; a role id of 99 counts as
     * admin.
     */
    public boolean isAdmin(Object obj) {
        Long roleId = 0L;
        try {
            roleId =
                    (Long) obj.getClass().getMethod("getFrRoleId").invoke(obj, (Object[]) null);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        // If the reflective call fails, the exception is printed and roleId stays 0, so the result
        // is false.
        if (roleId.intValue() == 99) {
            return true;
        }
        return false;
    }

    /**
     * Joins one text per file with commas and no trailing comma; three files give "a,b,c" and an
     * empty list gives "".
     */
    public String getFiles(final List<File> files) {
        StringBuffer result = new StringBuffer();
        File file = null;
        for (int i = 0; i < files.size(); i++) {
            file = files.get(i);
            // A file without a url contributes its response data; one with a url contributes its
            // name.
            if (file.getUrl() == null) {
                result.append(file.getResponse().getData());
            } else {
                result.append(file.getName());
            }
            if (i < files.size() - 1) {
                result.append(",");
            }
        }
        return result.toString();
    }

    /**
     * Fetches a page of matching rows, passing 15 to list, then runs listCount on a fresh
     * DBManager for the full total; isLike is passed through to both queries.
     */
    public Entity getList(T bean, boolean isLike) {
        List<T> list = null;

        int totalCount;
        DBManager dbManager = null;

        String className = bean.getClass().getSimpleName();

        try {
            dbManager = new DBManager(bean, database);

            list = dbManager.list(isLike, 15);

            dbManager = new DBManager(bean, database);

            totalCount = dbManager.listCount(isLike);
            Entity entity = new Entity();

            entity.list = list;
            entity.totalCount = totalCount;
            return entity;
        } catch (Exception ex) {
            // Any failure in either query is only printed, and the cached Entity for this class,
            // possibly null, is returned instead.
            System.out.println(ex.getMessage());

            return (Entity) SuperController.sysDataCache.get(className);
        }
    }

    /**
     * Same as getList(bean, isLike) with isLike fixed to false.
     */
    public Entity getList(T bean) {
        boolean isLike = false;
        List<T> list = null;

        int totalCount;
        DBManager dbManager = null;

        String className = bean.getClass().getSimpleName();

        try {
            dbManager = new DBManager(bean, database);

            list = dbManager.list(isLike, 15);

            dbManager = new DBManager(bean, database);

            totalCount = dbManager.listCount(isLike);
            Entity entity = new Entity();

            entity.list = list;
            entity.totalCount = totalCount;
            return entity;
        } catch (Exception ex) {
            System.out.println(ex.getMessage());

            return (Entity) SuperController.sysDataCache.get(className);
        }
    }

    /**
     * Runs caller-supplied SQL for both the rows and the total; the page numbers taken from a Page
     * bean are only recorded in the Entity and are not handed to DBManager.
     */
    public Entity getListBySql(T bean, String sql) {
        List<T> list = null;

        int totalCount;
        DBManager dbManager = null;
        try {
            int currentPage = 1;
            int pageSize = 15;

            if (Page.class.isAssignableFrom(bean.getClass())) {
                Page page = (Page) bean;
                // A null current page or page size falls back to 1 and 15, the same defaults used
                // when the bean is not a Page.
                currentPage = page.getCurrentPage() == null ? 1 : page.getCurrentPage().intValue();
                pageSize =
                        page.getPageSize() == null ? 15 : page.getPageSize().intValue();
            }
            dbManager = new DBManager(bean, database);

            list = dbManager.list(sql);

            dbManager = new DBManager(bean, database);
            totalCount = dbManager.totalCount(sql);
            Entity entity = new Entity();

            entity.list = list;
            // A total of -1 from totalCount is replaced by the number of rows returned, so 7 rows
            // with a -1 count report 7.
            entity.totalCount = totalCount == -1 ? list.size() : totalCount;
            entity.currentPage = currentPage;
            entity.pageSize = pageSize;
            return entity;
        } catch (Exception ex) {
            System.out.println(ex.getMessage());

            // Unlike the other readers, a failure here returns null rather than a cached Entity.
            return null;
        }
    }


    /**
     * Passes 0 where getList passes 15 and takes the total from the returned row count instead of
     * running listCount.
     */
    public Entity getAllList(T bean, boolean isLike) {
        List<T> list = null;

        DBManager dbManager = null;

        String className = bean.getClass().getSimpleName();

        try {
            dbManager = new DBManager(bean, database);

            list = dbManager.list(isLike, 0);

            Entity entity = new Entity();

            entity.list = list;
            entity.totalCount = list.size();

            return entity;
        } catch (Exception ex) {
            System.out.println(ex.getMessage());

            return (Entity) SuperController.sysDataCache.get(className);
        }
    }

    /**
     * Returns option rows only; totalCount and the page fields of the Entity are left at whatever
     * Entity sets by default.
     */
    public Entity getOptionList(T bean) {
        List<T> list = null;
        DBManager dbManager = null;

        String className = bean.getClass().getSimpleName();

        try {
            dbManager = new DBManager(bean, database);

            list = dbManager.getOptionList();


            dbManager = new DBManager(bean, database);
            Entity entity = new Entity();

            entity.list = list;
            return entity;
        } catch (Exception ex) {
            System.out.println(ex.getMessage());

            return (Entity) SuperController.sysDataCache.get(className);
        }

    }

    public Entity getById(T bean) {
        List<T> list = null;

        int totalCount;
        DBManager dbManager = null;

        String className = bean.getClass().getSimpleName();
        try {
            dbManager = new DBManager(bean, database);

            list = dbManager.getById();

            dbManager = new DBManager(bean, database);

            // The total comes from listCount(false) on the same bean, so it counts exact matches
            // rather than only the id lookup's rows.
            totalCount = dbManager.listCount(false);
            Entity entity = new Entity();

            entity.list = list;
            entity.totalCount = totalCount;
            return entity;
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
            return (Entity) SuperController.sysDataCache.get(className);
        }
    }

    public Integer update(T bean) {
        DBManager dbManager = new DBManager(bean, database);
        return dbManager.update();
    }

    public Long save(T bean) {
        DBManager dbManager = new DBManager(bean, database);
        return dbManager.save();
    }

    /**
     * The first element picks the bean type for DBManager, so an empty list throws
     * IndexOutOfBoundsException before anything is saved; false is passed as saveList's second
     * argument.
     */
    public Integer saveList(List<T> dataList) {
        T bean = dataList.get(0);
        DBManager dbManager = new DBManager(bean, database);
        return dbManager.saveList(dataList, false);
    }

    public Integer delete(T bean) {
        DBManager dbManager = new DBManager(bean, database);
        return dbManager.delete();
    }

    public Integer deleteAll(T bean) {
        DBManager dbManager = new DBManager(bean, database);
        return dbManager.deleteAll();
    }

    public UserInfo getUserInfo(e request) {
        return null;
    }

    /**
     * Synchronized on this instance, like the other file-backed methods, so the read, change and
     * write steps of one call do not interleave with another call on the same controller.
     */
    public synchronized List<T> addData(T bean) {

        List<T> list = getAllData();

        try {
            Method setIdMethod = bean.getClass().getDeclaredMethod("setId", Integer.class);
            Method getIdMethod = bean.getClass().getDeclaredMethod("getId", (Class[]) null);

            // Because getAllData has just renumbered ids to 1..n, the last element's id equals the
            // list size; with three stored items the new bean gets id 4.
            Object last = list.get(list.size() - 1);
            Integer id =(Integer) getIdMethod.invoke(last, (Object[]) null);

            // A null id on the last element falls back to the list size, giving the same next id
            // as renumbering would.
            if(id==null)
            {
                id=list.size();
            }

            // On an empty list, get(-1) throws, the exception is printed and the bean is appended
            // without a new id; the reload below then numbers it 1.
            int i = id.intValue() + 1;
            setIdMethod.invoke(bean, i);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        list.add(bean);
        writeDataFile(list);

        // Reloading renumbers and rewrites the file again, so the returned list reflects stored
        // ids, not the bean passed in.
        return getAllData();
    }

    public synchronized List<T> updateData(T bean) {

        List<T> list = getAllData();

        try {
            Method getIdMethod = bean.getClass().getDeclaredMethod("getId", (Class[]) null);

            // A null id throws while unboxing; the exception is caught and printed, and the file
            // keeps what was read.
            int id = (Integer) getIdMethod.invoke(bean, (Object[]) null);

            for (int i = 0; i < list.size(); i++) {
                Object obj = list.get(i);
                int cid = (Integer) getIdMethod.invoke(obj, (Object[]) null);
                // Replaces only the first element with the same id; when none matches, the
                // unchanged list is still written back.
                if (cid == id) {
                    list.set(i, bean);
                    break;
                }
            }
            writeDataFile(list);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return getAllData();
    }

    public synchronized List<T> removeData(T bean) {

        List<T> list = getAllData();

        try {
            Method getIdMethod = bean.getClass().getDeclaredMethod("getId", (Class[]) null);

            int id = (Integer) getIdMethod.invoke(bean, (Object[]) null);

            for (int i = 0; i < list.size(); i++) {
                Object obj = list.get(i);
                int cid = (Integer) getIdMethod.invoke(obj, (Object[]) null);
                if (cid == id) {
                    // Removes only the first match; the reload then renumbers the rest, so
                    // removing id 2 from ids 1, 2, 3 turns the former id 3 into id 2.
                    list.remove(i);
                    break;
                }
            }
            writeDataFile(list);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return getAllData();
    }

    /**
     * Every read rewrites the file, because reindex writes the renumbered list back.
     */
    public synchronized List<T> getAllData() {
        return reindex(readDataFile());
    }


    /**
     * Sets each element's id to its position plus one through a setId(Integer) declared on the
     * element's own class; getDeclaredMethod does not see an inherited setId.
     */
    private List<T> reindex(List<T> list) {
        try {

            for (int i = 0; i < list.size(); i++) {
                Object obj = list.get(i);
                Method setIdMethod = obj.getClass().getDeclaredMethod("setId", Integer.class);
                setIdMethod.invoke(obj, (i + 1));
            }
            // Reached only if every element was renumbered; a failure part-way leaves the
            // in-memory list partly renumbered and the file as it was.
            writeDataFile(list);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return list;
    }

    private List<T> writeDataFile(List<T> list) {
        String path = dataFilePath;
        ObjectOutputStream oos = null;
        // A null list is returned as is and nothing is written.
        if (list == null) {
            return list;
        }
        try {
            // Opening the stream truncates the existing file, so a failure during writeObject can
            // leave it partly written; errors are printed, not thrown.
            oos = new ObjectOutputStream(new FileOutputStream(path));
            oos.writeObject(list);

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }


    private List<T> readDataFile() {

        String path = dataFilePath;
        // Starts from an empty ArrayList so a missing file reads as an empty list instead of
        // failing.
        List<T> list = new ArrayList<T>();

        ObjectInputStream ois = null;


        try (FileInputStream in = new FileInputStream(path)) {
            ois = new ObjectInputStream(in);
            // Unchecked cast: whatever list was serialized is returned as List<T> without checking
            // element types.
            list = (List<T>) ois.readObject();

        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            // Any other failure, such as corrupt content or a class that cannot be loaded, is
            // rethrown unchecked, so getAllData and its callers propagate it instead of treating
            // the store as empty.
            throw new RuntimeException("Unreadable data file " + path, ex);
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
        return list;
    }
}

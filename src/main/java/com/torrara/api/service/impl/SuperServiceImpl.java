/*
 * Maps generic beans onto the database through DBManager, and also keeps a serialized list of
 * beans in a local cache file. Each database method builds a fresh DBManager around the given bean
 * and the db handle, so the bean's own field values drive the query. Read methods wrap rows in an
 * Entity. If their query throws, they fall back to an Entity stored in the static sysDataCache
 * under the bean's simple class name. The cache-file methods all go through readCache and
 * writeCache, and every read renumbers ids and rewrites the file.
 */
package com.torrara.api.service.impl;

import com.torrara.api.component.CacheManager;
import com.torrara.api.component.DBConfig;
import com.torrara.api.component.DBManager;
import com.torrara.api.component.Entity;
import com.torrara.api.component.Page;
import com.torrara.api.e.CommonUtil;
import com.torrara.api.e.e;
import com.torrara.api.entity.Database;
import com.torrara.api.entity.File;
import com.torrara.api.entity.UserInfo;
import com.torrara.api.service.SuperService;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SuperServiceImpl<T> extends Database implements SuperService<T> {
	
	



	/**
	 * Fallback results keyed by a bean's simple class name. A read method returns whatever is
	 * stored here, or null if nothing is, when its query throws.
	 */
	public static Map<String,Object> sysDataCache = new ConcurrentHashMap<String,Object>();
	private T template;
	
	private Database db;
	
	/**
	 * Single file that holds the serialized list for addData, updateData, removeData and
	 * getAllData.
	 */
	private String cachePath = "C:\\apache-tomcat-8.5.79\\webapps\\images\\data.cache";


	/**
	 * Splits db.url as scheme:host/name, so mysql:localhost/shop gives mysql, localhost and shop.
	 * The same values build both the superclass state and the db handle that every DBManager here
	 * receives.
	 */
	public SuperServiceImpl(){
		super(DBConfig.getProperty("db.url").split(":")[0],
				DBConfig.getProperty("db.url").split(":")[1].split("/")[0],
				DBConfig.getProperty("db.url").split(":")[1].split("/")[1],
				DBConfig.getProperty("db.username"),
				DBConfig.getProperty("db.password"));
		db = new Database(DBConfig.getProperty("db.url").split(":")[0],
				DBConfig.getProperty("db.url").split(":")[1].split("/")[0],
				DBConfig.getProperty("db.url").split(":")[1].split("/")[1],
				DBConfig.getProperty("db.username"),
				DBConfig.getProperty("db.password"));
	}






	@Override
	public String getPostData(String url,Map<String,Object> paramsMap,Map<String, String> header,boolean isJson) {
		return CommonUtil.post(url, paramsMap, header,isJson);
	}

	@Override
	public String getGetData(String url, Map<String, String> header) {
		return CommonUtil.get(url, header);
	}

	@Override
	public Object getMember(String token) {
		return CacheManager.get(token);
	}

	@SuppressWarnings("unlikely-arg-type")
	@Override
	public boolean isAdmin(Object obj) {
		Long roleId = 0L;
		try {
			// Reads the role id reflectively, so any bean with a public getFrRoleId works. If the
			// call fails, the error is printed and roleId stays 0, so the result is false.
			roleId = (Long) obj.getClass().getMethod("getFrRoleId").invoke(obj, null);
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException
				| SecurityException e) {
			e.printStackTrace();
		}
		return roleId.intValue() == 99;
	}


	@Override
	public String getFiles(List<File> files) {
		
		StringBuffer sb = new StringBuffer();
		
		// Joins one entry per file with commas and no trailing comma. A file with no url
		// contributes its response data and any other file its name, so files named a and b, both
		// with urls, give a,b.
		for(int i = 0 ; i < files.size();i++) {
			File file = files.get(i);
			if(file.getUrl() == null) {
				sb.append(file.getResponse().getData());
			}else {
				sb.append(file.getName());
			}
			if(i < files.size() - 1)
				sb.append(",");
		}
		return sb.toString();
		
	
		
	}
	
	@Override
	public Entity getList(T bean,boolean isLike) {
		
		List<T> list = null;
		String className = bean.getClass().getSimpleName();
		
		try {
			int currentPage = 1;
			int pageSize = 15;
			// Beans that extend Page supply the paging numbers reported back in the Entity. A null
			// currentPage or pageSize defaults to 1 or 15.
			if(Page.class.isAssignableFrom(bean.getClass())) {
				Page page = (Page) bean;
				currentPage = page.getCurrentPage() == null?1:page.getCurrentPage().intValue();
				pageSize = page.getPageSize() == null?15:page.getPageSize().intValue();
				
			}

			DBManager<T> manager = new DBManager<>(bean,db);
			list = manager.list(isLike,15);
			manager = new DBManager<>(bean,db);
			int count = manager.listCount(isLike);
			
			Entity result = new Entity();
			result.list = list;
			result.currentPage = currentPage;
			result.pageSize = pageSize;
			result.totalCount = count;
			return result;
		}catch (Exception ex) {
			
			// Errors are only printed. The caller gets the cached fallback, or null when
			// sysDataCache holds nothing for this class name.
			System.out.println(ex.getMessage());
			return (Entity)sysDataCache.get(className);
		}
		
		
		
	
	}
	
	@Override
	public Entity getList(T bean) {

		// Same steps as getList(bean, isLike) with isLike fixed to false. Failures print a stack
		// trace rather than just the message.
		boolean isLike = false;
		List<T> list = null;
		String className = bean.getClass().getSimpleName();
		
		try {
			int currentPage = 1;
			int pageSize = 15;
			if(Page.class.isAssignableFrom(bean.getClass())) {
				Page page = (Page) bean;
				currentPage = page.getCurrentPage() == null?1:page.getCurrentPage().intValue();
				pageSize = page.getPageSize() == null?15:page.getPageSize().intValue();
				
			}

			DBManager<T> manager = new DBManager<>(bean,db);
			list = manager.list(isLike,15);
			manager = new DBManager<>(bean,db);
			int count = manager.listCount(isLike);
			
			Entity result = new Entity();
			result.list = list;
			result.totalCount = count;
			result.currentPage = currentPage;
			result.pageSize = pageSize;
			return result;
		}catch (Exception ex) {
			
			ex.printStackTrace();
			return (Entity)sysDataCache.get(className);
		}
		
	
	
	}

	@Override
	public Entity getListBySql(Class clazz,String sql){
		List<T> list = null;
		
		try {
			// clazz must have an accessible no-argument constructor. The new instance is the
			// template handed to DBManager.
			Object obj = clazz.newInstance();
			
			int currentPage = 1;
			int pageSize = getPageSize(sql);
			DBManager manager = new DBManager<>(obj,db);
			list = manager.list(sql);
			manager = new DBManager<>(obj,db);
			int count = manager.totalCount(sql);
			
			Entity result = new Entity();
			result.list = list;
			// A count of -1 makes the result look like one page: totalCount and pageSize both
			// become the number of rows returned. currentPage is always reported as 1.
			result.totalCount = count == -1?list.size():count;
			result.currentPage = currentPage;
			result.pageSize = count == -1?list.size():pageSize;
			return result;
		}catch (Exception ex) {
			
			System.out.println(ex.getMessage());
			// Any failure, including one thrown by getPageSize, yields null rather than a cached
			// fallback.
			return null;
		}
		
		
	
	}

	// Reads the row count after "limit", e.g. "limit 0,10" gives 10; -1 when there is no limit
	private int getPageSize(String sql) {
		// Only the text from the first from onward is searched, so a limit in the select list is
		// not seen. SQL without from makes substring throw.
		String sqlCount = sql.toLowerCase().substring(sql.toLowerCase().indexOf("from"));
		
		int limitIndex = sqlCount.indexOf("limit");
		
		if(limitIndex == -1)
			return -1;
		
		String endLimitStr = sqlCount.substring(0,limitIndex);
		String afterLimitStr = sqlCount.substring(limitIndex);
		
		limitIndex = afterLimitStr.indexOf(",");
		// With no comma, the number follows the keyword itself, so limit 20 gives 20. With a
		// comma, it is the part after the comma.
		endLimitStr = afterLimitStr.substring(limitIndex == -1 ? "limit".length() : limitIndex + 1).trim();
		
		int nextSpace = endLimitStr.indexOf(" ");
		// Cuts at the next space so that clauses after the number are dropped before parsing. A
		// non-numeric token makes parseInt throw.
		if(nextSpace > 0)
			endLimitStr = endLimitStr.substring(0,nextSpace);
		
		return Integer.parseInt(endLimitStr);
		
	}
	
	@SuppressWarnings("unused")
	private boolean isPagination(String sql) {
		return sql.toLowerCase().indexOf("limit") > -1;
	}
	
	@Override
	public Entity getAllList(T bean,boolean isLike) {
		
		List<T> list = null;
		String className = bean.getClass().getSimpleName();
		
		try {

			DBManager<T> manager = new DBManager<>(bean,db);
			// Passes 0 where getList passes 15. totalCount here is just the size of the returned
			// list.
			list = manager.list(isLike,0);
			
			Entity result = new Entity();
			result.list = list;
			result.totalCount = list.size();

			return result;
		}catch (Exception ex) {
			
			System.out.println(ex.getMessage());
			return (Entity)sysDataCache.get(className);
		}
		
		
	
	}
	
	@Override
	public Entity getOptionList(T bean) {
		
		List<T> list = null;
		String className = bean.getClass().getSimpleName();
		
		try {

			DBManager<T> manager = new DBManager<>(bean,db);
			list = manager.getOptionList();
			manager = new DBManager<>(bean,db);
			
			Entity result = new Entity();
			// Only list is filled in; no count or paging values are set.
			result.list = list;

			return result;
		}catch (Exception ex) {
			
			System.out.println(ex.getMessage());
			return (Entity)sysDataCache.get(className);
		}
		
		
	
	}

	@Override
	public Entity getById(T bean) {

		List<T> list = null;
		String className = bean.getClass().getSimpleName();
		
		try {

			DBManager<T> manager = new DBManager<>(bean,db);
			list = manager.getById();
			manager = new DBManager<>(bean,db);
			// totalCount comes from a non-like count over the same bean, separate from the id
			// lookup.
			int count = manager.listCount(false);
			
			Entity result = new Entity();
			result.list = list;
			result.totalCount = count;
			return result;
		}catch (Exception ex) {
			
			System.out.println(ex.getMessage());
			return (Entity)sysDataCache.get(className);
		}
		
		
	
		
		

	}

	@Override
	public Integer update(T bean) {
		
		DBManager<T> manager = new DBManager<>(bean,db);
		return manager.update();
	}

	@Override
	public Long save(T bean) {
		
		DBManager<T> manager = new DBManager<>(bean,db);
		return manager.save();

	}
	
	@Override
	public Integer saveList(List<T> dataList) {
		
		// The first element serves as the template, so dataList must not be empty; otherwise
		// get(0) throws.
		T bean = dataList.get(0);
		
		DBManager<T> dbManager = new DBManager<>(bean,db);
		
		return dbManager.saveList(dataList,false);
		
	}
	@Override
	public Integer saveList(List<T> dataList,boolean delete) {
		
		T bean = dataList.get(0);
		
		DBManager<T> dbManager = new DBManager<>(bean,db);
		
		return dbManager.saveList(dataList,delete);
		
	}
	
	@Override
	public Integer delete(T bean) {
		
		DBManager<T> manager = new DBManager<>(bean,db);
		return manager.delete();

	}

	@Override
	public Integer deleteAll(T bean) {
		DBManager<T> manager = new DBManager<>(bean,db);
		return manager.deleteAll();
	}
	
	public UserInfo getUserInfo(e request) {
		return null;
	}

	@Override
	public synchronized List<T> addData(T bean) {
		
		// getAllData has already renumbered the list to 1..n, so the last element's id is normally
		// the list size.
		List<T> list = getAllData();
		
		try {

			// getDeclaredMethod finds only methods declared on the bean's own class, not inherited
			// ones, so setId(Integer) and getId must be declared there.
			Method setIdMethod = bean.getClass().getDeclaredMethod("setId",Integer.class);
			Method getIdMethod = bean.getClass().getDeclaredMethod("getId");
			
			// On an empty list, get(-1) throws. The exception is printed and the bean is still
			// added with its id unchanged.
			Object last = list.get(list.size() - 1);
			Integer lastId = (Integer) getIdMethod.invoke(last,(Object[])null);
			if(lastId == null){
				lastId = list.size();
			}
			
			int nextId = lastId + 1;
			
			setIdMethod.invoke(bean,nextId);
			
			
			
			
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		
		list.add(bean);

		writeCache(list);
		
		// Re-reading renumbers again, so the returned ids always follow list position.
		return getAllData();
	}

	@Override
	public synchronized List<T> updateData(T bean) {


		List<T> list = getAllData();
		try {

			Method getIdMethod = bean.getClass().getDeclaredMethod("getId");
			// The (int) cast unboxes, so a null id throws. The catch then skips writeCache and the
			// file is left as it was.
			int id = (int) getIdMethod.invoke(bean,(Object[])null);
			
			for(int i = 0 ; i < list.size();i++) {

				Object item = list.get(i);
				int itemId = (int) getIdMethod.invoke(item,(Object[])null);

				// Only the first element with a matching id is replaced. If none matches, the list
				// is written back unchanged.
				if(itemId == id) {
					list.set(i, bean);
					break;
				}
			}
			
			writeCache(list);
		}catch (Exception ex) {
			ex.printStackTrace();
		}

		
		
	
		return getAllData();
	}


	@Override
	public synchronized List<T> removeData(T bean) {
		

		List<T> list = getAllData();
		try {
			
			Method getIdMethod = bean.getClass().getDeclaredMethod("getId");
			int id = (int) getIdMethod.invoke(bean,(Object[])null);
			
			for(int i = 0 ; i < list.size();i++) {
				
				Object item = list.get(i);
				int itemId = (int) getIdMethod.invoke(item,(Object[])null);

				// Removes only the first match. Later items shift down and get new ids on the next
				// read.
				if(itemId == id) {
					list.remove(i);
					break;
				}
			}

			writeCache(list);
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		return getAllData();
		

	}

	@Override
	public synchronized List<T> getAllData() {
		
		// Every read also rewrites the file after renumbering.
		return renumberIds(readCache());
		
	}

	// Sets the ids to 1..n in list order and writes the list back to the cache file
	private List<T> renumberIds(List<T> list) {

		
		try {
			// Example: three items with ids 4, 9 and 2 become 1, 2 and 3 in their current order.
			for(int i = 0 ; i < list.size(); i++) {

				Object item = list.get(i);
				Method setIdMethod = item.getClass().getDeclaredMethod("setId",Integer.class);
				setIdMethod.invoke(item,i + 1);
				
			}
			
			writeCache(list);

		}catch (Exception ex) {
			
			ex.printStackTrace();
			
		}
		return list;
		
	}

	private List<T> writeCache(List<T> list){

		String path = cachePath;
		
		// A null list writes nothing, leaving the previous file content in place.
		if(list == null)
			return list;
		
		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(new FileOutputStream(path));
			// The whole list is serialized as one object, so every element must be Serializable.
			// Otherwise the write fails and the error is only printed.
			out.writeObject(list);

		}catch (Exception ex) {
			ex.printStackTrace();
		}finally {

			if(out != null) {
				try {
					out.close();
				}catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return list;
	}

	@SuppressWarnings("unchecked")
	private List<T> readCache(){

		String path = cachePath;
		Object list = new ArrayList<T>();
		
		ObjectInputStream in = null;
		try (FileInputStream file = new FileInputStream(path)) {
			in = new ObjectInputStream(file);
			list = (List<T>)in.readObject();
			
		}catch (FileNotFoundException ex) {
			// A missing file is not treated as an error: the empty list created above is returned.
			ex.printStackTrace();
		}catch (Exception ex) {
			// Any other failure, such as a corrupt file or an unknown class, is rethrown. Callers
			// such as getAllData therefore propagate it.
			throw new RuntimeException("Unreadable cache file " + path, ex);
		}finally {

			if(in != null) {
				try {
					in.close();
				}catch (IOException e) {
					e.printStackTrace();
				}
			}
			
		}
		
		return (List<T>)list;
	}

	@Override
	public Integer updateBatch(T oldData, List<T> dataList) {

		
		DBManager<T> dbManager = new DBManager<>(oldData,db);
		
		// All rows matching oldData are loaded with limit 0, as in getAllList, and handed together
		// with the new list to updateList.
		List<T> oldDataList = dbManager.list(false,0);
		
		return dbManager.updateList(oldDataList,dataList);

		
	}

	@Override
	public Integer bindWorkflow(T bean,String token) {
		DBManager<T> dbManager = new DBManager<>(bean,db);
		return dbManager.bindWorkflow(token);
	}

	@Override
	public Long defineWorkflow(T bean) {
		// Defining a workflow is a plain save of the bean, returning the same Long that save
		// would.
		DBManager<T> dbManager = new DBManager<>(bean,db);
		return dbManager.save();
	}
	@Override
	public Object getWorkflowTask(T bean) {
		// Same call as findTask.
		DBManager<T> dbManager = new DBManager<>(bean,db);
		return dbManager.findTask();
	}

	@Override
	public Integer commitWorkflow(T bean,String token) {

		DBManager<T> dbManager = new DBManager<>(bean,db);
		return dbManager.commitWorkflow(token);
	}
	@Override
	public Integer bindAndCommitWorkflow(T bean,String token) {

		DBManager<T> dbManager = new DBManager<>(bean,db);
		return dbManager.bindAndCommitWorkflow(token);
	}

	
	@Override
	public Integer cancelWorkflow(T bean, String token) {
		DBManager<T> dbManager = new DBManager<>(bean,db);
		return dbManager.cancelWorkflow(token);
	}

	@Override
	public Object findTask(T bean) {
		DBManager<T> dbManager = new DBManager<>(bean,db);
		return dbManager.findTask();
	}

	

}

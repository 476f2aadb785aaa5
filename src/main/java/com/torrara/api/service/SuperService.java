/*
 * A generic service contract over bean type T that covers outgoing HTTP calls, member and admin
 * checks, joining file entries, database listing, lookup, save, update and delete returning Entity
 * or counts, operations on a stored data list, and binding, committing and cancelling workflow
 * tasks with a token.
 */
package com.torrara.api.service;

import com.torrara.api.component.Entity;
import com.torrara.api.entity.File;

import java.util.List;
import java.util.Map;

public interface SuperService<T> {

    String getPostData(String url, Map<String, Object> paramsMap, Map<String, String> header, boolean isJson);

    String getGetData(String url, Map<String, String> header);

    Object getMember(String token);

    boolean isAdmin(Object obj);

    String getFiles(List<File> files);

    Entity getList(T bean, boolean isLike);

    Entity getList(T bean);

    Entity getListBySql(Class clazz, String sql);

    Entity getAllList(T bean, boolean isLike);

    Entity getOptionList(T bean);

    Entity getById(T bean);

    Integer update(T bean);

    Long save(T bean);

    Integer saveList(List<T> dataList);

    Integer saveList(List<T> dataList, boolean delete);

    Integer delete(T bean);

    Integer deleteAll(T bean);

    /**
     * HelpersTest expects each of the stored-list calls below to return the whole list after the
     * change, with ids renumbered from 1.
     */
    List<T> addData(T bean);

    List<T> updateData(T bean);

    List<T> removeData(T bean);

    List<T> getAllData();

    Integer updateBatch(T oldData, List<T> dataList);

    Integer bindWorkflow(T bean, String token);

    Long defineWorkflow(T bean);

    Object getWorkflowTask(T bean);

    Integer commitWorkflow(T bean, String token);

    Integer bindAndCommitWorkflow(T bean, String token);

    Integer cancelWorkflow(T bean, String token);

    Object findTask(T bean);
}

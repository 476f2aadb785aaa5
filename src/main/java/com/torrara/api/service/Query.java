/*
 * A fluent query contract over entity type T whose builder methods each return the query, so
 * conditions, brackets, connectors, update values, ordering and a raw trailing fragment chain
 * together. One terminal call then runs it as a page, list, single row or update, or fetches or
 * deletes by id. Columns are given as getter references through SFunction.
 */
package com.torrara.api.service;

import com.torrara.api.bean.PageResult;

import java.util.Collection;
import java.util.List;

public interface Query<T> {

    Query<T> eq(SFunction<T, ?> column, Object val);

    Query<T> or();

    Query<T> and();

    Query<T> khStart();

    Query<T> khEnd();

    Query<T> ne(SFunction<T, ?> column, Object val);

    Query<T> gt(SFunction<T, ?> column, Object val);

    Query<T> set(SFunction<T, ?> column, Object val);

    Query<T> ge(SFunction<T, ?> column, Object val);

    Query<T> lt(SFunction<T, ?> column, Object val);

    Query<T> le(SFunction<T, ?> column, Object val);

    Query<T> like(SFunction<T, ?> column, String val);

    Query<T> in(SFunction<T, ?> column, Collection<?> values);

    Query<T> orderByAsc(SFunction<T, ?>... columns);

    Query<T> orderByDesc(SFunction<T, ?>... columns);

    Query<T> last(String lastSql);

    PageResult<T> page(Integer current, Integer size);

    List<T> list();

    boolean update();

    T one();

    T getById(Long id);

    boolean removeById(Long id);
}

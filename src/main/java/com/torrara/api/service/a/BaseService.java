package com.torrara.api.service.a;

import com.torrara.api.mapper.BaseMapper;

public class BaseService<M extends BaseMapper<T>, T> {

	/**
	 * Mapper used for data access
	 */
	protected M baseMapper;

	
	
	
	public M getBaseMapper() {
		return baseMapper;
	}
	
	
}

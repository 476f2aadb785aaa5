/*
 * Holds one shared Druid pool in a public static field, null until assigned.
 */
package com.torrara.api.component;

import com.alibaba.druid.pool.DruidDataSource;

public class DataSource {
	public static DruidDataSource dataSource = null;
}

/*
 * Holds one filter condition: a field name, an operator that defaults to EQUAL, and either a
 * single value or a list of values. It can also hold further conditions to combine with it by AND.
 * Each constructor fills a different subset of these fields. The list of AND conditions is created
 * lazily by addAndQueryBean, so getAndQueryBean returns null until a condition is added or a list
 * is set.
 */
package com.jalrevo.mlf.dao.query;

import java.util.ArrayList;
import java.util.List;

/**
 * 查询基类
 * 
 * @see QueryInfo
 */
public class QueryBean {

	/**
	 * 查询字段
	 */
	private String field;
	/**
	 * 查询符
	 */
	private QueryType queryType = QueryType.EQUAL;

	/**
	 * 多个查询值
	 */
	private List<Object> queryValue;

	/**
	 * 单个查询值
	 */
	private Object value;
	
	/**
	 * 和本条Query并列的Query
	 */
	private List<QueryBean> andQueryBeanList = null;

	/**
	 * 默认相等连接
	 * 
	 * @param field
	 *            不能为空
	 * @param value
	 *            不能为空
	 */
	public QueryBean(String field, Object value) {
		// queryType keeps its EQUAL default and queryValue stays null.
		this.field = field;
		this.value = value;
	}

	/**
	 * 查询单个字段
	 * 
	 * @param field
	 *            不能为空
	 * @param queryType
	 *            不能为空
	 */
	public QueryBean(String field, QueryType queryType) {
		// Both value and queryValue stay null; this is the form used for operators that take no
		// value.
		this.field = field;
		this.queryType = queryType;
	}

	/**
	 * @param field
	 *            不能为空
	 * @param queryType
	 *            不能为空
	 * @param value
	 *            不能为空
	 */
	public QueryBean(String field, QueryType queryType, Object value) {
		this.field = field;
		this.queryType = queryType;
		this.value = value;
	}

	/**
	 * queryValue用于存放多个查询值
	 * 
	 * @param field
	 *            不能为空
	 * @param queryType
	 *            不能为空
	 * @param queryValue
	 *            不能为空
	 */
	public QueryBean(String field, QueryType queryType, List<Object> queryValue) {
		this.field = field;
		this.queryType = queryType;
		this.queryValue = queryValue;
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public List<Object> getQueryValue() {
		return queryValue;
	}

	/**
	 * Joins queryValue by prefixing each element with a comma and then dropping the first
	 * character, e.g. [1, 2, 3] gives "1,2,3". The list must be non-null and non-empty, since
	 * substring(1) on an empty builder throws.
	 */
	public String getQueryValues() {
		StringBuilder sb = new StringBuilder();
		for(Object n:queryValue){
			sb .append(","+n);
		}
		 return sb.substring(1);
	}

	public void setQueryValue(List<Object> queryValue) {
		this.queryValue = queryValue;
	}

	public QueryType getQueryType() {

		return queryType;
	}

	public void setQueryType(QueryType queryType) {
		this.queryType = queryType;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public List<QueryBean> getAndQueryBean() {
		return andQueryBeanList;
	}

	public void setAndQueryBean(List<QueryBean> andQueryBean) {
		this.andQueryBeanList = andQueryBean;
	}
	
	/**
	 * Creates the list on first use, so a bean that never gets an AND condition keeps a null list.
	 */
	public void addAndQueryBean(QueryBean andQueryBean){
		if(this.andQueryBeanList == null){
			this.andQueryBeanList = new ArrayList<QueryBean>();
		}
		
		this.andQueryBeanList.add(andQueryBean);
	}
}

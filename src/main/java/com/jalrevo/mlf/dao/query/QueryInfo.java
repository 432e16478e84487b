/*
 * Collects query conditions and paging state for one query. Conditions go into two lists:
 * queryList, whose beans are joined by AND, and orQueryList, whose beans are joined by OR. The add
 * methods wrap their arguments into QueryBean objects, use the QueryType flags to pick a single
 * value or a list, and throw when a required value is missing. Paging uses page, which starts at
 * 1, and size, which defaults to 10. After total is set, initTotalPage must be called to fill
 * totalPage, which otherwise stays 0.
 */
package com.jalrevo.mlf.dao.query;

import java.util.ArrayList;
import java.util.List;

/** 
 * 查询条件及分页信息
 */
public class QueryInfo {
	/**
	 * 每页的显示条数，默认为10
	 */
	private int size = 10;

	/**
	 * query条件<br/>
	 * 多个query之间用and连接
	 *
	 */
	private List<QueryBean> queryList = new ArrayList<QueryBean>();

	/**
	 * 返回数量的限制
	 */
	private int limit;
	
	/**
	 * 排序条件
	 */
	private String order;


	/**
	 * query条件<br/>
	 * 多个query之间用or连接
	 */
	private List<QueryBean> orQueryList = new ArrayList<QueryBean>();

	/**
	 * 查询总的记录数
	 */
	private long total;

	/**
	 * 总页数，由initTotalPage()计算得来
	 */
	private int totalPage;

	/**
	 * 当前页，从1开始
	 */
	private int page = 1;
	


	public QueryInfo() {
	}

	public QueryInfo(int size) {
		this.size = size;
	}

	public QueryInfo(String order) {
		this.order = order;
	}
	
	public QueryInfo(int page,int size) {
		this.page = page;
		this.size = size;
	}
	
	public QueryInfo(int page,int size,String order) {
		this.page = page;
		this.size = size;
		this.order = order;
	}

	/**
	 * 计算总分页数
	 */
	public void initTotalPage() {
		// Rounds up the division: total 25 with size 10 gives 2 full pages plus a remainder of 5,
		// so totalPage is 3. A total of 0 or less leaves totalPage unchanged. size must be nonzero
		// because both the division and the modulo use it.
		if (total > 0) {
			this.totalPage = (int) (total / size);
			long rest = total % size;
			if (rest != 0) {
				totalPage++;
			}
		}
	}

	public void addQueryBean(QueryBean queryBean) {
		queryList.add(queryBean);
	}

	/**
	 * 默认为相等连接
	 */
	public void addQueryCondition(String field, Object value) {
		queryList.add(new QueryBean(field, QueryType.EQUAL, value));
	}
	
	/**
	 * 只适用于QueryType.IS_NULL和QueryType.NOT_NULL
	 * @param field 字段名称
	 * @param queryType 查询符
	 */
	public void addQueryCondition(String field,QueryType queryType){
		// Accepts only operators flagged isNullQueryValue (IS_NULL and NOT_NULL), because the bean
		// created here carries no value. A null type or any other type throws a RuntimeException.
		if(queryType != null && queryType.isNullQueryValue()){
			queryList.add(new QueryBean(field,queryType)); 
		}else{
			throw new RuntimeException("QueryType "+queryType+" 必须要有查询值");
		}
	}

	public void addQueryCondition(String field, QueryType queryType, Object value) {
		// For types flagged isMultipleQueryValue, the single value is wrapped in a one-element
		// list so consumers find it in queryValue, and a null value throws. Any other type,
		// including a null queryType, stores the value as is, and null is accepted.
		if(queryType!=null && queryType.isMultipleQueryValue()){
			if(value == null){
				throw new RuntimeException("QueryType "+queryType+" 必须要有查询值");
			}
			List<Object> queryValue=new ArrayList<Object>();
			queryValue.add(value);
			queryList.add(new QueryBean(field, queryType, queryValue));
		}else{
			queryList.add(new QueryBean(field, queryType, value));
		}
	}

	/**
	 * 添加多个查询值的条件
	 * 
	 */
	public void addMultipleQueryCondition( String field, QueryType queryType, Object... queryValues) {
		// Copies the varargs into a new list; a null or empty array throws. queryType is not
		// checked, so even a single-value operator gets its values in queryValue.
		if (queryValues != null&&queryValues.length!=0) {
			List<Object> queryValueList = new ArrayList<Object>();
			for (Object value : queryValues) {
				queryValueList.add(value);
			}
			queryList.add(new QueryBean(field, queryType, queryValueList));
		}else{
			throw new RuntimeException("QueryType "+queryType+" 必须要有查询值");
		}
	}
	
	/**
	 * 添加多个查询值的条件
	 * 
	 */
	public void addMultipleQueryCondition( String field, QueryType queryType,final List<Object> queryValues) {
		// The caller's list is stored as given, so later changes the caller makes to it show up in
		// this condition.
		if (queryValues == null||queryValues.isEmpty()) {
			throw new IllegalArgumentException("查询值为空");
		}
		queryList.add(new QueryBean(field, queryType, queryValues));
	}

	public void addOrQueryBean(QueryBean queryBean) {
		orQueryList.add(queryBean);
	}

	/**
	 * 默认为相等连接
	 */
	public void addOrQueryCondition(String field, Object value) {
		orQueryList.add(new QueryBean(field, QueryType.EQUAL, value));
	}
	
	public void addOrQueryCondition(String field,QueryType queryType){
		if(queryType != null && queryType.isNullQueryValue()){
			orQueryList.add(new QueryBean(field,queryType)); 
		}else{
			throw new RuntimeException("QueryType "+queryType+" 必须要有查询值");
		}
	}
	
	/**
	 * Uses the same wrapping rules as the three-argument addQueryCondition, but adds the bean to
	 * orQueryList.
	 */
	public void addOrQueryCondition(String field, QueryType queryType,Object value) {
		if(queryType!=null && queryType.isMultipleQueryValue()){
			if(value == null){
				throw new RuntimeException("QueryType "+queryType+" 必须要有查询值");
			}
			List<Object> queryValue=new ArrayList<Object>();
			queryValue.add(value);
			orQueryList.add(new QueryBean(field, queryType, queryValue));
		}else{
			orQueryList.add(new QueryBean(field, queryType, value));
		}
	}
	
	/**
	 * 添加多个查询值的or条件
	 */
	public void addOrMultipleQueryCondition(String field, QueryType queryType, Object... queryValues) {
		// Uses the same copy-and-reject rules as addMultipleQueryCondition, but adds the bean to
		// orQueryList.
		if (queryValues != null&&queryValues.length!=0) {
			List<Object> queryValueList = new ArrayList<Object>();
			for (Object value : queryValues) {
				queryValueList.add(value);
			}
			orQueryList.add(new QueryBean(field, queryType, queryValueList));
		}else{
			throw new RuntimeException("QueryType "+queryType+" 必须要有查询值");
		}
	}

	public List<QueryBean> getOrQueryList() {
		return orQueryList;
	}

	public void setOrQueryList(List<QueryBean> orQueryList) {
		this.orQueryList = orQueryList;
	}

	public List<QueryBean> getQueryList() {
		return queryList;
	}

	public void setQueryList(List<QueryBean> queryList) {
		this.queryList = queryList;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public String getOrder() {
		return order;
	}

	public void setOrder(String order) {
		this.order = order;
	}

	public long getTotal() {
		return total;
	}

	public void setTotal(long total) {
		this.total = total;
	}

	public int getTotalPage() {
		return totalPage;
	}

	public void setTotalPage(int totalPage) {
		this.totalPage = totalPage;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}
}

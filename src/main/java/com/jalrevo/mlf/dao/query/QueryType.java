/*
 * Lists the comparison operators that a QueryBean can carry. Each constant overrides toString to
 * return its own name and carries two flags set by the constructor it uses. IN and NOT_IN are
 * flagged as taking several values, IS_NULL and NOT_NULL carry both flags, and the rest use the
 * no-argument constructor with both flags false. QueryInfo reads these flags to decide whether to
 * wrap a value in a list or reject a call that has no value.
 */
package com.jalrevo.mlf.dao.query;

/**
 * 查询符类型枚举
 */
public enum QueryType {

	/**
	 * 等于
	 */
	EQUAL {
		public String toString(){
			return "EQUAL";
		}
	}, 
	/**
	 * 不等于
	 */
	NOT_EQUAL{
		public String toString(){
			return "NOT_EQUAL";
		}
	},
	/**
	 * 为空
	 */
	IS_NULL(true, true) {
		public String toString(){
			return "IS_NULL";
		}
	},
	/**
	 * 不为空
	 */
	NOT_NULL(true, true){
		public String toString(){
			return "NOT_NULL";
		}
	},
	/**
	 * 大于
	 */
	GREATERTHAN{
		public String toString(){
			return "GREATERTHAN";
		}
	},
	/**
	 * 大于或等于
	 */
	GREATERTHAN_OR_EQUAL{
		public String toString(){
			return "GREATERTHAN_OR_EQUAL";
		}
	},
	/**
	 * 小于
	 */
	LESSTHAN{
		public String toString(){
			return "LESSTHAN";
		}
	}, 
	/**
	 * 小于或等于
	 */
	LESSTHAN_OR_EQUAL{
		public String toString(){
			return "LESSTHAN_OR_EQUAL";
		}
	}, 
	/**
	 * 包含
	 */
	IN(true) {
		public String toString(){
			return "IN";
		}
	}, 
	/**
	 * 不包含
	 */
	NOT_IN(true){
		public String toString(){
			return "NOT_IN";
		}
	}, 
	/**
	 * 以某字符串开始
	 */
	START_WITH{
		public String toString(){
			return "START_WITH";
		}
		
	},
	/**
	 * 以某字符串结束
	 */
	END_WITH{
		public String toString(){
			return "END_WITH";
		}
	},
	/**
	 * 模糊匹配
	 */
	LIKE{
		public String toString(){
			return "LIKE";
		}
	}; 
	private boolean isMultipleQueryValue;
	private boolean isNullQueryValue;
	private QueryType(){
		this.isMultipleQueryValue=false;
	}
	private QueryType(boolean isMultipleQueryValue){
		this.isMultipleQueryValue=isMultipleQueryValue;
	}
	/**
	 * The only constructor that sets isNullQueryValue; the other two leave it at its false
	 * default.
	 */
	private QueryType(boolean isMultipleQueryValue,boolean isNullQueryValue){
		this.isMultipleQueryValue=isMultipleQueryValue;
		this.isNullQueryValue=isNullQueryValue;
	}
	public boolean isMultipleQueryValue(){
		return this.isMultipleQueryValue;
	}
	public boolean isNullQueryValue(){
		return this.isNullQueryValue;
	}
	

}

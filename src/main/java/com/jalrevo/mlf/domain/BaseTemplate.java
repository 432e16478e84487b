package com.jalrevo.mlf.domain;

import com.alibaba.fastjson.JSONObject;

/**
 * A template row: XmlTemplateUtil binds its fields from the row's XML attributes with fastjson,
 * then hands it the raw row in depthLoadNodes. TemplateManager stores it by id and runs init,
 * afterInit and validate.
 */
public abstract class BaseTemplate {

	protected int id;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Reads what the attributes alone don't give, such as child elements.
	 */
	public void depthLoadNodes(JSONObject json) {
	}

	public void init() {
	}

	public void afterInit() {
	}

	/**
	 * False when a field value is wrong.
	 */
	public boolean validate() {
		return true;
	}
}

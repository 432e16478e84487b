/*
 * A template row whose depthLoadNodes records how many bonus entries its JSON holds. It counts as
 * valid only after init has run and only when its price is not negative.
 */
package tpl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalrevo.mlf.annotation.XmlTemplate;
import com.jalrevo.mlf.domain.BaseTemplate;

/**
 * A template row for TemplateManagerTest: valid when its price is not negative.
 */
@XmlTemplate(template = "tpl/item.xml")
public class ItemTemplate extends BaseTemplate {
	private String name;
	private int price;
	private int bonusCount;
	private boolean initDone;

	public ItemTemplate() {
	}

	public ItemTemplate(int id, String name, int price) {
		this.id = id;
		this.name = name;
		this.price = price;
	}

	@Override
	public void depthLoadNodes(JSONObject json) {
		// With no bonus array the count is 0 rather than a failure.
		JSONArray bonus = json.getJSONArray("bonus");
		bonusCount = bonus == null ? 0 : bonus.size();
	}

	@Override
	public void init() {
		initDone = true;
	}

	@Override
	public boolean validate() {
		// A row that was never given init fails validation even when its price is fine.
		return initDone && price >= 0;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public int getBonusCount() {
		return bonusCount;
	}
}

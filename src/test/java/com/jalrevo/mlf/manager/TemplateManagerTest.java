/*
 * Loads the item rows of the tpl package at init and checks lookups, refusal of duplicate and
 * invalid rows, and whole-list replacement. The ordered tests change the same static template
 * store, so each expects the state the previous one left. The test without @Order reads the XML
 * file directly and does not depend on that state.
 */
package com.jalrevo.mlf.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jalrevo.mlf.domain.BaseTemplate;
import com.jalrevo.mlf.exception.TemplateDataException;
import com.jalrevo.mlf.util.ConfigUtil;
import com.jalrevo.mlf.util.XmlTemplateUtil;
import com.jalrevo.test.TestSupport;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import tpl.ItemTemplate;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TemplateManagerTest {

	@BeforeAll
	static void init() {
		TestSupport.writeFile("config/config.properties", "base.package=tpl");
		ConfigUtil.init();
		TemplateManager.init();
	}

	@Test
	@Order(1)
	void initLoadsTheXmlTemplateRowsByIdAndAsList() {
		// Rows are looked up by template class and id; row 1 is sword with price 10 and bonus
		// count 2.
		ItemTemplate sword = TemplateManager.getTemplateData(ItemTemplate.class, 1);
		assertEquals("sword", sword.getName());
		assertEquals(10, sword.getPrice());
		assertEquals(2, sword.getBonusCount());
		List<ItemTemplate> list = TemplateManager.getTemplateList(ItemTemplate.class);
		assertEquals(List.of("sword", "shield", "potion"), list.stream().map(ItemTemplate::getName).toList());
		// An id with no row gives null.
		assertNull(TemplateManager.getTemplateData(ItemTemplate.class, 9));
	}

	@Test
	@Order(2)
	void duplicateIdIsRefusedAndInvalidRowThrows() {
		ItemTemplate old = TemplateManager.getTemplateData(ItemTemplate.class, 2);
		// An id that already has a row is refused and the old object is kept.
		assertFalse(TemplateManager.addTemplateData(new ItemTemplate(2, "other", 5), false));
		assertSame(old, TemplateManager.getTemplateData(ItemTemplate.class, 2));

		List<BaseTemplate> bad = new ArrayList<>(List.of(new ItemTemplate(7, "broken", -1)));
		// A row with price -1 raises TemplateDataException and is not stored.
		assertThrows(TemplateDataException.class, () -> TemplateManager.addTemplateList(bad));
		assertNull(TemplateManager.getTemplateData(ItemTemplate.class, 7, false), "an invalid row is not kept");
	}

	@Test
	@Order(3)
	void replaceTemplateListKeepsOnlyTheNewRowsInTheirOrder() {
		List<BaseTemplate> bad = new ArrayList<>(List.of(new ItemTemplate(5, "bow", 1), new ItemTemplate(7, "broken", -1)));
		// A replacement list containing a bad row fails as a whole: the old rows stay, and the
		// valid bow row is not added.
		assertThrows(TemplateDataException.class, () -> TemplateManager.replateTemplateList(bad));
		assertEquals(List.of("sword", "shield", "potion"), TemplateManager.getTemplateList(ItemTemplate.class).stream().map(ItemTemplate::getName).toList());
		assertNull(TemplateManager.getTemplateData(ItemTemplate.class, 5, false));

		List<BaseTemplate> rows = new ArrayList<>(List.of(new ItemTemplate(5, "bow", 1), new ItemTemplate(1, "axe", 2)));
		// A successful replacement drops every old row and keeps the new list order, so id 2 is
		// gone and id 1 is now axe.
		TemplateManager.replateTemplateList(rows);
		assertEquals(List.of("bow", "axe"), TemplateManager.getTemplateList(ItemTemplate.class).stream().map(ItemTemplate::getName).toList());
		assertNull(TemplateManager.getTemplateData(ItemTemplate.class, 2, false));
		assertEquals("axe", TemplateManager.getTemplateData(ItemTemplate.class, 1).getName());
	}

	@Test
	void loadByContentReadsTheSameRows() throws Exception {
		// Parses the same item.xml from the root path as UTF-8 text, giving the same three rows
		// that init loaded.
		String text = new String(Files.readAllBytes(Paths.get(XmlTemplateUtil.getRootPath(), "tpl/item.xml")), "UTF-8");
		List<BaseTemplate> rows = new ArrayList<>();
		XmlTemplateUtil.loadXmlTemplateByContent(ItemTemplate.class, text, rows);
		assertEquals(3, rows.size());
		assertEquals("potion", ((ItemTemplate) rows.get(2)).getName());
		assertEquals(2, ((ItemTemplate) rows.get(0)).getBonusCount());
	}
}

/*
 * Loads template data from XML: each child element of a document's root becomes one JSONObject,
 * which fastjson then binds to a BaseTemplate subclass. The XML comes either from files named by
 * the class's XmlTemplate annotation, resolved against the classpath root, or from a string. Both
 * routes share the Document-to-JSON conversion. Each row gets the root's type attribute under the
 * key xmlType. Each bound entity has depthLoadNodes called with its row before it is appended to
 * the caller's list.
 */
package com.jalrevo.mlf.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalrevo.mlf.annotation.XmlTemplate;
import com.jalrevo.mlf.domain.BaseTemplate;
import com.jalrevo.mlf.exception.TemplateDataException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class XmlTemplateUtil {
    private static String ROOT_PATH = null;

    public static String getRootPath() {
        // The classpath root is looked up once and cached; it is used as a plain string prefix for
        // template paths.
        if (ROOT_PATH == null || ROOT_PATH.isEmpty()) {
            ROOT_PATH = XmlTemplateUtil.class.getClassLoader().getResource("").getPath();
        }
        return ROOT_PATH;
    }
    private static final Logger logger = LoggerFactory.getLogger(XmlTemplateUtil.class);

    /**
     * 创建不解析外部实体的读取器
     */
    private static SAXReader newSaxReader() {
        SAXReader saxReader = new SAXReader();
        try {
            // External entities and external DTD loading are turned off. If the parser rejects one
            // feature, the warning is logged, the features after it stay unset and the reader is
            // still returned.
            saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            logger.warn("SAXReader feature not supported", e);
        }
        return saxReader;
    }

    /**
     * 加载模板类对应的所有xml文件，直接读取到Json，再转为模板对象
     * @param templateClass
     * @param templateList
     * @throws TemplateDataException
     */
    public static void loadXmlTemplate(Class<? extends BaseTemplate> templateClass, List<BaseTemplate> templateList) throws TemplateDataException {
        XmlTemplate xmlTemplate = templateClass.getAnnotation(XmlTemplate.class);
        if (xmlTemplate == null) {
            throw new TemplateDataException(templateClass.getName() + "不是模板类");
        }
        String[] paths = xmlTemplate.template();
        // A path with no rows only logs an error and the loop goes on. A row that fails to bind
        // throws and stops the load, leaving the entities already added in templateList.
        for (String path : paths) {
            List<JSONObject> list = loadXmlTemplate(path);
            if (list == null || list.isEmpty()) {
            	logger.error("模板[{}]，无任何数据，请检查配置文件",templateClass);
            } else {
            	for(int i = 0;i < list.size();i++) {
            		JSONObject bean = list.get(i);
            		loadXmlTemplate(templateClass, bean, templateList);
            	}
                 
            }
        }

    }

	private static void loadXmlTemplate(Class<? extends BaseTemplate> templateClass, JSONObject bean,
			List<BaseTemplate> templateList) {
		try {
			// The row is serialized back to JSON text and parsed into the class, so fastjson
			// converts the string attribute values to the field types; a null result is skipped.
			BaseTemplate entity = JSON.parseObject(bean.toJSONString(), templateClass);
			if (entity != null) {
				entity.depthLoadNodes(bean);
				templateList.add(entity);
			}
		} catch (Exception e) {
		    // Any failure is wrapped with the class and the row, including one thrown by
		    // depthLoadNodes.
		    throw new TemplateDataException("装填数据到Json异常, templateClass=" + templateClass + ", JSONObject="+ bean, e);
		}
	}


    /**
     * 根据路径加载文件
     * @param path
     * @throws TemplateDataException
     */
	public static List<JSONObject> loadXmlTemplate(String path) throws TemplateDataException {
        path = getRootPath() + path;
        File file = new File(path);
        // A missing path or a directory throws RuntimeException, not TemplateDataException.
        if (!file.exists()) {
            throw new RuntimeException("模板不存在:" + path);
        }
        if (!file.isFile()) {
            throw new RuntimeException("路径不是模板文件:" + path);
        }
        return loadXmlTemplate(file);
    }

    /**
     * 加载文件
     * @param file
     * @throws TemplateDataException
     */
    public static List<JSONObject> loadXmlTemplate(File file) throws TemplateDataException {
    	return loadXmlTemplate(file, false);
    }
    
    public static List<JSONObject> loadXmlTemplate(File file, boolean ordered) throws TemplateDataException {
    	SAXReader saxReader = newSaxReader();
        Document document;
        // Read and parse errors both become TemplateDataException; the stream is closed before
        // conversion begins.
        try (FileInputStream in = new FileInputStream(file)) {
			document = saxReader.read(in);
		} catch (IOException | DocumentException e) {
		    throw new TemplateDataException("找不到模板文件：" + file.getPath(), e);
		}
        return loadXmlTemplate(document, ordered);
    }


    /**
     * 根据内容加载模板
     * @param text
     * @throws TemplateDataException
     */
    public static void loadXmlTemplateByContent(Class<? extends BaseTemplate> templateClass, String text, List<BaseTemplate> templateList) throws TemplateDataException {
        // The annotation is only checked here; its paths are not read, and rows are always loaded
        // unordered.
        XmlTemplate xmlTemplate = templateClass.getAnnotation(XmlTemplate.class);
        if (xmlTemplate == null) {
            throw new TemplateDataException(templateClass.getName() + "不是模板类");
        }
        List<JSONObject> list = loadXmlTemplateByContent(text, false);
        if (list == null || list.isEmpty()) {
        	logger.error("模板[{}]，无任何数据，请检查配置文件",templateClass);
        } else {
        	for(int i = 0;i < list.size();i++) {
        		JSONObject bean = list.get(i);
        		loadXmlTemplate(templateClass, bean, templateList);
        	}
        }
    }

    /**
     * 根据内容加载
     * @param text
     * @throws TemplateDataException
     */
    public static List<JSONObject> loadXmlTemplateByContent(String text) throws TemplateDataException {
        return loadXmlTemplateByContent(text, false);
    }

    /**
     * 根据内容加载
     * @param text
     * @throws TemplateDataException
     */
    public static List<JSONObject> loadXmlTemplateByContent(String text, boolean ordered) throws TemplateDataException {
        Document document;
        try {
            // Any parse failure, including one from a null text, is wrapped with the full text in
            // the message.
            document = newSaxReader().read(new StringReader(text));
        } catch (Exception e) {
            throw new TemplateDataException("内容模板解析失败：" + text, e);
        }
        return loadXmlTemplate(document, ordered);
    }




    private static List<JSONObject> loadXmlTemplate(Document document, boolean ordered) {
        List<JSONObject> list = null;
        // A null document gives null rather than an empty list; the callers above treat both as no
        // data.
        if(document != null) {
    		list = new ArrayList<JSONObject>();
    		Element root=document.getRootElement();//获取根节点
    		// The root must have a type attribute, since attribute returns null when it is absent.
    		String xmlType = root.attribute("type").getStringValue();
    		List<Element> rows = root.elements();
    		for (int i = 0; i < rows.size(); i++) {
    			Element rowEle = rows.get(i);
    			JSONObject bean = loadRowElement(rowEle, ordered);
    			// Rows with neither attributes nor child elements are dropped; xmlType is put
    			// last, so it replaces a row attribute of the same name.
    			if(bean != null && !bean.isEmpty()) {
    				bean.put("xmlType", xmlType);
    				list.add(bean);
    			}
    		}
    	}
        return list;
    }

    /**
     * 加载一行
     * @param rowEle
     * @return
     */
    private static JSONObject loadRowElement(Element rowEle, boolean ordered) {
        JSONObject json = null;
        if (rowEle != null) {
            // With ordered true, fastjson's JSONObject keeps keys in insertion order; otherwise
            // key order is not kept.
            json = ordered ? new JSONObject(ordered) : new JSONObject();
            //属性
            List<Attribute> attrList = rowEle.attributes();
            if (attrList != null) {
                for (int i = 0; i < attrList.size(); i++) {
                    Attribute item = attrList.get(i);
                    // Attribute values stay strings here, and element text is never read.
                    json.put(item.getName(), item.getValue());
                }
            }
            //子元素
            List<Element> attrEleList = rowEle.elements();
            // Child elements are grouped by name into lists, even a single one: <row id="1"><item
            // a="x"/><item a="y"/><cost n="5"/></row> gives
            // {"id":"1","item":[{"a":"x"},{"a":"y"}],"cost":[{"n":"5"}]}.
            Map<String,List<JSONObject>> jsonMap = new HashMap<String, List<JSONObject>>();
            if (attrEleList != null) {
                for (int i = 0; i < attrEleList.size(); i++) {
                    Element attEle = attrEleList.get(i);
                    JSONObject jsonChildren = new JSONObject();
                    if (attEle != null) {
                        jsonChildren = loadRowElement(attEle, ordered);
                        if(jsonMap.containsKey(attEle.getName())) {
                            jsonMap.get(attEle.getName()).add(jsonChildren);
                        }else {
                            List<JSONObject> list = new ArrayList<JSONObject>();
                            list.add(jsonChildren);
                            jsonMap.put(attEle.getName(),list);
                        }
                    }
                }
                // 获取所有子元素名
                Set<String> key = jsonMap.keySet();
                Iterator<String> it = key.iterator();
                while(it.hasNext()) {
                    String attr = it.next();
                    // The lists are put after the attributes, so a child named like an attribute
                    // replaces that attribute's value.
                    json.put(attr,jsonMap.get(attr));
                }
            }
        }
        return json;
    }

    public static String getPathOfTemplate(Class<BaseTemplate> clazz) {
        XmlTemplate xmlTemplate = clazz.getAnnotation(XmlTemplate.class);
        if (xmlTemplate == null) {
            throw new TemplateDataException(clazz.getName() + "不是模板类");
        }
        String[] paths = xmlTemplate.template();
        // Only the first annotation path is returned; an empty path array gives null.
        for (String path : paths) {
            return getRootPath() + path;
        }
        return null;
    }
}

/*
 * Static in-memory store of template configuration records, indexed per class both by id and as a
 * list in insertion order. init scans base.package for XmlTemplate classes, loads their records
 * through XmlTemplateUtil, stores them while refusing duplicate ids, then runs each record's init,
 * afterInit and validate and fails startup on any problem. addTemplateList and replateTemplateList
 * apply later reloads, storing records only after they pass the same checks.
 */
package com.jalrevo.mlf.manager;

import com.jalrevo.mlf.annotation.XmlTemplate;
import com.jalrevo.mlf.domain.BaseTemplate;
import com.jalrevo.mlf.exception.TemplateDataException;
import com.jalrevo.mlf.util.ClassScanUtil;
import com.jalrevo.mlf.util.ConfigUtil;
import com.jalrevo.mlf.util.XmlTemplateUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 模板数据管理器
 * 
 * 
 */
public class TemplateManager {
    
    protected static final Logger logger = LoggerFactory.getLogger(TemplateManager.class);

    /**
     * Kept in step with template_list_Map by addTemplateData: both hold the same objects, the map
     * by id, the list in first-insert order.
     */
    private static Map<Class<? extends BaseTemplate>, Map<Integer, BaseTemplate>> templateMap = new HashMap<>();

    private static Map<Class<? extends BaseTemplate>, List<BaseTemplate>> template_list_Map = new HashMap<>();

    private static final String basePackage = ConfigUtil.getString("base.package","com.mi.game");

    private static boolean isInit = false;

    public static Set<Class<? extends BaseTemplate>> getTemplateClassSet(){
        // Live key set of the internal map; only classes that have received records appear.
        return templateMap.keySet();
    }

    /**
     * 添加模板数据
     */
    public static boolean addTemplateData(BaseTemplate templateData, boolean isUpdate) {
        // Keyed by runtime class, so a subclass record is stored under its own class, not under
        // its parent.
        Class<? extends BaseTemplate> templateClass = templateData.getClass();
        Map<Integer, BaseTemplate> templatesById = templateMap.get(templateClass);
        if (templatesById == null) {
            templatesById = new HashMap<Integer, BaseTemplate>();
            templateMap.put(templateClass, templatesById);
        }

        List<BaseTemplate> list = template_list_Map.get(templateClass);
        if ( list == null){
            list = new ArrayList<BaseTemplate>();
            template_list_Map.put(templateClass, list);
        }

        // Without isUpdate an existing id is refused: the error is logged with a stack trace,
        // nothing is stored and false is returned.
        if (!isUpdate) {
            BaseTemplate oldData = templatesById.get(templateData.getId());
            if (oldData != null) {
                logger.error("模版数据发生覆盖, id = " + templateData.getId() + ", 新数据:" + templateData + ", 老数据:" + oldData, new RuntimeException());
                return false;
            }
        }
        BaseTemplate old = templatesById.put(templateData.getId(), templateData);
        // A replaced record keeps its list position: with list [id1, id2], a new id1 record yields
        // [new id1, id2].
        if (old != null){
            int index = list.indexOf(old);
            list.set(index, templateData);
        }else{
            list.add(templateData);
        }
        
        return true;
    }

    /**
     * 获取模板数据
     *
     * @param templateClass
     * @return
     */
    public static <A extends BaseTemplate> Map<Integer, A> getTemplateMap(Class<A> templateClass) {
        Map<Integer, BaseTemplate> templatesById = templateMap.get(templateClass);
        if (templatesById == null) {
            // An unknown class gets a fresh empty map that is not stored; a known class gets the
            // live internal map, so writes to it change the store.
            return new HashMap<Integer, A>();
        }
        return (Map<Integer, A>) templatesById;
    }

    /**
     * 获取模板列表
     * @param templateClass
     * @return
     */
    public static <A extends BaseTemplate> List<A> getTemplateList(Class<A> templateClass){
        List<A> values = null;
        List<BaseTemplate> templates = template_list_Map.get(templateClass);
        // Returns null, not an empty list, for an unknown class or one with no records; otherwise
        // a copy callers may change freely.
        if (templates != null && !templates.isEmpty()){
            values = new ArrayList<A>();
            values.addAll((Collection<? extends A>) templates);
        }
        return values;
    }

    /**
     * 获取模板对象
     *
     * @param templateClass
     * @param id
     */
    public static <A extends BaseTemplate> A getTemplateData(Class<A> templateClass, Integer id) {
        // Delegates with logging on, so every failed lookup is logged.
        return getTemplateData(templateClass, id, true);
    }

    /**
     * 获取模板对象
     *
     * @param templateClass
     * @param id
     */
    public static <A extends BaseTemplate> A getTemplateData(Class<A> templateClass, Integer id, boolean logError) {
        // Both null and 0 count as invalid ids; each failed lookup returns null and logs only when
        // logError is true.
        if (id == null || id == 0) {
            if (logError) {
                logger.error("模板表Template【{}】的ID参数错误, id={}", templateClass, id);
            }
            return null;
        }
        Map<Integer, A> map = getTemplateMap(templateClass);
        if (map == null) {
            if (logError) {
                logger.error("没有模板表Template【{}】的初始化数据，请检测配表", templateClass);
            }
            return null;
        }
        A data = map.get(id);
        if (data == null) {
            if (logError) {
                logger.error("模板表数据{}【{}】不存在，请检查配表，请检测配表", templateClass, id);
            }
            return null;
        }
        return data;
    }

    public static void init() throws TemplateDataException{
        if (!isInit){
            // Records of every annotated class are collected into one list before any are stored.
            Set<Class<?>> classSet = ClassScanUtil.getAnnotationClasses(basePackage, XmlTemplate.class);
            List<BaseTemplate> templateList = new ArrayList<BaseTemplate>();
            for(Class<?> item : classSet){
                XmlTemplateUtil.loadXmlTemplate((Class<? extends BaseTemplate>)item, templateList);
            }
            if (!templateList.isEmpty()){
                // Every duplicate is logged before failing, and the non-duplicate records stay
                // stored.
                boolean flag = true;
                for(BaseTemplate template:templateList){
                    if (template != null){
                        if (!addTemplateData(template, false)){
                            flag = false;
                        }
                    }
                }
                if (!flag)
                    throw new TemplateDataException("配置表 id 出现重复 ,启动线程终止 ....");

                // All records are initialised before any afterInit or validate; the first init
                // failure aborts startup with the record's id.
                for(BaseTemplate template : templateList){
                    try {
                        template.init();// 装填数据到json中
                    }catch(Exception e) {
                        logger.error("装填数据到Json异常", e);
                        throw new TemplateDataException("装填数据到Json异常，ID=" + template.getId() + ", template=" + template, e);
                    }
                }
                // Validation failures are gathered so every bad record is logged before one
                // exception is thrown; an exception from afterInit or validate aborts at once.
                boolean isTemplateOk = true;
                for (BaseTemplate template : templateList) {
                    try {
                        template.afterInit();
                        if (!template.validate()) {// 检查模板数据field值是否正确、合理
                            isTemplateOk = false;
                            logger.error("校验模板数据失败，" + template.getClass().getSimpleName() + "[" + template.getId() + "]=" + ", template=" + template);
                        }
                    } catch (Exception e) {
                        throw new TemplateDataException("校验模板数据失败，ID=" + template.getId() + ", template=" + template, e);
                    }
                }
                if (!isTemplateOk) {
                    throw new TemplateDataException("校验模板数据失败,请根据日志检查配表");
                }
            }
            // Also set when no templates were found; any exception above leaves it false.
            isInit = true;
        }
    }

    /**
     * 添加模板
     * @param templateList
     */
    public static void addTemplateList(List<BaseTemplate> templateList) throws TemplateDataException{
        // Update mode: an existing id is overwritten instead of refused. An empty list does
        // nothing. The templates are stored only once init and validation pass, so a failing
        // list leaves the live data as it was.
        if (!templateList.isEmpty()){
            for(BaseTemplate template : templateList){
                try {
                    template.init();// 装填数据到json中
                }catch(Exception e) {
                    logger.error("装填数据到Json异常", e);
                    throw new TemplateDataException("装填数据到Json异常，ID=" + template.getId() + ", template=" + template, e);
                }
            }
            boolean isTemplateOk = true;
            for (BaseTemplate template : templateList) {
                try {
                    template.afterInit();
                    if (!template.validate()) {// 检查模板数据field值是否正确、合理
                        isTemplateOk = false;
                        logger.error("校验模板数据失败，" + template.getClass().getSimpleName() + "[" + template.getId() + "]=" + ", template=" + template);
                    }
                } catch (Exception e) {
                    throw new TemplateDataException("装填数据到Json异常, 校验模板数据失败，template=" + template, e);
                }
            }
            if (!isTemplateOk) {
                throw new TemplateDataException("校验模板数据失败,请根据日志检查配表");
            }
            // Stored in update mode, so addTemplateData never refuses here and its result can be
            // ignored.
            for(BaseTemplate template:templateList){
                if (template != null){
                    addTemplateData(template, true);
                }
            }
        }
    }

    /**
     * 替换模板
     * @param templateList
     */
    public static void replateTemplateList(List<BaseTemplate> templateList) throws TemplateDataException{
        if (!templateList.isEmpty()){
            // Only the first record's class is cleared; records of other classes in the list are
            // added over their existing data.
            Class<? extends BaseTemplate> templateClass = templateList.get(0).getClass();
            Map<Integer, BaseTemplate> templatesById = templateMap.get(templateClass);
            // Snapshots taken before clearing let a failed reload put back the exact old map and
            // list order. The class must already have stored records.
            Map<Integer, BaseTemplate> oldMap = new HashMap<>(templatesById);
            templatesById.clear();
            // 列表也需清空，否则旧数据会残留在模板列表中
            List<BaseTemplate> list = template_list_Map.get(templateClass);
            List<BaseTemplate> oldList = new ArrayList<>();
            if (list != null) {
                oldList.addAll(list);
                list.clear();
            }
            // Entries are re-added in update mode after clearing, so the list order becomes the
            // order of the new list. A list that fails init or validation puts the old data back.
            try {
                addTemplateList(templateList);
            } catch (TemplateDataException e) {
                // addTemplateList stores nothing when it throws, so restoring the snapshots
                // returns the class to its previous state before rethrowing.
                templatesById.putAll(oldMap);
                if (list != null) {
                    list.addAll(oldList);
                }
                throw e;
            }
        }
    }
}

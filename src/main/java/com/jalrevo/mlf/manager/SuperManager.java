/*
 * Static registry of manager objects keyed by the name in their Manager annotation. buildMangers
 * scans base.package for annotated classes and instantiates one manager per class; initMangers
 * must come after it and runs baseInit, init and afterInit across all managers. getManager then
 * looks them up by name.
 */
package com.jalrevo.mlf.manager;

import com.jalrevo.mlf.annotation.Manager;
import com.jalrevo.mlf.domain.IManager;
import com.jalrevo.mlf.exception.ServerConfigException;
import com.jalrevo.mlf.util.ClassScanUtil;
import com.jalrevo.mlf.util.ConfigUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 大管理器
 *
 */
public class SuperManager {


    private static Map<String, IManager> managerMap = new HashMap<>();

    /**
     * Read once when the class loads; later config changes do not affect the scan.
     */
    private static final String basePackage = ConfigUtil.getString("base.package","com.mi.game");

    /**
     * Set only after all three passes succeed, so a failed initMangers call runs every pass again
     * next time.
     */
    private static boolean isInit = false;

    /**
     * 根据manager名，获取管理器
     * @param managerName
     * @return
     */
    public static IManager getManager(String managerName){
        return managerMap.get(managerName);
    }

    /**
     *  根据manager名，获取管理器
     * @param managerName
     * @param managerClass
     * @param <A>
     * @return
     */
    public static <A extends IManager> A getManager(String managerName, Class<A> managerClass){
        // Returns null for an unknown name; the cast is unchecked, so a wrong type fails with
        // ClassCastException where the caller uses the result.
        if (managerClass == null)
            throw new NullPointerException("不存在Manager[" + managerName + "]");
        return (A) managerMap.get(managerName);
    }

    /**
     * 根据manager注解，注册
     */
    public static void buildMangers(){
        try{
            IManager iManager = null;
            Set<Class<?>> classSet = ClassScanUtil.getAnnotationClasses(basePackage, Manager.class);
            for(Class<?> item : classSet){
                Manager manager = item.getAnnotation(Manager.class);
                if(manager == null)
                    throw new ClassNotFoundException();
                if(manager.name() == null)
                    throw new NullPointerException(manager.name() + " name is null");
                if(manager.clazz() == null)
                    throw new NullPointerException(manager.name() + " clazz is null");
                // A clazz of IManager itself means the annotated class is the manager; otherwise
                // clazz is created instead. Either needs a public no-argument constructor.
                if (manager.clazz().equals(IManager.class)){
                    iManager = (IManager) item.newInstance();
                }else {
                    iManager = (IManager) manager.clazz().newInstance();
                }
                // Two classes with the same name leave only the later one in scan order.
                managerMap.put(manager.name(), iManager);
            }
        }catch (Exception e){
            // Any failure ends the scan and reaches the caller; managers registered before it stay
            // in the map.
            e.printStackTrace();
            throw new ServerConfigException("Manager注册失败", e);
        }
    }

    /**
     * manager初始化
     */
    public static void initMangers() {
        try{
            if (!isInit) {
                //基础初始化
                for(Map.Entry<String, IManager> entry : managerMap.entrySet()) {
                	entry.getValue().baseInit();
                }
                //初始化
                for(Map.Entry<String, IManager> entry : managerMap.entrySet()) {
                	entry.getValue().init();
                }
                //初始化后
                for(Map.Entry<String, IManager> entry : managerMap.entrySet()) {
                	entry.getValue().afterInit();
                }
                isInit = true;
            }
        }catch (Exception e){
            e.printStackTrace();
            throw new ServerConfigException("Manager初始化失败", e);
        }
    }

}

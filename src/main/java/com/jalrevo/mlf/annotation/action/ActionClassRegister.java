/*
 * Builds the action dispatch table at startup. It takes every Spring bean annotated with Module
 * and checks that its module number is positive. Each public method with a positive RequestModule
 * id is wrapped in an ActionHandler that calls it through a cglib FastMethod. Handlers go into the
 * shared ActionHandlerPool, looked up by action id. This means registerHandler needs
 * SpringBeanFactory's context to be ready, and a second method claiming an id already in the pool
 * fails startup.
 */
package com.jalrevo.mlf.annotation.action;

import com.jalrevo.mlf.action.handler.ActionHandler;
import com.jalrevo.mlf.action.handler.ActionHandlerPool;
import com.jalrevo.mlf.annotation.Module;
import com.jalrevo.mlf.annotation.RequestModule;
import com.jalrevo.mlf.exception.ServerConfigException;
import com.jalrevo.mlf.spring.SpringBeanFactory;

import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Map;

import net.sf.cglib.reflect.FastClass;
import net.sf.cglib.reflect.FastMethod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 注册Action
 * 
 *
 */
public class ActionClassRegister {
	private static final Logger log = LoggerFactory.getLogger(ActionClassRegister.class);

	/**
	 * 注册Action
	 */
	public static void registerHandler() {
		// Any exception, including a bad module number or a duplicate action id, is logged and
		// rethrown. Registration stops there, and handlers already added stay in the pool.
		try {
			// These counters feed only the summary info log at the end.
			int classNum = 0;
			int methodNum = 0;
			// 获取所有含有Module注解的bean
			Map<?, ?> ins = SpringBeanFactory.getContext().getBeansWithAnnotation(Module.class);
			for (Iterator<?> it = ins.values().iterator(); it.hasNext();) {
				Object obj = it.next();
				Class<?> clazz = obj.getClass();
				Module ann = clazz.getAnnotation(Module.class);
				if (log.isDebugEnabled()) {
					log.debug("ActionClassRegister--->Action:[{}]", clazz.getName());
				}
				// Module is not marked Inherited, so if a bean's runtime class is a subclass of
				// the annotated class, ann is null here and registration fails.
				if (ann == null || ann.value() <= 0) {
					throw new Exception("通讯模块初始化失败，模块编号未指定，" + clazz.getName());
				}
				classNum++;

				// 为该类生成cglib快速调用类
				FastClass cglibBeanClass = FastClass.create(clazz);
				// getMethods returns public methods only, inherited ones included, so a non-public
				// method with RequestModule is never registered.
				Method[] mList = clazz.getMethods();
				// 检查每个函数，加到bean里面
				for (Method m : mList) {
					RequestModule reqMAnn = m.getAnnotation(RequestModule.class);
					// Unlike the module check, a method whose RequestModule id is zero or negative
					// is skipped silently rather than failing.
					if (reqMAnn != null && reqMAnn.value() > 0) {
						int actionId = reqMAnn.value();
						// 根据注解判断这个方法应该链到哪个请求上

						ActionHandler handler = ActionHandlerPool.getHandlerNoCheck(actionId);
						// The pool spans all beans, so two classes both using id 5 clash; which
						// one is reported as the original depends on the map's iteration order.
						if (handler != null) {
							throw new Exception(MessageFormat.format("通讯模块初始化失败，模块<{0}, {1}, {2}>与<{3}, {4}, {5}>重复",
									actionId, clazz.getName(), m.getName(), handler.getActionId(), handler.getAction()
											.toString(), handler.getMethod().getName()));
						}
						// 记录处理方法数量
						methodNum++;

						// The handler calls the bean through this generated FastMethod rather than
						// through Method.invoke.
						FastMethod fastM = cglibBeanClass.getMethod(m);
						handler = new ActionHandler(actionId, obj, fastM);
						// When the annotation leaves it unset, this is "DEFAULT_WORK_THREAD".
						handler.setExcuteThreadType(reqMAnn.excuteThreadType());
						if (log.isDebugEnabled()) {
							log.debug("ActionClassRegister--->OpCode:[{}], method:{}", actionId, m.toString());
						}
						ActionHandlerPool.addHandler(handler);
					}
				}
			}
			if (log.isInfoEnabled()) {
				log.info("Action注册完毕，共有{}个Action类，{}个处理方法!", classNum, methodNum);
			}
		} catch (Exception e) {
			log.error("Action注册时异常!", e);
			e.printStackTrace();
			// Callers see a ServerConfigException whose cause is the original exception.
			throw new ServerConfigException(e);
		}
	}

}

/*
 * Event base; subclasses reload settings from the given file path.
 */
package com.jalrevo.mlf.event;

/**
 * 热更新文件重新加载 事件
 * 
 */
public abstract class HotUpdateFileEvent implements BaseEvent {

    public abstract void reloadProperties(String filePath);
    
}

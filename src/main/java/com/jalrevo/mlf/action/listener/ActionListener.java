package com.jalrevo.mlf.action.listener;

/**
 * 该类是action方法的监听类
 */
public interface ActionListener {

}

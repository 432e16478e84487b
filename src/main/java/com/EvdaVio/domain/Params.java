package com.EvdaVio.domain;

/**
 * A parameter of a GM command: its name and its type as conf/cmd.xml names it.
 */
public class Params {
	public String name;
	public String type;
}

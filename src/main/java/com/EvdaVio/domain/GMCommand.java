package com.EvdaVio.domain;

import java.util.List;

/**
 * A GM command of conf/cmd.xml: the manager method to call and its parameters.
 */
public class GMCommand {
	public String cmd;
	public String cmdDesc;
	public String name;
	public String serverName;
	public List<Params> paramsList;
}

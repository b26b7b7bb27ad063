package com.ixvovex.pro.armi.service;

import java.util.ArrayList;
import java.util.List;

/** Command line, environment and listen port of a container (LaunchContainerSpec.appConfig) (remote API struct). */
public class AppConfig {
	public String[] argv;
	public List<EnvironmentVariable> env;
	public int listenPort;

	public AppConfig() {
		// env starts empty, argv null and listenPort 0.
		env = new ArrayList<>();
	}
}

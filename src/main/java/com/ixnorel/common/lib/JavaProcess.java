package com.ixnorel.common.lib;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Start the main of a class in a new JVM, with the java binary and the class path of this one.
 */
public class JavaProcess {

	private JavaProcess() {
	}

	/**
	 * Run mainClass's main in a new JVM. The command is
	 * {@code <java.home>/bin/java <jvmArgs> -cp <java.class.path> <mainClass> <appArgs>}.<br>
	 * The new process shares this process's console (inherited standard streams), so it never
	 * blocks on a full output pipe, and it goes on running when this JVM exits.
	 * 
	 * @param mainClass	class whose static main is run
	 * @param jvmArgs	options for the JVM (e.g. "-Xms256m"), may be null
	 * @param appArgs	arguments given to main, may be null
	 * @return the started process
	 * @throws IOException	if the process can't be started
	 */
	public static Process exec(Class<?> mainClass, List<String> jvmArgs, List<String> appArgs)
			throws IOException {
		final String javaBin = System.getProperty("java.home") + File.separator + "bin"
				+ File.separator + "java";
		final List<String> command = new ArrayList<String>();
		command.add(javaBin);
		if (jvmArgs != null) {
			command.addAll(jvmArgs);
		}
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add(mainClass.getName());
		if (appArgs != null) {
			command.addAll(appArgs);
		}
		return new ProcessBuilder(command).inheritIO().start();
	}
}

package it.arubapec.ca.utils.logging;

/*
 * Replacement, not the original: the maker's logging library is not served by any registry.
 * Written from its callers only: a file logger handing on to java.util.logging.
 */

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class ArubaSignLogger {

	private static ArubaSignLogger instance;

	private final Logger logger;

	private ArubaSignLogger(Logger logger) {
		this.logger = logger;
	}

	/**
	 * The logger set up by initLogger, or null before it has run.
	 */
	public static ArubaSignLogger get() {
		return instance;
	}

	/**
	 * Logs under the given name to the given file, creating its folder; append keeps what the
	 * file already holds.
	 */
	public static synchronized ArubaSignLogger initLogger(String file, String name, boolean append) throws IOException {
		File parent = new File(file).getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		FileHandler handler = new FileHandler(file, append);
		handler.setFormatter(new SimpleFormatter());
		Logger logger = Logger.getLogger(name);
		logger.addHandler(handler);
		instance = new ArubaSignLogger(logger);
		return instance;
	}

	public void info(String msg) {
		logger.info(msg);
	}

	public void info(String msg, Throwable t) {
		logger.log(Level.INFO, msg, t);
	}

	public void error(String msg) {
		logger.severe(msg);
	}

	public void error(String msg, Throwable t) {
		logger.log(Level.SEVERE, msg, t);
	}
}

package ci.gouv.dgbf.extension.core;

import java.util.logging.Level;

import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Logs the start and the end of a process, with its duration, at the given level.
 */
@Accessors(fluent = true)
public class Logger {

	java.util.logging.Logger logger;
	@Setter String name;
	/**
	 * FINE by default, which the default INFO threshold of java.util.logging does not show.
	 */
	@Setter Level level = Level.FINE;
	boolean enabledAtStart = true;
	long startTime;

	public Logger(Class<?> klass) {
		logger = java.util.logging.Logger.getLogger(klass.getName());
	}

	public void setEnabledAtStart(boolean enabledAtStart) {
		this.enabledAtStart = enabledAtStart;
	}

	/**
	 * The arguments go in pairs: name then value.
	 */
	public void logStarted(Object...namesAndValues) {
		// Timing starts even when the start message is off, so logTerminated still reports a
		// duration.
		startTime = System.currentTimeMillis();
		if(!enabledAtStart)
			return;
		StringBuilder builder = new StringBuilder(name + " démarré.");
		// Pairs are read two at a time; an odd trailing name without a value is dropped.
		for(int index = 0;index + 1 < namesAndValues.length;index += 2)
			builder.append(index == 0 ? " " : ", ").append(namesAndValues[index]).append("=").append(namesAndValues[index + 1]);
		logger.log(level, builder.toString());
	}

	public void logTerminated() {
		logger.log(level, "{0} terminé. durée={1} ms", new Object[] {name,System.currentTimeMillis() - startTime});
	}
}

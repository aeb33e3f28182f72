package ci.gouv.dgbf.extension.core;

import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Date;

import jakarta.enterprise.context.ApplicationScoped;

@ApplicationScoped
public class TimeHelper {

	static final String DATE_PATTERN = "dd/MM/yyyy";

	/**
	 * The date in the dd/MM/yyyy format; null when the value is not a date.
	 */
	public String format(Object value) {
		if(value instanceof Date date)
			return new SimpleDateFormat(DATE_PATTERN).format(date);
		// Only temporals carrying a year are taken as dates; a LocalTime gives null.
		if(value instanceof TemporalAccessor temporal && temporal.isSupported(ChronoField.YEAR))
			return DateTimeFormatter.ofPattern(DATE_PATTERN).format(temporal);
		return null;
	}
}

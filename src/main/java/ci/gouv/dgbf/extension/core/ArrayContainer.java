package ci.gouv.dgbf.extension.core;

/**
 * Cursor over one result row, read in the order of the SELECT.
 */
public class ArrayContainer {

	Object[] array;
	ArrayHelper arrayHelper;
	NumberHelper numberHelper;
	TimeHelper timeHelper;
	/**
	 * Position of the next column, starting at 0; each getNext moves it by one, so calls must
	 * follow the SELECT order.
	 */
	int index;

	public ArrayContainer(Object[] array,ArrayHelper arrayHelper,NumberHelper numberHelper,TimeHelper timeHelper) {
		this.array = array;
		this.arrayHelper = arrayHelper;
		this.numberHelper = numberHelper;
		this.timeHelper = timeHelper;
	}

	public String getNextAsString() {
		return (String) getNext(String.class, null);
	}

	public Boolean getNextAsBoolean() {
		return (Boolean) getNext(Boolean.class, null);
	}

	/**
	 * The next column as the field's type: a number converted into another number type, or written
	 * as a string (Oui/Non, grouped thousands, dd/MM/yyyy date) unless ignoreFormatting is TRUE.
	 */
	public Object getNext(Class<?> fieldType,Boolean ignoreFormatting) {
		// Reading past the last column throws ArrayIndexOutOfBoundsException.
		Object value = array[index++];
		// Null and values already of the field type are returned unchanged, so null never reaches
		// format.
		if(value == null || fieldType.isInstance(value))
			return value;
		if(String.class.equals(fieldType))
			return format(value, ignoreFormatting);
		if(value instanceof Number number)
			return numberHelper.convert(number, fieldType);
		// A non-number value of another type comes back as it is.
		return value;
	}

	String format(Object value,Boolean ignoreFormatting) {
		if(Boolean.TRUE.equals(ignoreFormatting))
			return String.valueOf(value);
		if(value instanceof Boolean bool)
			return bool ? "Oui" : "Non";
		if(value instanceof Number number)
			return numberHelper.format(number);
		return Core.getOrDefaultIfNull(timeHelper.format(value), String.valueOf(value));
	}
}

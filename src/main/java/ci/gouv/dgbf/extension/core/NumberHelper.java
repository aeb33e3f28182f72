/*
 * Converts numbers between Java number types and renders them for display, with spaces between
 * groups of thousands and a comma before decimals.
 */
package ci.gouv.dgbf.extension.core;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import jakarta.enterprise.context.ApplicationScoped;

import org.apache.commons.lang3.ClassUtils;

@ApplicationScoped
public class NumberHelper {

	/**
	 * The number in the given number type, primitive or not; as it is for another type.
	 */
	public Object convert(Number number,Class<?> type) {
		// Mapping primitives to wrappers lets int.class and Integer.class share one branch; a
		// non-primitive type comes back unchanged.
		Class<?> wrapper = ClassUtils.primitiveToWrapper(type);
		if(Long.class.equals(wrapper))
			return number.longValue();
		// Narrowing conversions truncate or wrap: 3.9 becomes 3 as an int, and a long beyond the
		// int range wraps around.
		if(Integer.class.equals(wrapper))
			return number.intValue();
		if(Double.class.equals(wrapper))
			return number.doubleValue();
		if(Float.class.equals(wrapper))
			return number.floatValue();
		if(Short.class.equals(wrapper))
			return number.shortValue();
		if(Byte.class.equals(wrapper))
			return number.byteValue();
		if(BigDecimal.class.equals(wrapper))
			return new BigDecimal(number.toString());
		if(BigInteger.class.equals(wrapper))
			return new BigDecimal(number.toString()).toBigInteger();
		return number;
	}

	/**
	 * Thousands separated by spaces: 1234567 gives 1 234 567.
	 */
	public String format(Number number) {
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setGroupingSeparator(' ');
		symbols.setDecimalSeparator(',');
		// The pattern keeps at most two decimals and drops trailing zeros, so 1234.5 gives 1 234,5
		// and 10 gives 10.
		return new DecimalFormat("#,##0.##", symbols).format(number);
	}
}

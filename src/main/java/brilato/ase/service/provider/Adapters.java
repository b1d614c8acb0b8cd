package brilato.ase.service.provider;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Turns the values scripts give into Java values of an output type: the "adapters" every script sees.
 * </p>
 */
public class Adapters {

	/**
	 * These are the primitive names Class.forName can't load. Any other element name must be fully
	 * qualified, such as java.lang.Double.
	 */
	private static final Map<String, Class<?>> PRIMITIVES = Map.of("int", int.class, "long", long.class, "double",
			double.class, "float", float.class, "short", short.class, "byte", byte.class, "boolean", boolean.class,
			"char", char.class);

	/**
	 * Turns a number into a Double.
	 * 
	 * @param value
	 *            a number
	 * @return the Double
	 */
	public Double toDouble(Object value) {
		// Null stays null, and a non-number fails with ClassCastException.
		return value != null ? ((Number) value).doubleValue() : null;
	}

	/**
	 * Turns a number into an Integer.
	 * 
	 * @param value
	 *            a number
	 * @return the Integer
	 */
	public Integer toInteger(Object value) {
		// intValue truncates toward zero, so 2.9 gives 2. Longs outside the int range wrap.
		return value != null ? ((Number) value).intValue() : null;
	}

	/**
	 * Turns a script array, nested arrays included, into a Java array of a type.
	 * 
	 * @param value
	 *            a script array, a list or a Java array
	 * @param type
	 *            the array type name, such as java.lang.Double[][] or int[]
	 * @return the Java array
	 * @throws ClassNotFoundException
	 *             if the element type is unknown
	 */
	public Object toMultidimensionalArray(Object value, String type) throws ClassNotFoundException {
		// type must contain "[]", or substring throws. For "java.lang.Double[][]" the element is
		// "java.lang.Double", the loop wraps it once per "[]" into Double[][], and toArray gets
		// Double[] as component type.
		String element = type.substring(0, type.indexOf("[]")).trim();
		Class<?> arrayType = PRIMITIVES.containsKey(element) ? PRIMITIVES.get(element) : Class.forName(element);
		for (int dimension = type.indexOf("[]"); dimension >= 0; dimension = type.indexOf("[]", dimension + 2))
			arrayType = arrayType.arrayType();
		return toArray(value, arrayType.getComponentType());
	}

	// Builds an array of a component type from the items of a value.
	private Object toArray(Object value, Class<?> componentType) {
		List<Object> items = items(value);
		Object array = Array.newInstance(componentType, items.size());
		// Array components recurse down to the element type. Elements are converted first because
		// Array.set only widens when unboxing into a primitive array, so a Double can't go into an
		// int[].
		for (int i = 0; i < items.size(); i++)
			Array.set(array, i, componentType.isArray() ? toArray(items.get(i), componentType.getComponentType())
					: toElement(items.get(i), componentType));
		return array;
	}

	// Items of a script array (a map of index -> item), a collection or a Java array.
	private List<Object> items(Object value) {
		// A map gives its values in its own iteration order. Any other non-collection value must
		// be a Java array, or Array.getLength throws IllegalArgumentException.
		if (value instanceof Map)
			return new ArrayList<>(((Map<?, ?>) value).values());
		if (value instanceof Collection)
			return new ArrayList<>((Collection<?>) value);
		List<Object> items = new ArrayList<>();
		for (int i = 0; i < Array.getLength(value); i++)
			items.add(Array.get(value, i));
		return items;
	}

	// Turns a number into the number kind of the element type; other items stay as they are.
	private Object toElement(Object item, Class<?> type) {
		if (!(item instanceof Number))
			return item;
		Number number = (Number) item;
		if (type == Double.class || type == double.class)
			return toDouble(number);
		if (type == Integer.class || type == int.class)
			return toInteger(number);
		if (type == Long.class || type == long.class)
			return number.longValue();
		if (type == Float.class || type == float.class)
			return number.floatValue();
		if (type == Short.class || type == short.class)
			return number.shortValue();
		if (type == Byte.class || type == byte.class)
			return number.byteValue();
		return item;
	}

}

package brilato.parametervalueconverterhelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Converts an object to the text of a command parameter and back. The text marks each value with the name of its
 * field, as {@code <mark>value</mark>}, and groups the marked values of an object under the object's own mark. Values
 * escape the characters that delimit the marks, so any character survives.
 * </p>
 */
public abstract class ParameterValueConverterHelper {

	/**
	 * Converts the text of a parameter to its object.
	 * 
	 * @param parameterValue
	 *            text of the parameter
	 * @return the object
	 * @throws ParameterValueConverterHelperException
	 *             if the text can't be converted
	 */
	public abstract Object convertToObject(String parameterValue) throws ParameterValueConverterHelperException;

	/**
	 * Converts an object to the text of a parameter.
	 * 
	 * @param parameterValue
	 *            the object
	 * @return text of the parameter
	 * @throws ParameterValueConverterHelperException
	 *             if the object can't be converted
	 */
	public abstract String convertToString(Object parameterValue) throws ParameterValueConverterHelperException;

	/**
	 * Reads the marked values of the fields named that stand inside the outer mark of a text.
	 * 
	 * @param text
	 *            text of an object
	 * @param fields
	 *            names of the fields
	 * @return field name -> marked value, still escaped; a field that is absent has no entry
	 */
	protected Map<String, String> extractFieldsValue(String text, String[] fields) {
		// Only the first element of the text is read, and anything after it is ignored. A text
		// with no mark gives an empty map.
		Map<String, String> values = new HashMap<>();
		List<String[]> root = elements(text);
		if (!root.isEmpty()) {
			Map<String, String> children = children(root.get(0)[1]);
			Arrays.stream(fields).filter(children::containsKey).forEach(field -> values.put(field, children.get(field)));
		}
		return values;
	}

	/**
	 * Gets a field's value, trimmed.
	 * 
	 * @param fields
	 *            values read by extractFieldsValue
	 * @param field
	 *            field name
	 * @return the value, or null if absent
	 */
	protected String getString(Map<String, String> fields, String field) {
		String value = getStringWithoutFormat(fields, field);
		return value != null ? value.trim() : null;
	}

	/**
	 * Gets a field's value exactly as it was marked.
	 * 
	 * @param fields
	 *            values read by extractFieldsValue
	 * @param field
	 *            field name
	 * @return the value, or null if absent
	 */
	protected String getStringWithoutFormat(Map<String, String> fields, String field) {
		String value = fields.get(field);
		return value != null ? unescape(value) : null;
	}

	/**
	 * Gets the items of a list field.
	 * 
	 * @param fields
	 *            values read by extractFieldsValue
	 * @param field
	 *            field name
	 * @param mark
	 *            mark of each item
	 * @return the items in order, none if absent
	 */
	protected List<String> getList(Map<String, String> fields, String field, String mark) {
		List<String> list = new ArrayList<>();
		String value = fields.get(field);
		// Items under another mark are skipped, and each item is unescaped and trimmed.
		if (value != null)
			elements(value).stream().filter(item -> item[0].equals(mark)).forEach(item -> list.add(unescape(item[1]).trim()));
		return list;
	}

	/**
	 * Gets the entries of a map field.
	 * 
	 * @param fields
	 *            values read by extractFieldsValue
	 * @param field
	 *            field name
	 * @param mark
	 *            mark of each entry
	 * @param keyMark
	 *            mark of an entry's key
	 * @param valueMark
	 *            mark of an entry's value
	 * @return the entries in order, none if absent
	 */
	protected Map<String, String> getMap(Map<String, String> fields, String field, String mark, String keyMark,
			String valueMark) {
		Map<String, String> map = new LinkedHashMap<>();
		String value = fields.get(field);
		// Keys and values are trimmed, and an entry lacking its key or value mark puts null for
		// it. A repeated key keeps its first position with the last value.
		if (value != null)
			elements(value).stream().filter(entry -> entry[0].equals(mark)).map(entry -> children(entry[1]))
					.forEach(entry -> map.put(getString(entry, keyMark), getString(entry, valueMark)));
		return map;
	}

	/**
	 * Marks a value, trimmed.
	 * 
	 * @param value
	 *            the value
	 * @param mark
	 *            the mark
	 * @return the marked value, empty if the value is null
	 */
	protected String marker(String value, String mark) {
		// This trim is why getString reads back the same value. Values whose whitespace matters go
		// through markerWithoutFormat and getStringWithoutFormat.
		return value != null ? markerWithoutFormat(value.trim(), mark) : "";
	}

	/**
	 * Groups marked values under a mark, one a line.
	 * 
	 * @param values
	 *            the marked values
	 * @param mark
	 *            the mark
	 * @return the group
	 */
	protected String marker(String[] values, String mark) {
		StringBuilder text = new StringBuilder("<").append(mark).append(">\n");
		// Empty strings are dropped, so a null field leaves no mark and reads back as absent,
		// hence null. An empty value still has its tags and is kept.
		Arrays.stream(values).filter(value -> !value.isEmpty()).forEach(value -> text.append(value).append("\n"));
		return text.append("</").append(mark).append(">").toString();
	}

	/**
	 * Marks a value keeping all its whitespace.
	 * 
	 * @param value
	 *            the value
	 * @param mark
	 *            the mark
	 * @return the marked value, empty if the value is null
	 */
	protected String markerWithoutFormat(String value, String mark) {
		return value != null ? "<" + mark + ">" + escape(value) + "</" + mark + ">" : "";
	}

	/**
	 * Marks a list.
	 * 
	 * @param list
	 *            the items
	 * @param field
	 *            mark of the list
	 * @param mark
	 *            mark of each item
	 * @return the marked list, empty if the list is null
	 */
	protected String markList(List<String> list, String field, String mark) {
		return list != null ? marker(list.stream().map(item -> marker(item, mark)).toArray(String[]::new), field) : "";
	}

	/**
	 * Marks a map, in its order.
	 * 
	 * @param map
	 *            the entries
	 * @param field
	 *            mark of the map
	 * @param mark
	 *            mark of each entry
	 * @param keyMark
	 *            mark of an entry's key
	 * @param valueMark
	 *            mark of an entry's value
	 * @return the marked map, empty if the map is null
	 */
	protected String markMap(Map<String, String> map, String field, String mark, String keyMark, String valueMark) {
		return map != null ? marker(map.entrySet().stream()
				.map(entry -> marker(new String[] { marker(entry.getKey(), keyMark), marker(entry.getValue(), valueMark) }, mark))
				.toArray(String[]::new), field) : "";
	}

	// Marked values directly inside a content: mark -> value, the first of each mark.
	private static Map<String, String> children(String content) {
		Map<String, String> children = new HashMap<>();
		elements(content).forEach(element -> children.putIfAbsent(element[0], element[1]));
		return children;
	}

	// Marked values that stand one after another in a text, as {mark, value}.
	private static List<String[]> elements(String text) {
		List<String[]> elements = new ArrayList<>();
		int start = text.indexOf('<');
		// The closing mark is found by counting '<' alone, not by mark name: a '<' followed by '/'
		// closes a level, any other opens one, which relies on values escaping every '<'. In
		// "<s><n>a</n></s>" the '<' at 3 gives depth 2, at 7 depth 1 and at 11 depth 0, giving
		// {"s", "<n>a</n>"}.
		while (start >= 0) {
			int end = text.indexOf('>', start);
			int close = end;
			// Throws when the '>' is missing, when no '<' is left before the depth reaches zero,
			// or when a '<' ends the text, where charAt(close + 1) would run past the end.
			for (int depth = 1; depth > 0; depth += text.charAt(close + 1) == '/' ? -1 : 1)
				if (close < 0 || (close = text.indexOf('<', close + 1)) < 0 || close + 1 == text.length())
					throw unclosed(text, start);
			elements.add(new String[] { text.substring(start + 1, end), text.substring(end + 1, close) });
			// Skips the closing mark up to its '>', so the next element is searched after it.
			if ((close = text.indexOf('>', close)) < 0)
				throw unclosed(text, start);
			start = text.indexOf('<', close);
		}
		return elements;
	}

	// Error of the mark that starts at an index of a text and is never closed.
	private static ParameterValueConverterHelperException unclosed(String text, int start) {
		// The message names the mark as it opens: "<code>x" gives "<code>".
		return new ParameterValueConverterHelperException(
				"The mark " + text.substring(start).split("[>\\s]")[0] + "> is never closed");
	}

	// Escapes the characters that delimit the marks.
	private static String escape(String value) {
		// '&' goes first, so the '&' of the entities made next isn't escaped again.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// Restores the escaped characters.
	private static String unescape(String value) {
		// "&amp;" goes last, so that "&amp;lt;" becomes "&lt;" and not '<'. This order must stay
		// the reverse of escape.
		return value.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}

}

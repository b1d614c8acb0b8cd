package brilato.ase.service.events;

/**
 * <p>
 * This interface class represents the ASE eclipse service events topics space.
 * </p>
 * 
 *
 */
public interface IASEServiceEvents {

	/**
	 * ASE topic
	 */
	public static final String TOPIC_BASE = "ASE";

	/**
	 * ASE base updates topic
	 */
	public static final String ASE_GROUP_UPDATES = TOPIC_BASE + "/GROUP_UPDATES";

	/**
	 * ASE base all topic
	 */
	public static final String ASE_ALL = TOPIC_BASE + "/*";

	/**
	 * ASE engine topic
	 */
	public static final String TOPIC_ENGINE = "ENGINE";

	/**
	 * ASE engine new topic
	 */
	public static final String ASE_ENGINE_NEW = TOPIC_BASE + "/" + TOPIC_ENGINE + "/NEW";

	/**
	 * ASE preloadedclass topic
	 */
	public static final String TOPIC_PRELOADED_CLASS = "PRELOADED_CLASS";

	/**
	 * ASE preloadedclass all
	 */
	public static final String ASE_PRELOADED_CLASS_ALL = TOPIC_BASE + "/" + TOPIC_PRELOADED_CLASS
			+ "/*";

	/**
	 * ASE preloadedclass updated
	 */
	public static final String ASE_PRELOADED_CLASS_UPDATED = TOPIC_BASE + "/" + TOPIC_PRELOADED_CLASS
			+ "/UPDATED";

	/**
	 * ASE binding topic
	 */
	public static final String TOPIC_BINDING = "BINDING";

	/**
	 * ASE binding all
	 */
	public static final String ASE_BINDING_ALL = TOPIC_BASE + "/" + TOPIC_BINDING + "/*";

	/**
	 * ASE binding new
	 */
	public static final String ASE_BINDING_NEW = TOPIC_BASE + "/" + TOPIC_BINDING + "/NEW";

	/**
	 * ASE binding updated
	 */
	public static final String ASE_BINDING_UPDATED = TOPIC_BASE + "/" + TOPIC_BINDING + "/UPDATED";

	/**
	 * ASE repository topic
	 */
	public static final String TOPIC_REPOSITORY = "REPOSITORY";

	/**
	 * ASE repository selection updated
	 */
	public static final String ASE_REPOSITORY_SELECTION_UPDATED = TOPIC_BASE + "/" + TOPIC_REPOSITORY
			+ "/SELECTION";

	/**
	 * ASE repository updated
	 */
	public static final String ASE_REPOSITORY_CODE_UPDATED = TOPIC_BASE + "/" + TOPIC_REPOSITORY
			+ "/CODE";

	/**
	 * ASE snippet topic
	 */
	public static final String TOPIC_SNIPPET = "SNIPPET";

	/**
	 * ASE snippet selection updated
	 */
	public static final String ASE_SNIPPET_SELECTION_UPDATED = TOPIC_BASE + "/" + TOPIC_SNIPPET
			+ "/SELECTION";

	/**
	 * ASE snippet updated
	 */
	public static final String ASE_SNIPPET_CODE_UPDATED = TOPIC_BASE + "/" + TOPIC_SNIPPET + "/CODE";

	/**
	 * ASE module topic
	 */
	public static final String TOPIC_MODULE = "MODULE";

	/**
	 * ASE module selection updated
	 */
	public static final String ASE_MODULE_SELECTION_UPDATED = TOPIC_BASE + "/" + TOPIC_MODULE
			+ "/SELECTION";

	/**
	 * ASE module updated
	 */
	public static final String ASE_MODULE_CODE_UPDATED = TOPIC_BASE + "/" + TOPIC_MODULE + "/CODE";

	/**
	 * ASE function topic
	 */
	public static final String TOPIC_FUNCTION = "FUNCTION";

	/**
	 * ASE function selection updated
	 */
	public static final String ASE_FUNCTION_SELECTION_UPDATED = TOPIC_BASE + "/" + TOPIC_FUNCTION
			+ "/SELECTION";

	/**
	 * ASE function updated
	 */
	public static final String ASE_FUNCTION_CODE_UPDATED = TOPIC_BASE + "/" + TOPIC_FUNCTION
			+ "/CODE";

	/**
	 * ASE variable topic
	 */
	public static final String TOPIC_VARIABLE = "VARIABLE";

	/**
	 * ASE variable all
	 */
	public static final String ASE_VARIABLE_ALL = TOPIC_BASE + "/" + TOPIC_VARIABLE + "/*";

	/**
	 * ASE variable new
	 */
	public static final String ASE_VARIABLE_NEW = TOPIC_BASE + "/" + TOPIC_VARIABLE + "/NEW";

	/**
	 * ASE variable updated
	 */
	public static final String ASE_VARIABLE_UPDATED = TOPIC_BASE + "/" + TOPIC_VARIABLE + "/UPDATED";

	/**
	 * ASE variable removed
	 */
	public static final String ASE_VARIABLE_REMOVED = TOPIC_BASE + "/" + TOPIC_VARIABLE + "/REMOVED";

	/**
	 * ASE library topic
	 */
	public static final String TOPIC_LIBRARY = "LIBRARY";

	/**
	 * ASE library all
	 */
	public static final String ASE_LIBRARY_ALL = TOPIC_BASE + "/" + TOPIC_LIBRARY + "/*";

	/**
	 * ASE library New
	 */
	public static final String ASE_LIBRARY_NEW = TOPIC_BASE + "/" + TOPIC_LIBRARY + "/NEW";

	/**
	 * ASE library Updated
	 */
	public static final String ASE_LIBRARY_UPDATED = TOPIC_BASE + "/" + TOPIC_LIBRARY + "/UPDATED";

	/**
	 * ASE eval topic
	 */
	public static final String TOPIC_EVAL = "EVAL";

	/**
	 * ASE eval new
	 */
	public static final String ASE_EVAL_NEW = TOPIC_BASE + "/" + TOPIC_EVAL + "/NEW";

	/**
	 * ASE module binding topic
	 */
	public static final String TOPIC_MODULE_BINDING = "MODULE_BINDING";

	/**
	 * ASE module binding all
	 */
	public static final String ASE_MODULE_BINDING_ALL = TOPIC_BASE + "/" + TOPIC_MODULE_BINDING + "/*";

	/**
	 * ASE module binding selection updated
	 */
	public static final String ASE_MODULE_BINDING_SELECTION_UPDATED = TOPIC_BASE + "/"
			+ TOPIC_MODULE_BINDING + "/SELECTION";

	/**
	 * ASE module binding updated
	 */
	public static final String ASE_MODULE_BINDING_UPDATED = TOPIC_BASE + "/" + TOPIC_MODULE_BINDING
			+ "/UPDATED";

	/**
	 * ASE field name
	 */
	public static final String FIELD_NAME = "name";

	/**
	 * ASE field grouped
	 */
	public static final String FIELD_GROUPED = "grouped";

}

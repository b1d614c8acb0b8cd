/*
 * Holds user-visible message texts as public String fields; the job gets an instance through
 * @Translation injection, which fills each field by its name. Fields named with x or y take
 * arguments when logged.
 */
package brilato.ase.l10n;

public class Messages {

	public String variable_x_added;
	
	public String binding_x_added;
	
	public String binding_x_updated;

	public String repository_x_selected;

	public String snippet_x_selected;

	public String module_x_selected;

	public String function_x_selected;

	public String module_binding_x_selected;

	public String module_binding_x_execution_start;

	/**
	 * Takes two arguments when logged: the module binding name and the elapsed milliseconds.
	 */
	public String module_binding_x_execution_finish_in_y_millis;

	public String executing_module_binding_scripts;

	public String wrong_file;

	public String command_executed;

	public String command_can_executed_result;

	public String module;

	public String function;

	public String description;

	public String x_preloaded_classes;

	public String library_x_compilation_fail;

	public String variable_x_removed;

	public String variable_x_updated;

	public String preload_of_class_x_fail;

}

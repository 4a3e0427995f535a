/*
 * Callback that receives a Task once it has finished.
 */
package tk.dalretix.vocabulary.task_manager;

public interface OnTaskCompleteListener {
    void onTaskComplete(Task task);
}

/*
 * Callback pair through which a background task reports progress text and completion.
 */
package tk.dalretix.vocabulary.task_manager;

public interface IProgressTracker
{
    public void onComplete();
    public void onProgress(String progress);
}

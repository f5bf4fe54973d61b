/*
 * Callbacks that receive progress percentages and numeric error codes during score submission.
 */
package pribelia;

public interface ScoreListener {
  
  void onProgress(int percent);
  
  /**
   * Error codes are small integers; 1 means a required field is empty.
   */
  void onError(int error);
}

package com.pelvera.maps;

import com.pelvera.android.utils.Utils;

/**
 * A Runnable whose result another thread waits for. Subclasses must set result before they set
 * bFinished to true.
 */
public abstract class RunnableWithResult<T>
    implements Runnable
{
  protected T result;
  protected volatile boolean bFinished = false;

  /**
   * Where the result is obtained
   *
   * @return T extends Object result set in run()
   */
  public T getResult()
  {
    // Can't wait on ui thread
    if (Utils.isUiThread())
    {
      throw new IllegalStateException("getResult() cannot be called on main thread");
    }

    // Polls every 250 ms with no timeout, so it waits forever if run() never finishes. bFinished
    // is volatile, so the change and the result set before it are visible to this thread.
    while (!bFinished)
    {
      try
      {
        Thread.sleep(250);
      }
      catch (InterruptedException e)
      {
        throw new RuntimeException(e);
      }
    }

    return result;
  }
}

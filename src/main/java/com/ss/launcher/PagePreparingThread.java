/*
 * Background thread that prepares pages off the UI thread, first the current page and then each
 * page in list order, skipping any already prepared. For every page it prepares, it posts a
 * starter to the handler with a 20 ms delay, and it clears the activity's page-restored flag when
 * done.
 */
package com.ss.launcher;

import android.os.Handler;

class PagePreparingThread extends Thread
{
  private final Handler handler;
  
  PagePreparingThread(Handler handler)
  {
    super();
    this.handler = handler;
  }

  public void run()
  {
    try
    {
      SsPage currentPage = SsLauncherActivity.pages.get(SsLauncherActivity.current).page;
      if (!currentPage.isPrepared())
      {
        currentPage.onPrepare();
        this.handler.postDelayed(new CurrentPageStarter(this, currentPage), 20L);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    int count = SsLauncherActivity.pages.size();
    for (int i = 0; i < count; i++)
    {
      try
      {
        try
        {
          // Short pause between pages; an interrupt only cuts the pause short.
          sleep(20L);
        }
        catch (InterruptedException e)
        {
        }
        SsPage page = SsLauncherActivity.pages.get(i).page;
        if (!page.isPrepared())
        {
          page.onPrepare();
          this.handler.postDelayed(new PreparedPageStarter(this, page), 20L);
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    // Reached even if pages failed, since each failure is caught and logged per page.
    SsLauncherActivity.pageRestored = false;
  }
}

/*
 * Starts a page prepared in the background and, only if it is the page currently shown, runs its
 * flip-in callback.
 */
package com.ss.launcher;

class PreparedPageStarter
  implements Runnable
{
  private final SsPage page;
  
  PreparedPageStarter(PagePreparingThread thread, SsPage page)
  {
    this.page = page;
  }

  public void run()
  {
    this.page.onStart();
    try
    {
      if (this.page == SsLauncherActivity.pages.get(SsLauncherActivity.current).page)
      {
        this.page.afterFlipIn();
      }
    }
    catch (Exception e)
    {
    }
  }
}

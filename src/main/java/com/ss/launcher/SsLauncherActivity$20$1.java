package com.ss.launcher;

/**
 * Runs on the handler after the current page is prepared, starting it and showing it.
 */
class SsLauncherActivity$20$1
  implements Runnable
{
  private final SsPage currentPage;
  
  SsLauncherActivity$20$1(SsLauncherActivity$20 thread, SsPage page)
  {
    this.currentPage = page;
  }

  public void run()
  {
    this.currentPage.onStart();
    this.currentPage.afterFlipIn();
  }
}

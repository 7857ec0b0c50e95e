/*
 * Runnable posted to a handler that starts the prepared current page, then runs its flip-in
 * callback.
 */
package com.ss.launcher;

class CurrentPageStarter
  implements Runnable
{
  private final SsPage currentPage;
  
  CurrentPageStarter(PagePreparingThread thread, SsPage page)
  {
    this.currentPage = page;
  }

  public void run()
  {
    this.currentPage.onStart();
    this.currentPage.afterFlipIn();
  }
}

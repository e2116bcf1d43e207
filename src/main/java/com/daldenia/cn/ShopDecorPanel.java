/*
 * Wraps DecorShopTabs as a shop panel. The tabs are built and started on create, their pending
 * toast is shown whenever the panel appears or the activity resumes, and destroy and activity
 * results are passed through. Results are reported unhandled before creation.
 */
package com.daldenia.cn;

import android.content.Intent;

final class ShopDecorPanel extends ShopPanel {
  private DecorShopTabs tabs;

  ShopDecorPanel(ShopActivity activity) { super(activity); }

  @Override
  protected void onCreate() {
    tabs = new DecorShopTabs(activity, null, true, new DecorShopTabs.Fish() {
      @Override public void show(Object fish) {}
      @Override public void refresh() { activity.refreshFish(); }
    });
    setContentView(tabs.root());
    tabs.start();
  }

  @Override
  void onShown() {
    if (tabs != null) tabs.showPendingToast();
  }

  @Override
  void onResume() {
    if (tabs != null) tabs.showPendingToast();
  }

  @Override
  void onDestroy() {
    if (tabs != null) tabs.onDestroy();
  }

  boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    return tabs != null && tabs.handleActivityResult(requestCode, resultCode, data);
  }
}

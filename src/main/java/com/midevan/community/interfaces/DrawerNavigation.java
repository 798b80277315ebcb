/*
 * Contract for a drawer host that swaps in a fragment and closes the drawer.
 */
package com.midevan.community.interfaces;

import android.support.v4.app.Fragment;

public interface DrawerNavigation {
  void transitionToFragment(Fragment aFragment);
  void closeDrawer();
}

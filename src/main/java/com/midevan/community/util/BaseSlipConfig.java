/*
 * Gives default answers for SlipConfigInterface so a concrete config overrides only what it
 * changes: no extra groups params, no group caching, no font name, no milestone editing, the mine
 * edit setting enabled, and profile, login and logout notifications ignored.
 */
package com.midevan.community.util;

import android.app.Activity;
import android.content.Context;

import com.midevan.community.model.Post;
import com.midevan.community.model.User;
import com.midevan.community.model.UserProfile;

public abstract class BaseSlipConfig implements SlipConfigInterface {
  
  @Override
  public String getCategorizedGroupsExtraParams() {
    return null;
  }
  
  @Override
  public boolean shouldCacheCategorizedGroups() {
    return false;
  }
  
  @Override
  public String getDefaultTTFFontName() {
    return null;
  }
  
  @Override
  public boolean showEditMilestoneActivity(Activity activity, Post post) {
    return false;
  }
  
  /**
   * The only default here that returns true; every other one is null, false or does nothing.
   */
  @Override
  public boolean isMineEditSettingEnabled() {
    return true;
  }
  
  @Override
  public void notifyProfileChanged(Context context, UserProfile newUserProfile) {
    // Nothing to do
  }

  @Override
  public void notifyLoggedIn(Context context, User user) {
    // Nothing to do
  }
  
  @Override
  public void notifyLoggedOut(Context context) {
    // Nothing to do
  }
}

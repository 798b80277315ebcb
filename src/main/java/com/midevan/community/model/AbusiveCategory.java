package com.midevan.community.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Fixed set of report reasons. findIdByName rebuilds this list on every call, matches names
 * exactly and case-sensitively, and returns null for an unknown or null name.
 */
public class AbusiveCategory {
  /** ID of the abusive category **/
  String abusiveCategoryId;
  /** String name of the abusive category **/
  String name;
  
  /**
   * Static way of returning the list of categories.
   */
  public static List<AbusiveCategory> getAbusiveCategories()
  {
    // Setup what we will return
    List<AbusiveCategory> result = new ArrayList<AbusiveCategory>(12);
    // Add all the rows
    result.add(new AbusiveCategory("1", "Offensive Content"));
    result.add(new AbusiveCategory("2", "Spamming or Advertising"));
    result.add(new AbusiveCategory("3", "Vulgarity or Excessive Profanity"));
    result.add(new AbusiveCategory("4", "Personal Attack"));
    result.add(new AbusiveCategory("5", "Sexual Content"));
    result.add(new AbusiveCategory("6", "Self-harm / Violence"));
    result.add(new AbusiveCategory("7", "Invasion of Privacy"));
    result.add(new AbusiveCategory("8", "Impersonation"));
    result.add(new AbusiveCategory("9", "User Under the Age of 13"));
    result.add(new AbusiveCategory("10", "Illegal Activity"));
    result.add(new AbusiveCategory("11", "Wrong Group/Forum"));
    result.add(new AbusiveCategory("12", "Request Thread Review"));
    result.add(new AbusiveCategory("13", "Request Profile Review"));
    // The catch-all uses id "99", so the ids are not one contiguous range and should not be
    // treated as list positions.
    result.add(new AbusiveCategory("99", "Other"));
    // All done
    return result;
  }
  
  /**
   * Convenience method for returning the category id for a given name.
   */
  public static String findIdByName(String aName)
  {
    // Go till we find it
    for (AbusiveCategory lookingAt : getAbusiveCategories()) {
      // Found it
      if (lookingAt.getName().equals(aName)) { return lookingAt.getAbusiveCategoryId(); }
    }
    // Not found
    return null;
  }
  
  /**
   * Constructor with data
   */
  public AbusiveCategory(String aAbusiveCategoryId, String aName)
  {
    // Save
    abusiveCategoryId = aAbusiveCategoryId;
    name = aName;
  }
  
  /**
   * GET/SET METHODS
   */
  
  public String getAbusiveCategoryId() {
    return abusiveCategoryId;
  }

  public void setAbusiveCategoryId(String aAbusiveCategoryId) {
    abusiveCategoryId = aAbusiveCategoryId;
  }

  public String getName() {
    return name;
  }

  public void setName(String aName) {
    name = aName;
  }

}

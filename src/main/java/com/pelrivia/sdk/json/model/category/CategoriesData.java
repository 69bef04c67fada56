/*
 * Carries a list of Category items. The setter stores the given list reference as it is, so later
 * changes to that list show through getCategories.
 */
package com.pelrivia.sdk.json.model.category;

import java.util.List;

public class CategoriesData {

  private List<Category> categories;

  public List<Category> getCategories() {
    return categories;
  }

  public void setCategories(List<Category> list) {
    this.categories = list;
  }

}

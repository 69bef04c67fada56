/*
 * Subclass of a that holds one ExcludedCategoriesData payload, which callers read and replace
 * through its getter and setter.
 */
package com.pelrivia.sdk.json.model.category;

import com.pelrivia.sdk.json.a;

public class ExcludedBaseCategories extends a {

  private ExcludedCategoriesData data;

  public ExcludedCategoriesData getData() {
    return data;
  }

  public void setData(ExcludedCategoriesData data) {
    this.data = data;
  }
}

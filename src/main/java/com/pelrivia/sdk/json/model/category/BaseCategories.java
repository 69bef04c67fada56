/*
 * Wraps one CategoriesData payload in a subclass of a, and exposes it through a plain getter and
 * setter.
 */
package com.pelrivia.sdk.json.model.category;

import com.pelrivia.sdk.json.a;

public class BaseCategories extends a {

  private CategoriesData data;

  public CategoriesData getData() {
    return data;
  }

  public void setData(CategoriesData data) {
    this.data = data;
  }

}

/*
 * Subclass of a that carries one LikeData payload, which callers read and replace through its
 * getter and setter.
 */
package com.pelrivia.sdk.json.model.like;

import com.pelrivia.sdk.json.a;

public class BaseLike extends a {

  private LikeData data;

  public LikeData getData() {
    return data;
  }

  public void setData(LikeData data) {
    this.data = data;
  }

}

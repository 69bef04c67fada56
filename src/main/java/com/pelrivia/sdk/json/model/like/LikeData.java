/*
 * Holds a single Like object in the field likes, with a plain getter and setter.
 */
package com.pelrivia.sdk.json.model.like;

public class LikeData {

  private Like likes;

  public Like getLikes() {
    return likes;
  }

  public void setLikes(Like likes) {
    this.likes = likes;
  }

}

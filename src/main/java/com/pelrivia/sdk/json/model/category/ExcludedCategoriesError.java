/*
 * Declares no members of its own, so its type alone sets it apart from ExcludedCategoriesSuccess.
 */
package com.pelrivia.sdk.json.model.category;

import com.pelrivia.sdk.json.a;

public class ExcludedCategoriesError extends a {

}

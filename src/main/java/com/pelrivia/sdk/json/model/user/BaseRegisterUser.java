/*
 * Empty model with only a no-argument constructor and no fields.
 */
package com.pelrivia.sdk.json.model.user;

import androidx.annotation.Keep;

@Keep
public class BaseRegisterUser {

    public BaseRegisterUser() {

    }
}

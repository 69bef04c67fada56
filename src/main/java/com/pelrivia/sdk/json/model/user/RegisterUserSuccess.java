package com.pelrivia.sdk.json.model.user;

import com.pelrivia.sdk.json.JsonModel;

/**
 * Model for a successful user registration.
 */
public class RegisterUserSuccess extends JsonModel
{
}

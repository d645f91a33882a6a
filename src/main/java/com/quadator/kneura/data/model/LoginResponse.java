package com.quadator.kneura.data.model;

/**
 * Body of the login call in GetLoginResponse; no field is read.
 */
public class LoginResponse {
}

package com.quadator.kneura.data.model;

/**
 * Body of the touchback call in GetLoginResponse; no field is read.
 */
public class ReceiverResponse {
}

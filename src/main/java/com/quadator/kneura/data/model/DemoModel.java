package com.quadator.kneura.data.model;

/**
 * Body of GetDataService.getLoginResponse; no field is read.
 */
public class DemoModel {
}
